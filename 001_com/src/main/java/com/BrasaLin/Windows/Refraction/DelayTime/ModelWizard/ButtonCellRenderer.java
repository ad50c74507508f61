/*
 * Renders a table cell as an opaque button whose text is the cell value's string, or empty for
 * null, coloured from the table or from a UIManager colour looked up by a key built once when the
 * class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class ButtonCellRenderer extends JButton implements TableCellRenderer
{

	public ButtonCellRenderer()
	{
		setOpaque(true);
	}

	/**
	 * JTable calls this for every painted cell and gets back the same button, so each call must
	 * set colours and text afresh. For a selected cell the selection colours are set first, then
	 * replaced by the unselected colours whenever ModelGrid.getLabels() is non-null.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		String[] labels = ModelGrid.getLabels();
		if(isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());

			if(labels != null)
			{
				setForeground(table.getForeground());
				setBackground(UIManager.getColor(colorKey));
			}
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(UIManager.getColor(colorKey));
		}
		setText((value == null) ? "" : value.toString());
		return this;
	}//end getTableCellRendererComponent

	private final static String colorKey = decode("", 115);

	//restores an XOR-masked string
	private static String decode(String part, int key)
	{
		int[] masks = {60, 93, 120, 1, 51, 81, 118};
		char[] chars = part.toCharArray();
		for(int j = 0; j < chars.length; j++)
		{
			// Each character is XORed with the key XORed with a mask that repeats every seven
			// positions, so applying the same key twice gives back the input.
			chars[j] = (char)(chars[j] ^ (key ^ masks[j % 7]));
		}
		return new String(chars).intern();
	}
}//end class
