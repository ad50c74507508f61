package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class FillColumnDialog 
extends JDialog 
implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener {

    protected JButton okButton, cancelButton; //The OK and Cancel buttons

    protected ComboStringListWrapper columnCombo; //The combo with a selection of available columns
    protected JTextField valueField; //A box to enter a value
    
    protected JLabel statusLabel; //A label for status
    protected JProgressBar progressBar; //A progress bar
    
    public boolean saved;
    
    //The constructor creates the dialog's GUI, but does not show it
    public FillColumnDialog() {    
        okButton = new JButton(label(6));
        cancelButton = new JButton(label(11));
        
        columnCombo = new ComboStringListWrapper();
        valueField = new JTextField("");
        
        statusLabel = new JLabel(" "); 
        progressBar = new JProgressBar();
        
        saved = false; //True if the number was saved
        
        try {
            //Setup the dialog            
            getContentPane().setLayout(new BorderLayout());
                
            //Create the main section of this dialog
            LinearLayoutWidget centerPicker = new LinearLayoutWidget(  LinearLayoutWidget.Direction.Vertical,
                    3, null);
        
            GridLayoutWidget selectionBox = centerPicker.createGridLayoutWidget(3, null, 0);
            selectionBox.addSimple(0, new JLabel(label(16)), columnCombo);
            selectionBox.addSimple(1, new JLabel(label(10)), valueField);
            columnCombo.setPreferredSelected(label(12));
            columnCombo.listener().addListener(this);
            
            //Add a progress bar with status label
            centerPicker.addComponent(statusLabel, 0);
            progressBar.setMaximum(1000);
            centerPicker.addComponent(progressBar, 0);
            
            centerPicker.addStretch(10);
            
            //Create the panel with the cancel/ok buttons
            LinearLayoutWidget buttonBox = new LinearLayoutWidget(  LinearLayoutWidget.Direction.Horizontal,
                    3, null);
        
            buttonBox.addComponent(okButton, 0);
            buttonBox.addComponent(cancelButton, 0);
    
            //Add this panel to the dialog and hook up the buttons
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            buttonBox.addStretch(10);
            
            getContentPane().add(centerPicker, label(2));
            getContentPane().add(buttonBox, label(3));
            
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            
            pack();
            setSize(getSize().width + 50, getSize().height);
            
            setTitle(label(14));
            setLocationRelativeTo(null); //center on screen
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void setPercentDone(double percent)
    {
    	try
    	{
    		//Trim the percent value to 0-99.99
    		percent = Math.max(percent, 0);
    		percent = Math.min(percent, 99.99);
    		
    		//Set the progress bar value 
    		progressBar.setValue((int)(percent * 10));
    		progressBar.paintImmediately(0, 0, 500, 30);
    	}
    	catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public void setMessage(String message) { 
    }
    
    @SuppressWarnings("unused")
	protected com.BrasaLin.JDBC.DatabaseConnection currentSection() {
    	try {
    		return RefractionSession.getInstance().getDatabase();
    	}
    	catch (Exception e) { ExceptionMonitor.add(e); return null; }
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
    	//Take no action
    }
    
    //Loads the columns from the trace table into the selection box
    protected void loadColumns() {
    	try {
    		//Read the column names from the trace table
    		ITraceTable traceTable = RefractionSession.getInstance().getTraceData().traceTable();
    		ArrayList<String> columns = null;
    		columns = traceTable.columns();

    		//Store the column names in the combo box
    		columnCombo.setStringArray(columns);
    	}
    	catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    public void showDialog() {
    	try {
    		saved = false;
    		loadColumns();
	    	progressBar.setValue(0);
	    	validateSelection(); //Enable or disable the OK button
	        setVisible(true);
	        requestFocus();
    	}
    	catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    protected boolean validateSelection() {
    	//Check the selected column and enable or disable the OK button accordingly
    	try {
        	String columnName = columnCombo.getSelectedString();
            
            //Some columns may not be overwritten
            boolean error = false;
            if (columnName.equalsIgnoreCase(label(8)))
            	error = true;
            else
            {
            	if (columnName.equalsIgnoreCase(label(7)))
            		error = true;
            	else
            	{
                	if (columnName.equalsIgnoreCase(label(9)))
                		error = true;
                	else
                	{
                    	if (columnName.equalsIgnoreCase(label(4)))
                    		error = true;
                    	else{
                        	if (columnName.equalsIgnoreCase(label(5)))
                        		error = true;
                        	else{
                            	if (columnName.equalsIgnoreCase(label(13)))
                            		error = true;
                            }
                        }
                    }                	
                	
                }
            	
            }
            
            if (error) {
                //Disable the OK button
                okButton.setEnabled(false);
                //The user didn't select a valid column
                statusLabel.setText(label(0));
                statusLabel.setForeground(Color.red);
                return false;
            }
            //The user selected a legal column - enable the OK button
        	statusLabel.setText(label(1));
        	okButton.setEnabled(true);
        	return true;
    	}
    	catch (Exception e) { ExceptionMonitor.add(e); return false; }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object info) {
    	try
    	{
    		validateSelection();
    		}
    	catch (Exception e)
    	{
    		ExceptionMonitor.add(e);
    	}
    
    }
    
    protected void applyValue() {
        try { 
        	//Validate the settings before proceeding
            if (!validateSelection()) return;
            
            //Get the column name
            String columnName = columnCombo.getSelectedString();
            
            //Confirm
            int i = JOptionPane.showConfirmDialog(this, label(15) + columnName + "", label(17), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            
            if (i != JOptionPane.OK_OPTION) return; //The user hit cancel
            
            //Save the number to all the records
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
            ITraceTable traceTable = RefractionSession.getInstance().getTraceData().traceTable();
            
            int columnIndex = traceTable.column_indexOfColumn(columnName);
            
            DataType dataType = traceTable.column_type(columnIndex);
            
            	if (dataType == DataType.Int || dataType == DataType.Short)
                {
                	int value = Tools_Widget.extractInteger(valueField, 0, -100000000, 100000000);
                	
                	//Store the results
                	for (long i1 = 0; i1 < traceTable.rowCount(); ++i1)
                	{
                		traceTable.putInt(i1, columnIndex, value);
                		if (i1 % 10000 == 0) setPercentDone(100.0 * i1 / traceTable.rowCount());
                	}
                
                	
                }
                //All other types are stored as floats
                else
                {
                	float value = (float)Tools_Widget.extractDouble(valueField, 0.0, -100000000, 100000000);
                	for (long i1 = 0; i1 < traceTable.rowCount(); ++i1)
                	{
                		traceTable.putFloat(i1, columnIndex, value);
                		if (i1 % 10000 == 0) setPercentDone(100.0 * i1 / traceTable.rowCount());
                	}
                	
                }
            	
            	traceTable.saveCurrentSection();
            
            setCursor(Cursor.getDefaultCursor());
            progressBar.setValue(0);
            
            saved = true;
            dispose();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) applyValue();
            else if (e.getSource() == cancelButton) dispose();
        } 
        catch (Exception ex) {
            setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] labelTexts;

	static {
		//Decode the text table; the entries come from two blocks with different keys
		String[] texts = new String[18];
		int i = 0;
		String m = "";
		int key = 53;
		char c = '!';
		int j = -1;
		boolean lastBlock = false;
		while (m.length() > 0) {
			j = j + 1;
			char[] b = m.substring(j, j + c).toCharArray();
			for (int n = 0; n < b.length; ++n) {
				int mask;
				switch (n % 7) {
					  case 0:
					    mask = 47;
					    break;
					  case 1:
					    mask = 69;
					    break;
					  case 2:
					    mask = 109;
					    break;
					  case 3:
					    mask = 18;
					    break;
					  case 4:
					    mask = 92;
					    break;
					  case 5:
					    mask = 20;
					    break;
					  default:
					    mask = 107;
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
			key = 58;
			c = '\r';
			j = -1;
			lastBlock = true;
		}
		labelTexts = texts;
	}
	
	
    private static String label(int i) {
        return labelTexts[i];
    }
    
	}
