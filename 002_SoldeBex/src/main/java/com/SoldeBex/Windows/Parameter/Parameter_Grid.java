/*
 * Forms are registered with addRow, possibly before any panel exists. editor() builds the panel on
 * its first call and lays out all rows; after that, addRow places new rows straight into the
 * panel. Each field starts with the text stored in the tree and reports every edit through
 * handleParameterWidgetChanged. Typed text reaches the tree only when updateParametersFromEditor
 * copies it. The getters read the tree and never the fields, so text not yet copied is not seen by
 * them.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A parameter edited as a grid of named forms: one row per form with its label, a text field and a units text.
 * Each form's text is kept in the parameter's tree under the form name; the getters read it back as text or as a
 * number limited to a range.
 */
public class Parameter_Grid extends ParameterBase
{
	/** One form of the grid. */
	protected static class Row
	{
		final String formName;
		final String label;
		final String units;
		/**
		 * Stays null until the row is placed in a panel.
		 */
		JTextField field;

		Row(String formName, String label, String units)
		{
			this.formName = formName;
			this.label = label;
			this.units = units;
		}
	}

	/**
	 * The list order is the grid order, because a row's index becomes its gridy.
	 */
	protected final ArrayList<Row> rows = new ArrayList<>();
	protected JPanel panel;

	public Parameter_Grid(ParameterTree tree, String name, String tabName, int verticalStretch, int horizontalStretch)
	{
		super(tree, name, tabName, verticalStretch, horizontalStretch);
	}

	/**
	 * Adds a form.
	 *
	 * @param formName name the value is kept (and asked for) under
	 * @param label    text shown before the field
	 * @param units    text shown after the field (may be empty)
	 */
	public void addRow(String formName, String label, String units)
	{
		try
		{
			// Null label and units become empty text for the JLabels.
			Row row = new Row(formName, label == null ? "" : label, units == null ? "" : units);
			rows.add(row);
			// When the panel already exists, the new row goes below the others, at index size - 1.
			if (panel != null)
				addRowToPanel(row, rows.size() - 1);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public int rowCount()
	{
		return rows.size();
	}

	@Override
	public JComponent editor()
	{
		try
		{
			if (panel == null)
			{
				// The panel is built only once. Later calls return the same panel with the same
				// fields.
				panel = new JPanel(new GridBagLayout());
				for (int i = 0; i < rows.size(); i++)
					addRowToPanel(rows.get(i), i);
			}
			return panel;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return new JPanel();
		}
	}

	protected void addRowToPanel(Row row, int index)
	{
		// The field starts with the tree's text for the form, or empty text, and is 8 columns
		// wide.
		row.field = new JTextField(tree.string_get(row.formName, ""), 8);
		final JTextField field = row.field;
		field.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				// The field itself is passed as the source. All three document events report, so
				// insertions, removals and attribute changes alike count as edits.
				handleParameterWidgetChanged(field);
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				handleParameterWidgetChanged(field);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				handleParameterWidgetChanged(field);
			}
		});

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = index;
		constraints.insets = new Insets(1, 2, 1, 2);
		constraints.anchor = GridBagConstraints.WEST;

		constraints.gridx = 0;
		panel.add(new JLabel(row.label), constraints);

		constraints.gridx = 1;
		// Only the field column takes extra width. The label and units columns keep their
		// preferred size.
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, constraints);

		constraints.gridx = 2;
		constraints.weightx = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(row.units), constraints);
		// revalidate lets a row added after the panel is shown get laid out.
		panel.revalidate();
	}

	/** Copies the texts of the fields into the parameter tree. */
	@Override
	public void updateParametersFromEditor()
	{
		try
		{
			for (Row row : rows)
			{
				if (row.field != null)
					tree.string_put(row.formName, row.field.getText().trim());
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected Row findRow(String formName)
	{
		for (Row row : rows)
		{
			// Names match without regard to case, and for duplicate names the first row wins.
			if (row.formName == null ? formName == null : row.formName.equalsIgnoreCase(formName))
				return row;
		}
		return null;
	}

	/** The stored text of a form, or null when the form has no value. */
	protected String storedText(String formName)
	{
		Row row = findRow(formName);
		// The row's own spelling is used as the key, so asking for "Depth" reads a row "depth"
		// under "depth". A name with no row is looked up as given.
		String key = row == null ? formName : row.formName;
		// Null means the tree holds no value, which differs from a stored empty text.
		if (!tree.string_exists(key))
			return null;
		return tree.string_get(key, "");
	}

	/**
	 * The text of a form.
	 *
	 * @throws Exception when the grid has no such form and the tree no value for it
	 */
	@Override
	public String getGridString(String formName) throws Exception
	{
		String text = storedText(formName);
		if (text != null)
			return text;
		// A known form with no stored value reads as empty text and throws nothing.
		if (findRow(formName) != null)
			return "";
		throw new Exception("No grid form " + formName + " in parameter " + parameterName());
	}

	/**
	 * The number in a form, limited to [minimum, maximum]; the default when the form is empty or not a number.
	 * The three numbers come in the order default, minimum, maximum (as with {@code ParameterTree.double_get_range}).
	 */
	@Override
	public double getGridDouble(String formName, double defaultValue, double minimum, double maximum) throws Exception
	{
		String text = storedText(formName);
		double value = defaultValue;
		if (text != null)
		{
			try
			{
				value = Double.parseDouble(Tools_Strings.removeSpace(text));
			}
			catch (NumberFormatException notNumber)
			{
				value = defaultValue;
			}
		}
		// "NaN" parses without an error, so it falls back to the default here.
		if (Double.isNaN(value))
			value = defaultValue;
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * The whole number in a form (a decimal is rounded), limited to [minimum, maximum]; the default when the form is
	 * empty or not a number. Order of the numbers: default, minimum, maximum.
	 */
	@Override
	public int getGridInt(String formName, int defaultValue, int minimum, int maximum) throws Exception
	{
		// The value is read with int limits so that the default passes unchanged, then rounded and
		// clamped. Example: "2.5" rounds to 3, and a range of [0, 2] gives 2.
		double value = getGridDouble(formName, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
		return (int) Math.max(minimum, Math.min(maximum, Math.round(value)));
	}
}
