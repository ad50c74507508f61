package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ModelPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ItemListener
{
    ModelGrid modelSource;
    LinearLayoutWidget buttonPanel, inputPanel;
    JLabel comboLabel;
    public JComboBox<String> itemCombo = new JComboBox<String>();
    JLabel valueLabel;
    JTextField valueField;
    JButton okButton, cancelButton; 
    boolean confirmed = false, updating = false;
    ArrayList<TraceDataModel> models = new ArrayList<TraceDataModel>();
    
    public ModelPickerDialog(ModelGrid sourceGrid)
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);

            setSize(800, 600);
            setLocationRelativeTo(null);
            setTitle(labels[1]);
  
            inputPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            comboLabel = inputPanel.createLabel(labels[2], 0, 0);
            inputPanel.addComponent(itemCombo, 0);
            itemCombo.addItemListener(this);
            valueLabel = inputPanel.createLabel(labels[7], 0, 0);
            valueField = inputPanel.createTextField("", this, 2);

            buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            okButton = buttonPanel.createButton(labels[4], this, 3);
            cancelButton = buttonPanel.createButton(labels[3], this, 3);
            
            getContentPane().add(buttonPanel, labels[5]);
            getContentPane().add(inputPanel, labels[0]);

            setModel(sourceGrid);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public String getValue() {
        return valueField.getText();
    }
    
    public void setModel(ModelGrid sourceGrid) {
        try
        {
            updating = true;
            modelSource = sourceGrid;
            models.clear();
            itemCombo.removeAllItems();
            int anchorCount = modelSource.getAnchorCount();
            for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++)
            {
                DelayAnchor anchor = modelSource.getAnchor(anchorIndex);
                NodeType[] types = anchor.getKinds();
                for (NodeType nodeType : types)
                {
                    TraceDataModel model = anchor.getDataFor(nodeType);
                    String anchorName = anchor.getLabel();
                    String typeName = nodeType.toString();
                    String item = anchorName + labels[6] + typeName;
                    itemCombo.addItem(item);
                    models.add(model);
                }
            }
            ArrayList<String> extras = modelSource.getExtraNames();
            for (String extra : extras) {
                itemCombo.addItem(extra);
            }
            updating = false;
        
            // Force update
            itemCombo.setSelectedIndex(1);
            itemCombo.setSelectedIndex(0);
        }
        catch (Exception e) {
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

    public Boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                confirmed = true;
                dispose();                
            }
            if (e.getSource() == cancelButton)
            {
                confirmed = false;
                dispose();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public String getSelectedValue() {
        try {

            if (modelSource == null) {
                return "";
            }
            Boolean isExtra = false;
            Boolean isFirst = false;
            int selectedIndex = this.itemCombo.getSelectedIndex();
            if (selectedIndex < 0) 
            {
                return "";
            }
            String result = "";
            if (selectedIndex >= models.size()) {
                isExtra = true;
            }
            if (isExtra) {
                result = this.itemCombo.getItemAt(selectedIndex).toString();
                return result;
            }
            if (isFirst) {
                return result;
            }

            TraceDataModel model = models.get(selectedIndex);
            DelayAnchor anchor = model.getGroup();
            result = modelSource.getColumnName(anchor.getPosition(), model.getSource());
            return result;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return "";
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object sourceObject, Object payload)
    {
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if (e.getSource() != this.itemCombo) {
                return;
            }
            if (updating) {
                return;
            }
            String value = getSelectedValue();
            valueField.setText(value);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    private static final String[] labels;

    // Decodes the dialog's label strings
    static {
        String[] decoded = new String[8];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 103;
        boolean lastSource = false;
        while (sourceLength > 0) {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 78;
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
            chunkLength = '\u0003';
            position = -1;
            key = 46;
            lastSource = true;
        }
        labels = decoded;
    }
}
