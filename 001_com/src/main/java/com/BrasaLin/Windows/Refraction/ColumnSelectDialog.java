package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnSelectDialog
extends JDialog
implements ActionListener, GenericObjectListener.Listener {

    
    //This dialog lets the user select entries from a list panel and shows itself when constructed
    protected JButton okButton, cancelButton; //The OK and Cancel buttons

    protected JCheckBox firstOptionBox, secondOptionBox;
    
    protected ProjectListPanel selectionPanel; //The panel that allows the user to select the data they want 
    
    protected boolean warningMode; //True if the dialog shows the warning message and returns a list of names
    
    //The constructor creates the dialog's GUI and shows it
    public ColumnSelectDialog(boolean b, boolean warningMode) {
        super();    
        
        okButton = new JButton(label(7));
        cancelButton = new JButton(label(6));
                    
        firstOptionBox = new JCheckBox(label(5));
        secondOptionBox = new JCheckBox(label(8));
        
        this.warningMode = false;
        accepted = false; //True if the OK button was pressed
        flagged = false; //True if the flagged option was checked
        selectedValue = ""; //The value the user chose
        selectedItems = new ArrayList<>();
        
        try {
            //Setup the dialog
            getContentPane().setLayout(new BorderLayout());
            selectionPanel = new ProjectListPanel();
        
            this.warningMode = warningMode;
            
            //Create the panel with the cancel/ok buttons
            LinearLayoutWidget buttonBox = new LinearLayoutWidget(  LinearLayoutWidget.Direction.Horizontal,
                    3, null);
        
            buttonBox.addComponent(okButton, 0);
            buttonBox.addComponent(cancelButton, 0);
            if (!this.warningMode)
            	buttonBox.addComponent(firstOptionBox, 0);
    
            buttonBox.addComponent(secondOptionBox, 0);
            secondOptionBox.setSelected(false);

            //Add this panel to the dialog, hook up the buttons, and show the dialog
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            buttonBox.addStretch(10);
            
            statusWidget = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal, null, label(15), label(10));
            
            if (b) buttonBox.addComponent(statusWidget, 0);
            statusWidget.select(0);
            
            if (this.warningMode) {
            	//For this version, put a warning message at the top of the dialog
            	JLabel warningLabel = new JLabel(label(11));
            	warningLabel.setForeground(Color.red);
            	Font labelFont = warningLabel.getFont();
            	warningLabel.setFont(new Font(label(4), Font.BOLD, labelFont.getSize() + 3));
            	getContentPane().add(warningLabel, label(1));
            	
            	//Change the button text
            	okButton.setText(label(12));
            }
            
            getContentPane().add(selectionPanel, label(2));
            getContentPane().add(buttonBox, label(9));
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            
            pack();
            setSize(1200,500);
            
            if (this.warningMode) setTitle(label(0));
            else setTitle(label(14));	
            setLocationRelativeTo(null); //center on screen
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public RadioButtonGroupWidget statusWidget; //Optional radio buttons shown next to the buttons
    
    public boolean accepted;
    public boolean flagged;
    public String selectedValue;
    public ArrayList<String> selectedItems;
       
    @Override
    public void handleGenericObjectListener(Object source, Object info) { }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) {
            	//Validate the selection
            	if (!selectionPanel.hasSelection()) {
            		JOptionPane.showMessageDialog(null, label(13), "", JOptionPane.ERROR_MESSAGE);
                	return;
            	}
            	
            	//If this is in warning mode, then save the array list of names selected
            	if (warningMode) selectedItems = selectionPanel.getSelectedNames();
            	else {
            		//Add the value selected to the ApplicationData's map
            		String value = selectionPanel.getSelectedName();
            		SharedApplicationData.singleton().entries.put(label(3),value);
            		
            		selectedValue = value;
            	}
            	
            	accepted = true;
            	Pecos.projectChooserOption = secondOptionBox.isSelected();
                flagged = firstOptionBox.isSelected();
                dispose();
            }
            else if (e.getSource() == cancelButton) dispose();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] labelTexts;

	static {
		//Decode the text table; the entries come from two blocks with different keys
		String[] texts = new String[16];
		int i = 0;
		String m = "";
		int key = 22;
		char c = '\u001b';
		int j = -1;
		boolean lastBlock = false;
		while (m.length() > 0) {
			j = j + 1;
			char[] b = m.substring(j, j + c).toCharArray();
			for (int n = 0; n < b.length; ++n) {
				int mask;
				switch (n % 7) {
					  case 0:
					    mask = 14;
					    break;
					  case 1:
					    mask = 37;
					    break;
					  case 2:
					    mask = 1;
					    break;
					  case 3:
					    mask = 115;
					    break;
					  case 4:
					    mask = 36;
					    break;
					  case 5:
					    mask = 102;
					    break;
					  default:
					    mask = 95;
					    break;
				}
				b[n] = (char) (b[n] ^ (key ^ mask));
			}
			texts[i++] = new String(b).intern();

			j = j + c;
			if (j < m.length()) {
				c = m.charAt(j);
				continue;
			}
			if (lastBlock) {
				break;
			}

			m = "";
			key = 16;
			c = '\u000e';
			j = -1;
			lastBlock = true;
		}
		labelTexts = texts;
	}
	
	
    private static String label(int i) {
        return labelTexts[i];
    }
    
	}
