/*
 * Serves as a table cell editor whose editing component is one shared button.
 * getTableCellEditorComponent loads the cell's colour and paints the button. A click opens the
 * chooser and ends editing at once, and the table then reads the colour through
 * getCellEditorValue.
 */
package com.BrasaLin.Windows.Shared;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a colour cell of a table: the cell becomes a button in the colour; clicking it opens the
 * colour chooser and the chosen colour is the new value (cancel keeps the old one).
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	protected final JButton button = new JButton();
	/**
	 * The colour last loaded or chosen. A cell value that is not a Color keeps it, and it starts
	 * as white.
	 */
	protected Color color = Color.white;

	public ColorEditor()
	{
		button.setBorderPainted(false);
		button.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Color chosen = JColorChooser.showDialog(button, null, color);
		if (chosen != null) color = chosen;
		// Editing stops on cancel too, so the table stores the unchanged colour.
		fireEditingStopped();
	}

	@Override
	public Object getCellEditorValue()
	{
		return color;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		if (value instanceof Color) color = (Color) value;
		button.setBackground(color);
		return button;
	}
}
