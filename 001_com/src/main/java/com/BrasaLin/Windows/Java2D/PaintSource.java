/*
 * Offers a combo box listing every Java2D_PointSymbol, with each entry drawn next to a small
 * picture of its symbol. The list renderer adds the picture to the default text label. Reading the
 * selection always gives a symbol, and setting null leaves the selection unchanged.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo box to choose the symbol points are drawn with; every entry shows its symbol.
 */
public class PaintSource extends JComboBox<Java2D_PointSymbol>
{
	protected static final int ICON_SIZE = 14;

	public PaintSource()
	{
		super(Java2D_PointSymbol.values());
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				// The default renderer supplies the text and the selection colours; only the icon
				// is added.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				if (value instanceof Java2D_PointSymbol) label.setIcon(new SymbolIcon((Java2D_PointSymbol) value));
				return label;
			}
		});
	}

	public Java2D_PointSymbol getSelectedSymbol()
	{
		Object selected = getSelectedItem();
		// Falls back to the first symbol when nothing, or something that is not a symbol, is
		// selected.
		return selected instanceof Java2D_PointSymbol ? (Java2D_PointSymbol) selected : Java2D_PointSymbol.values()[0];
	}

	public void setSelectedSymbol(Java2D_PointSymbol symbol)
	{
		try
		{
			if (symbol != null) setSelectedItem(symbol);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the picture of a symbol */
	protected static class SymbolIcon implements Icon
	{
		protected final Java2D_PointSymbol symbol;

		SymbolIcon(Java2D_PointSymbol symbol)
		{
			this.symbol = symbol;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(Color.black);
			// Draws in black at the centre of the 14 px square with size 10, four less than the
			// icon, so the symbol stays inside it.
			symbol.draw(g, x + ICON_SIZE / 2, y + ICON_SIZE / 2, ICON_SIZE - 4);
		}

		public int getIconWidth()
		{
			return ICON_SIZE;
		}

		public int getIconHeight()
		{
			return ICON_SIZE;
		}
	}
}
