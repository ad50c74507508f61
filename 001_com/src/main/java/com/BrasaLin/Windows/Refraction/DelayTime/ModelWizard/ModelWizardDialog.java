/*
 * Builds an application-modal dialog where the user defines and names a delay-time model. The
 * constructor adds three anchors to the model from DelayModel.getCurrent() and shows them in a
 * table backed by RowTableModel. The user edits the rows and types a name. OK checks the name
 * first, then whether every anchor is complete, then sets the model's value and saves it under
 * that name. The caller runs showDialog(), which blocks until the dialog closes, then reads
 * getResult() and getModelName(). All visible text comes from the messages array, which is filled
 * once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

public class ModelWizardDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	JTable table;
	DelayModel store;
	RowTableModel tableModel;
	JButton okButton;
	JButton cancelButton;
	JTextField nameField;
	LinearLayoutWidget nameRow;
	LinearLayoutWidget buttonRow;
	
	Boolean result = false;

	public ModelWizardDialog()
	{
		super();		
		String s[] = DelayModel.getLabels();		
		
		try {

			getContentPane().setLayout(new BorderLayout());		 
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(850, 600);
			setLocationRelativeTo(null);
			setTitle(messages[13]);	
			
			// Create table data
			store = DelayModel.getCurrent();
			// Each time the constructor runs, it appends one anchor per listed ModelType to the
			// current model, so the table starts with these three rows in this order.
			store.addCollection(new DelayAnchor(ModelType.Free, store));
			store.addCollection(new DelayAnchor(ModelType.Refracting, store));
			store.addCollection(new DelayAnchor(ModelType.Base, store));			

			// Create table and configure columns
			tableModel = new RowTableModel(store);
			table = new JTable(tableModel);
			// Column 1 is edited through a combo box that lists every ModelType value in
			// declaration order.
			TableColumn typeColumn = table.getColumnModel().getColumn(1);			
			JComboBox<ModelType> comboBox = new JComboBox<ModelType>();
			for (int i = 0; i < ModelType.values().length; i++) comboBox.addItem(ModelType.values()[i]);
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));			
			// The last column is drawn with a button renderer but edited through a checkbox-based
			// editor.
			table.getColumn(RowTableModel.lastColumnName).setCellRenderer(new ButtonCellRenderer());		
			table.getColumn(RowTableModel.lastColumnName).setCellEditor(new CheckBoxCellEditor(new JCheckBox()));
			// The widths are only preferences that JTable scales, so column 6 gets most of the
			// room. With fewer than seven columns, getColumn throws, and the catch below skips
			// building the rest of the dialog.
			table.getColumnModel().getColumn(0).setPreferredWidth(30);
			table.getColumnModel().getColumn(1).setPreferredWidth(20);
			table.getColumnModel().getColumn(2).setPreferredWidth(20);
			table.getColumnModel().getColumn(3).setPreferredWidth(20);
			table.getColumnModel().getColumn(4).setPreferredWidth(20);
			table.getColumnModel().getColumn(5).setPreferredWidth(20);
			table.getColumnModel().getColumn(6).setPreferredWidth(200);
			
    	    // Create important widgets
    	    JScrollPane scrollPane = new JScrollPane(table);
 	        getContentPane().add(scrollPane, messages[4]);	 	    
 	        buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
 	        okButton = buttonRow.createButton(messages[11], this, 3);
 	        cancelButton = buttonRow.createButton(messages[6], this, 3);
 	        nameRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
 	        nameRow.createLabel(messages[12], 0, 3);
 	        nameField = nameRow.createTextField(messages[2], this, 3);
 	        getContentPane().add(buttonRow, messages[9]);
 	        getContentPane().add(nameRow, messages[3]);
			
		} catch (Exception e) {
            // A failure here leaves the dialog partly built and is only logged.
            ExceptionMonitor.add(e);
        }
	}
	
	public double getDelay()
	{
		double v = 0.0;
		
		return v;
	}
	
	/**
	 * The dialog is modal, so setVisible(true) blocks until the dialog is disposed or hidden, and
	 * requestFocus runs only after it closes.
	 */
	public void showDialog()
	{
		try
		{
			setVisible(true);
			this.requestFocus();
		}
		catch( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	/**
	 * The result stays false unless OK passed every check and the save finished. Closing the
	 * window only hides the dialog and leaves the result unchanged.
	 */
	public Boolean getResult()
	{
		return result;
	}
	
	/**
	 * The checks run in a fixed order and stop at the first failure, each showing its own error:
	 * null text, fewer than 3 characters, failing Tools_Strings.isAlphaNumeric,
	 * Tools_Strings.startsWithNumber returning true, or a name that DelayModel.isModelName already
	 * reports. For example, "ab" fails at the length check. An exception is logged and the method
	 * returns false.
	 */
	Boolean validateName()
	{
		Boolean retval = false;
		try {
			String name = nameField.getText();
			if (name == null)
			{
	    		JOptionPane.showMessageDialog( null, messages[14],
		    		"", JOptionPane.ERROR_MESSAGE );
			}
			else
			{
				if (name.length() < 3)
				{
		    		JOptionPane.showMessageDialog( null, messages[7],
			    		"", JOptionPane.ERROR_MESSAGE );	    	
				}
				else
				{
					if (Tools_Strings.isAlphaNumeric(name, true, false) == false)
					{
			    		JOptionPane.showMessageDialog( null, messages[0],
				    		"", JOptionPane.ERROR_MESSAGE );	    	
					}
					else
					{
						if (Tools_Strings.startsWithNumber(name) == true)
						{
				    		JOptionPane.showMessageDialog( null, messages[5],
					    		"", JOptionPane.ERROR_MESSAGE );	    							
						}
						else
						{
							if (DelayModel.isModelName(name) == true)
							{
					    		JOptionPane.showMessageDialog( null, messages[8],
						    		"", JOptionPane.ERROR_MESSAGE );	    							
							}
							else
							{
								retval = true;
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
            ExceptionMonitor.add(e);
        }
		return retval;
	}
	
	public String getModelName()
	{
		return nameField.getText();
	}

	Boolean validateEntries()
	{
		Boolean retval = false;
		String s[] = DelayModel.getLabels();
		
		try {

			// Make sure all collections are properly defined
			int count = store.getAnchorCount();
			Boolean valid = true;
			int invalidAt = -1;
			// The loop checks every anchor without stopping, so invalidAt ends up holding the last
			// incomplete index.
			for (int i = 0; i < count; i++)
			{
				if (store.getAnchor(i).isComplete() == false)
				{
					valid = false;	
					invalidAt = i;
				}					
			}
			if (valid == false)
			{
				// The position is reported 1-based; for example, if anchors 0 and 2 are
				// incomplete, the message ends with "3".
				int col = invalidAt + 1;
				String svc = Integer.toString(col);
	    		JOptionPane.showMessageDialog( null, messages[1] + svc,
		    		"", JOptionPane.ERROR_MESSAGE );
			}
			else
			{
				retval = true;
			}
			
		} catch (Exception e) {
            ExceptionMonitor.add(e);
        }
		return retval;
	}	

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == okButton)
			{								
				String nm = nameField.getText();	
				// The name is checked before the entries, so a bad name hides any entry errors
				// until it is fixed.
				if (validateName() == false) return;
				if (validateEntries() == false) return;
				
				try
				{
					double v = getDelay();
					store.setValue(v);
				}
				catch (Exception ex)
				{
					// If setValue fails, its exception message is shown and the dialog stays open
					// with nothing saved.
					String msg = ex.getMessage();
		    		JOptionPane.showMessageDialog( null, messages[10] + msg,
			    		"", JOptionPane.ERROR_MESSAGE );		    		
					return;
				}
				
				// Save model
				store.save(nm, false);

				result = true;
				this.dispose();
			}
			if (e.getSource() == cancelButton)
			{
				result = false;
				this.dispose();
			}	
		} catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object context)
	{
	}
	
    /**
     * These strings are filled once by the static block below and indexed by the constructor and
     * the validation messages.
     */
    private static final String[] messages = new String[15];

    static
    {
        // The first call fills entries from index 0 and returns the next free index, and the
        // second call continues from there with its own key.
        int next = unpack(messages, 0, "", ')', 112);
        unpack(messages, next, "", '\r', 33);
    }

    // Packed strings: every entry after the first is preceded by a char holding its length
    private static int unpack(String[] out, int index, String packed, int length, int key)
    {
        int pos = 0;
        // An empty packed string adds no entries and returns the index unchanged.
        if (packed.length() == 0) return index;
        while (true)
        {
            out[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) return index;
            // The length char is consumed here, so the next substring starts right after it.
            length = packed.charAt(pos++);
        }
    }

    /**
     * Each char is XORed with the key combined with one of seven constants chosen by its position
     * mod 7, so the pattern repeats every seven chars. Applying the same key twice gives back the
     * input.
     */
    private static String decode(String str, int key) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        for(int i=0;i<len;i++) {
           switch(i % 7) {
           case 1: chars[i] ^= (key^124); continue;
           case 2:    chars[i] ^= (key^76); continue;
           case 3:    chars[i] ^= (key^99); continue;
           case 4:    chars[i] ^= (key^15); continue;
           case 5:    chars[i] ^= (key^14); continue;
           case 0:    chars[i] ^= (key^10); continue;
           default:   chars[i] ^= (key^106); continue;
           }
        }
        return new String(chars).intern();
      }
}
