/*
 * Renders table cells by returning this one option panel: selected cells take the table's
 * selection colors, others take the table's foreground and a UIManager background whose key is
 * built once at class load.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class HighlightRenderer extends OptionPanel implements TableCellRenderer
{
	
	public HighlightRenderer()
	{
		// Opaque, so the per-cell background is painted.
		setOpaque(true);
	}
	
	
	@Override
	public Component getTableCellRendererComponent (JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
	{
		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(UIManager.getColor(colorKey));
		}
		
		// One instance serves every cell, so both branches reset both colors on each call.
		return this;
	}
	
	
	private static final String colorKey;
	
	// decodes the UIManager color key
	static
	{
		final int[] mask = {59, 78, 13, 121, 16, 21, 22};
		char[] chars = "".toCharArray();
		for (int i=0;i<chars.length;i++)
			chars[i] = (char) (chars[i] ^ (10 ^ mask[i % 7]));
		colorKey = new String(chars).intern();
	}
}
