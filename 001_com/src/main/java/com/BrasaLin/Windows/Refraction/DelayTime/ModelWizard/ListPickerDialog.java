package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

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

public class ListPickerDialog extends JDialog implements ActionListener, ListSelectionListener
{
	protected LinearLayoutWidget buttonRow;
	protected JButton cancelButton;
	protected JList list;
	protected ArrayList<String> items;
	
	public ListPickerDialog(Frame parent, String title)
	{
		super(parent, title, true);	
		buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		cancelButton = new JButton(labels[2]);
		list = new JList();
		items = new ArrayList<String>();
		
		try
		{									
			// Create the components
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(list), labels[0]);				
			list.addListSelectionListener(this);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			items = DelayModel.listModelNames();

			// Show the names in the list
			list.setListData(items.toArray());					
			
			// Cancel button centred between stretches
			buttonRow.addStretch(12);
			buttonRow.addComponent(cancelButton, 0);
			buttonRow.addStretch(12);
			cancelButton.addActionListener(this);
			getContentPane().add(buttonRow, labels[1]);
			
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		    setSize(300,380);
		    setLocationRelativeTo(null);
			setVisible(true);
			
		}
		catch( Exception e )
		{
			ExceptionMonitor.add( e );	
		}
	}
	
	public void valueChanged(ListSelectionEvent e) 
	{
		try
		{
			int itemIndex = list.getSelectedIndex();
			if (itemIndex >= 0)
			{
				String item = items.get(itemIndex);
				SharedApplicationData.singleton().displayText = item;
				this.dispose();
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add( ex );
		} 
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{			
			if (e.getSource() == cancelButton)
			{
				// Clear results and close dialog
				SharedApplicationData.singleton().displayText = null;
				this.dispose();
				return;
			}			
			
		} catch (Exception ex) {
			ExceptionMonitor.add( ex );
		}	
	}
	
    private static final String[] labels = new String[3];

    static
    {
        unpack(labels, 0, "", '\u0006', 47);
    }

    // Packed strings: every entry after the first is preceded by a char holding its length
    private static int unpack(String[] out, int index, String packed, int length, int key)
    {
        int pos = 0;
        if (packed.length() == 0) return index;
        while (true)
        {
            out[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) return index;
            length = packed.charAt(pos++);
        }
    }

    private static String decode(String str, int key) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        for(int i=0;i<len;i++) {
           switch(i % 7) {
           case 1: chars[i] ^= (key^122); continue;
           case 2:    chars[i] ^= (key^95); continue;
           case 3:    chars[i] ^= (key^2); continue;
           case 4:    chars[i] ^= (key^37); continue;
           case 5:    chars[i] ^= (key^2); continue;
           case 0:    chars[i] ^= (key^84); continue;
           default:   chars[i] ^= (key^1); continue;
           }
        }
        return new String(chars).intern();
      }
    
}
