/*
 * Edits a cell through a button rather than the check box handed to the constructor.
 * getTableCellEditorComponent records the cell value and its text and raises the editing flag.
 * Clicking the button stops editing, and JTable then reads getCellEditorValue, which runs the
 * action for that value only while the flag is up and always lowers it. A DelayAnchor opens its
 * settings dialog and gets a new note, a RowReference refreshes its row's grid, and a message box
 * showing the text follows unless ModelGrid.getLabels() returned null.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class CheckBoxCellEditor extends DefaultCellEditor
{
	protected JButton button;
	private String text;
	private boolean editing;
	private Object value;

	public CheckBoxCellEditor(JCheckBox checkbox)
	{
		super(checkbox);
		button = new JButton();
		button.setOpaque(true);
		// Stopping the edit on click is what makes JTable read getCellEditorValue and so run the
		// cell's action.
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fireEditingStopped();
			}
		});
	}//end ctor

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		String[] labels = ModelGrid.getLabels();
		if(isSelected)
		{
			button.setForeground(table.getSelectionForeground());
			button.setBackground(table.getSelectionBackground());

			if(labels != null)
			{
				button.setForeground(table.getForeground());
				button.setBackground(table.getBackground());
			}
		}
		else
		{
			button.setForeground(table.getForeground());
			button.setBackground(table.getBackground());
		}
		text = (value == null) ? "" : value.toString();
		button.setText(text);
		// Raises the flag that lets the next getCellEditorValue call run the action once.
		editing = true;
		this.value = value;
		return button;

	}//end getTableCellEditorComponent

	public Object getCellEditorValue()
	{
		String[] labels = ModelGrid.getLabels();
		if(editing)
		{
			handled:
			{
				if(value instanceof DelayAnchor)
				{
					DelayAnchor row = (DelayAnchor)value;
					ModelSettingsDialog dialog = new ModelSettingsDialog(row);
					dialog.showDialog();

					String name = CheckBoxCellEditor.labels[1];
					row.setNote(name);
					if(labels == null) break handled;
				}
				if(value instanceof RowReference)
				{
					RowReference p = (RowReference)value;
					DelayAnchor row = p.getRow();
					ModelGrid rowList = row.getGrid();
					rowList.refresh();
					if(labels == null) break handled;
				}
				JOptionPane.showMessageDialog(button, text + CheckBoxCellEditor.labels[0]);
			}
		}
		editing = false;
		// The cell receives a copy of the text captured when editing began, not the edited object.
		return new String(text);

	}//end getCellEditorValue

	/**
	 * Lowering the flag before the superclass fires the stop event makes the getCellEditorValue
	 * call that follows skip the dialogs, so stopping from outside the button never opens one.
	 */
	public boolean stopCellEditing()
	{
		editing = false;
		return super.stopCellEditing();
	}

	protected void fireEditingStopped()
	{
		super.fireEditingStopped();
	}
	
	private final static String[] labels;
	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String s = "";
		int length = s.length();
		char size = 15;
		int pos = -1;
		while(length > 0)
		{
			// Parts are read one after another: the first is 15 characters from index 0, and the
			// character right after each part gives the next part's length. For example, a first
			// part at 0 to 14 is followed at index 15 by the next length n, and the next part
			// spans 16 to 16+n.
			String part = s.substring(++pos, pos + size);
			decoded[count++] = decode(part, 6);
			if((pos += size) < length)
			{
				size = s.charAt(pos);
				continue;
			}
			break;
		}
		labels = decoded;
	}

	//restores an XOR-masked string
	private static String decode(String part, int key)
	{
		int[] masks = {80, 13, 95, 38, 23, 24, 89};
		char[] chars = part.toCharArray();
		for(int j = 0; j < chars.length; j++)
		{
			chars[j] = (char)(chars[j] ^ (key ^ masks[j % 7]));
		}
		return new String(chars).intern();
	}
}//end class
