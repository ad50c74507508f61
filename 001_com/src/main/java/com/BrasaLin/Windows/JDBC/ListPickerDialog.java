/*
 * Shows a modal list of the table names that the given connection returns, and closes as soon as
 * one is picked, storing that name in the shared application data's displayText. The close button
 * stores null there instead. The dialog is modal and is made visible at the end of the
 * constructor, so the constructor returns only after dispose, and the creator can read displayText
 * right afterwards.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** ListPickerDialog - Select a table from database table list
 */ 
public class ListPickerDialog extends JDialog implements ActionListener, ListSelectionListener 
{
	protected LinearLayoutWidget widgetButton = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
	protected JButton closeButton = new JButton(strings[2]);
	protected JList itemList = new JList<>();
	protected ArrayList<String> items = new ArrayList<String>();
	protected com.BrasaLin.JDBC.DatabaseConnection connection;
	
	public ListPickerDialog(Frame parentFrame, String title, com.BrasaLin.JDBC.DatabaseConnection connection) 
	{
		super(parentFrame,title,true);
        this.connection = connection;
        
		try
		{	
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(itemList),strings[0]);
			
			itemList.addListSelectionListener(this);			
			itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// items has the same order as the list model built from it on the next line, so an
			// index selected in itemList can be passed straight to items.get.
			items = connection.getTableNames();
			itemList.setListData(items.toArray());
		
			widgetButton.addStretch(12);
			widgetButton.addComponent(closeButton, 0);
			widgetButton.addStretch(12);
			closeButton.addActionListener(this);
			
			getContentPane().add(widgetButton,strings[1]);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(300,380);
	
			setLocationRelativeTo(null);
			// Blocks here until valueChanged or actionPerformed calls dispose, because the dialog
			// was created modal.
			setVisible(true);
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) 
	{
		try
		{
			int index = itemList.getSelectedIndex();
			// getSelectedIndex gives -1 when nothing is selected, so only a real row ends the
			// dialog.
			if(index >= 0)
			{
				SharedApplicationData.singleton().displayText = items.get(index);
				dispose();
			}
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			if(e.getSource() == closeButton)
			{
				// null tells the caller that no table was chosen.
				SharedApplicationData.singleton().displayText = null;				
				dispose();
			}
		} 
		catch (Exception e2) 
		{
			ExceptionMonitor.add(e2);
		}
	}

	// decodes the dialog's text table
	private static final String strings[];
	/**
	 * Cuts the encoded text into chunks and reads each next chunk's length from the character
	 * after the previous chunk. Each character is XORed with a key picked by its position mod 7
	 * and then with a fixed mask, and the results are interned into the three-slot table.
	 */
	static 
	{
		int i=0; 
		String[] localStrings = new String[3]; 
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 6;
		int pos = -1;
		for (;encodedLength > 0;) {
			char[] chars;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			chars = chunk.toCharArray();
			int charCount = chars.length;
			int mask = 120;
			for (int k = 0; charCount > k ; k++) {
				int m = chars[k];
				switch (k % 7) {case 0: m ^= 2; break;case 1: m ^= 101; break;case 2: m ^= 32; break;case 3: m ^= 63; break;case 4: m ^= 90; break;case 5: m ^= 123; break;default: m ^= 72;}
				m ^= mask;
				chars[k] = (char)m;
			}
			localStrings[i++] = new String(chars).intern();
			pos += chunkLength;
			if(pos >= encodedLength) break;
			chunkLength = encoded.charAt(pos);
		}
		strings = localStrings;
	}
}
