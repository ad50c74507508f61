package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ModelSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ItemListener
{
    DelayAnchor wizard;
    LinearLayoutWidget typeLayout, buttonLayout;
    JComboBox typeCombo, itemCombo;
    JPanel detailPanel = null;
    JButton okButton = null;
    Boolean ready = false;
    AsciiTablePanel currentPanel = null;

    public ModelSettingsDialog (DelayAnchor anchor)
    {
        super();
        try
        {
            this.wizard = anchor;
            
            getContentPane().setLayout(new BorderLayout());
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);

            setSize(800, 300);
            setLocationRelativeTo(null);
            String name = wizard.getLabel();
            String modeName = anchor.getMode().toString();
            String sourceName = name;
            String title = labels[1] + sourceName + modeName;
            setTitle(title);
  
            typeLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            typeCombo = typeLayout.createSubComboBox(labels[3], this);
            itemCombo = typeLayout.createSubComboBox(labels[5], this);
            okButton = buttonLayout.createButton(labels[4], this, 0);
           
            Dimension comboDimension = new Dimension(100,  30);
            typeCombo.setMinimumSize(comboDimension);
            itemCombo.setMinimumSize(comboDimension);
           getContentPane().add(typeLayout, labels[2]);
           getContentPane().add(buttonLayout, labels[6]);
           
           if (anchor.getMode() == ModelType.UpholeSurvey) {
               this.typeCombo.addItem(PanelType.UpholeSurvey);
               typeCombo.setSelectedIndex(0);
           } else {
               typeCombo.addItem(PanelType.AsciiTable);
               typeCombo.addItem(PanelType.DelayTimeModel);
               typeCombo.addItem(PanelType.Database);
               typeCombo.addItem(PanelType.Function);
               typeCombo.addItem(PanelType.UpholeSurvey);
           }           
           
           if (anchor.getMode() == ModelType.Base) {
               itemCombo.addItem(NodeType.Velocity);
           }
           
           if (anchor.getMode() == ModelType.Refracting) {               
               if (anchor.hasElevation()) {
                   itemCombo.addItem(NodeType.Elevation);
               }               
               if (anchor.hasVelocity()) {
                   itemCombo.addItem(NodeType.Velocity);
               }
               itemCombo.addItem(NodeType.DelayTime);
           }

           if (anchor.getMode() == ModelType.Free) {               
               itemCombo.addItem(NodeType.Elevation);
               itemCombo.addItem(NodeType.Velocity);
           }

           if (anchor.getMode() == ModelType.UpholeSurvey) {               
               itemCombo.addItem(NodeType.Elevation);
               itemCombo.addItem(NodeType.Velocity);
           }

           
           ready = true;
           itemCombo.setSelectedIndex(0);
           updateDetailPanel();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    public void showDialog()
    {
        try {
            setVisible(true);
            requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                dispose();                
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sourceObject, Object payload)
    {
        
    }

    void updateDetailPanel()
    {
        try
        {
            if (!ready) {
                return;
            }
            PanelType selectedType = (PanelType)typeCombo.getSelectedItem();
            NodeType selectedItem = (NodeType)itemCombo.getSelectedItem();
            int selectedIndex = (selectedItem == null) ? itemCombo.getItemCount()  : 0;
            JPanel newPanel = null;
            if (selectedType == PanelType.AsciiTable) {
                AsciiTablePanel dataPanel = new AsciiTablePanel(wizard, selectedItem);
                wizard.getValueReader().reset();
                wizard.getValueReader().load();
                newPanel = dataPanel;
            }

            if (selectedType == PanelType.DelayTimeModel) {
                newPanel = new ModelWizardPanel(wizard, selectedItem, false);
            }
            
            if (selectedType == PanelType.Database) {
                newPanel = new ModelWizardPanel(wizard, selectedItem, true);
             }

            if (selectedType == PanelType.Function) {
               newPanel = new FunctionPanel(wizard, selectedItem, true);
            }

            if (selectedType == PanelType.UpholeSurvey) {
                newPanel = new UpholeSurveyPanel(wizard, selectedItem);
             }

            if (detailPanel != null) {
                getContentPane().remove(detailPanel);
            }            
  
            getContentPane().add(newPanel, labels[0]);
            detailPanel = newPanel;

            Dimension size = getSize();
            size.height++;
            size.width++;
            setSize(size);
            size.height--;
            size.width--;
            setSize(size);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if ((typeCombo == e.getSource()) || (itemCombo == e.getSource())) {
                updateDetailPanel();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] labels;

    // Decodes the dialog's label strings
    static {
        String[] decoded = new String[7];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 104;
        boolean lastSource = false;
        while (sourceLength > 0) {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }
            if (lastSource) {
                break;
            }
            source = "";
            sourceLength = source.length();
            chunkLength = '\t';
            position = -1;
            key = 114;
            lastSource = true;
        }
        labels = decoded;
    }
}
