/*
 * Builds a wizard page that edits the columns of one named section of the SEG-Y import dictionary
 * held by the host settings, as a grid of fifteen fixed rows. The constructor pins standard rows;
 * after that, onShow reloads every row from the dictionary. Each ColumnRow keeps the dictionary
 * entry it shows and writes its edits back through saveEntry. Rows are saved before any add,
 * before any remove reload and in onLeave, because onShow overwrites every row from the
 * dictionary.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DictionaryColumnsPanel extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener, ActionListener
{

	/**
	 * Source of the dictionary read and changed by onShow and actionPerformed.
	 */
	protected SegyImportSettings host;

	/**
	 * Selects which section of the dictionary every add, remove and lookup on this page works on.
	 */
	protected String dictionaryName;

	/**
	 * Reserved names: dictionary columns matching one of these, ignoring case, are never shown as
	 * rows, and a new column with such a name is refused.
	 */
	protected ArrayList<String> columnNames;
	protected JButton addButton;

	/**
	 * Holds exactly the fifteen rows built in the constructor; onShow never adds more, so later
	 * dictionary columns that find no free row are not shown.
	 */
	protected ArrayList<ColumnRow> rows;

	/**
	 * Standard names always placed in the first rows, in this order, with their delete buttons
	 * disabled.
	 */
	protected ArrayList<String> values;

	public DictionaryColumnsPanel(String name, SegyImportSettings parent)
	{
		super(Direction.Vertical, 3, null);
		columnNames = new ArrayList<String>();
		rows = new ArrayList<ColumnRow>();
		values = new ArrayList<String>();
		try
		{
			host = parent;
			dictionaryName = name;
			// Internal Widgets
			{
				// Add Button
				LinearLayoutWidget linear = createHorizontal(0, null, 0);
				// The panel itself listens, so actionPerformed tells this button apart from the
				// row delete buttons by event source.
				addButton = linear.createButton(strings[18], this, 0);
				linear.addStretch(10);
			}
			{
				createGapLabel(20);
			}
			{
				columnNames.add(strings[0]);
				columnNames.add(strings[5]);
				columnNames.add(strings[12]);
				columnNames.add(strings[8]);
				columnNames.add(strings[19]);
				columnNames.add(strings[11]);
			}
			{
				// Row 0 of the grid holds the headers; the loop below puts row i of rows at grid
				// row i + 1, across columns 0 to 7.
				GridLayoutWidget grid = createGridLayoutWidget(0, 0);
				int y = 0;
				grid.addComponent(new JLabel(" "), y, 0, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[14]), y, 1, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[13]), y, 2, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[9]), y, 3, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[17]), y, 4, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[16]), y, 5, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[15]), y, 6, 1.0, 8.0);
				grid.addComponent(new JLabel(strings[6]), y, 7, 1.0, 8.0);
				for (int i = 0; i < 15; ++i)
				{
					ColumnRow row = new ColumnRow();
					rows.add(row);
					y += 1;
					// Delete Button
					row.deleteButton.addActionListener(this);
					grid.addComponent(row.deleteButton, y, 0, 1.0, 8.0);
					// Value
					grid.addComponent(row.nameField, y, 1, 1.0, 8.0);
					// Position
					grid.addComponent(row.positionField, y, 2, 1.0, 8.0);
					// Type
					grid.addComponent(row.typeCombo, y, 3, 1.0, 8.0);
					// Modification
					grid.addComponent(row.modificationCombo, y, 4, 1.0, 8.0);
					// Int Value
					grid.addComponent(row.intValueField, y, 5, 1.0, 8.0);
					// Double Check Box
					grid.addComponent(row.doubleCheckBox, y, 6, 1.0, 8.0);
					// Double
					grid.addComponent(row.doubleField, y, 7, 1.0, 8.0);
				}
				addStretch(10);
				Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			}
			{
				// The number of pinned standard rows depends on which dictionary section this page
				// edits: two, one or none.
				if (dictionaryName.equalsIgnoreCase(strings[2]))
				{
					addRowValue(strings[7]);
					addRowValue(strings[1]);
				}
			}
			{
				if (dictionaryName.equalsIgnoreCase(strings[4]))
					addRowValue(strings[20]);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void reset()
	{}

	/**
	 * Pins entry into the next unused row, whose index equals the current size of values. Calling
	 * it more than fifteen times makes rows.get throw; the exception is reported and entry is not
	 * added.
	 */
	protected void addRowValue(String entry)
	{
		try
		{
			int index = values.size();
			ColumnRow row = rows.get(index);
			row.deleteButton.setEnabled(false);
			row.nameField.setText(entry);
			values.add(entry);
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
			// An add first saves all rows so that edits typed so far survive the onShow reload
			// that follows.
			Segy_Dictionary dictionary = host.dictionary;
			// Add
			if (e.getSource() == addButton)
			{
				// -- Save Changes --
				for (ColumnRow row : rows)
					row.saveEntry();
				// -- Options --
				String newName = JOptionPane.showInputDialog(null, strings[10], strings[3], JOptionPane.PLAIN_MESSAGE);
				if (newName == null)
					return;
				if (newName.length() < 1)
					return;
				// -- Is Duplicate --
				if (dictionary.hasEntry(dictionaryName, newName))
					return;
				boolean duplicate = false;
				for (String column : columnNames)
					duplicate = duplicate || column.equalsIgnoreCase(newName);
				for (String column : values)
					duplicate = duplicate || column.equalsIgnoreCase(newName);
				if (duplicate)
					return;
				// -- Add --
				dictionary.addEntry(dictionaryName, newName, DataType.Short, DataType.Double, 0, Segy_Dictionary.Modification.None, 1);
				onShow();
			}
			// Remove
			else
			{
				boolean remove = false;
				// Only visible rows can be clicked, and onShow sets entry for every visible row,
				// so row.entry is set for the matching button.
				for (ColumnRow row : rows)
				{
					if (row.deleteButton == e.getSource())
					{
						dictionary.removeEntry(dictionaryName, row.entry.name);
						remove = true;
					}
				}
				if (!remove)
					return;
				// -- Save --
				for (ColumnRow row : rows)
					row.saveEntry();
				// -- Load --
				onShow();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			// The result of canAdvance is not used here; canAdvance always returns true.
			canAdvance();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		return true;
	}

	@Override
	public void onLeave()
	{
		try
		{
			// Writes each row back into its dictionary entry; rows left hidden by onShow have a
			// null entry and are skipped.
			for (ColumnRow row : rows)
			{
				row.saveEntry();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onShow()
	{
		try
		{
			Segy_Dictionary dictionary = host.dictionary;
			// -- Reset --
			for (ColumnRow row : rows)
			{
				// Clearing entry first means rows that stay hidden after this reload are not
				// written back by saveEntry.
				row.entry = null;
			}
			ArrayList<String> columns = dictionary.columns(dictionaryName);
			// -- Turn Off --
			{
				for (ColumnRow row : rows)
					row.setRowVisible(false);
			}
			// -- Standard Values --
			int rowLength = 0;
			{
				// Standard rows use getEntry_Create, so a standard name missing from the
				// dictionary is looked up that way instead of through getEntry.
				for (int i = 0; i < values.size(); ++i)
				{
					String value = values.get(i);
					ColumnRow row = rows.get(i);
					row.setRowVisible(true);
					row.deleteButton.setEnabled(false);
					// Apply
					Segy_Dictionary.Entry entry = dictionary.getEntry_Create(dictionaryName, value);
					row.loadEntry(entry);
				}
				rowLength = values.size();
			}
			// -- Non-Standard Values --
			for (String column : columns)
			{
				// Duplicate
				boolean duplicate = false;
				{
					for (String place : columnNames)
					{
						duplicate = duplicate || place.equalsIgnoreCase(column);
					}
					for (String place : values)
					{
						duplicate = duplicate || place.equalsIgnoreCase(column);
					}
				}
				// Non-standard columns fill the rows after the standard ones in dictionary order;
				// for example, with two standard values and twenty extra columns, rows 2 to 14
				// take the first thirteen and the rest are skipped.
				if (duplicate || rowLength >= rows.size())
					continue;
				Segy_Dictionary.Entry entry = dictionary.getEntry(dictionaryName, column);
				ColumnRow row = rows.get(rowLength);
				row.setRowVisible(true);
				row.loadEntry(entry);
				rowLength += 1;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * One grid line of widgets bound to a single dictionary entry; loadEntry fills the widgets
	 * from the entry and saveEntry copies them back into the same object.
	 */
	protected class ColumnRow implements ActionListener
	{

		public Segy_Dictionary.Entry entry;

		public JButton deleteButton;
		// Value
		public JTextField nameField;
		public JTextField positionField;
		public JComboBox<String> typeCombo;
		public JComboBox<String> modificationCombo;
		public JTextField intValueField;
		public JCheckBox doubleCheckBox;
		public JTextField doubleField;

		public ColumnRow()
		{
			deleteButton = new JButton(rowStrings[1]);
			nameField = new JTextField("");
			positionField = new JTextField("");
			typeCombo = new JComboBox<String>();
			modificationCombo = new JComboBox<String>();
			intValueField = new JTextField("");
			doubleCheckBox = new JCheckBox(rowStrings[0]);
			doubleField = new JTextField("");
			try
			{
				{
					nameField.setEditable(false);
				}
				{
					// Combo indexes are mapped straight to and from DataType ordinals in loadEntry
					// and saveEntry, so the order of these items must follow the order of the
					// DataType constants.
					typeCombo.addItem(DataType.Short.Description);
					typeCombo.addItem(DataType.Int.Description);
					typeCombo.addItem(DataType.Float.Description);
				}
				{
					// Items follow the Modification constant order, so a selected index maps
					// straight to Modification.values().
					for (Segy_Dictionary.Modification mod : Segy_Dictionary.Modification.values())
						modificationCombo.addItem(mod.Description);
				}
				{
					// Is Double
					doubleCheckBox.addActionListener(this);
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}

		public void setRowVisible(boolean value)
		{
			// Button
			deleteButton.setVisible(value);
			nameField.setVisible(value);
			positionField.setVisible(value);
			typeCombo.setVisible(value);
			modificationCombo.setVisible(value);
			intValueField.setVisible(value);
			doubleCheckBox.setVisible(value);
			doubleField.setVisible(value);
		}

		/**
		 * The position is shown one-based, so a stored position of 0 appears as 1; the double
		 * field is shown only while the check box is clear.
		 */
		public void loadEntry(Segy_Dictionary.Entry Entry)
		{
			entry = Entry;
			// Name
			nameField.setText(Entry.name);
			// Position
			positionField.setText(Integer.toString(1 + Entry.position));
			// Int Value
			intValueField.setText(Integer.toString(Entry.intValue));
			// Type
			typeCombo.setSelectedIndex(Entry.dataType.ordinal());
			// Modification
			modificationCombo.setSelectedIndex(Entry.modification.ordinal());
			// Double
			doubleCheckBox.setSelected(Entry.checked);
			doubleField.setVisible(!doubleCheckBox.isSelected());
			doubleField.setText(Double.toString(Entry.doubleValue));
		}

		public void saveEntry()
		{
			if (entry == null)
				return;
			// Name
			entry.name = nameField.getText();
			// Position
			entry.position = Tools_Widget.extractInteger(positionField, 1, 1, 237) - 1;
			// Int Value
			entry.intValue = Tools_Widget.extractInteger(intValueField, 0, -1000000, 1000000);
			// Type
			entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
			// Modification
			entry.modification = Segy_Dictionary.Modification.values()[modificationCombo.getSelectedIndex()];
			entry.dataType = DataType.values()[typeCombo.getSelectedIndex()];
			// Double Check Box
			entry.checked = doubleCheckBox.isSelected();
			// Double Value
			entry.doubleValue = Tools_Widget.extractDouble(doubleField, 0.0, -1e20, 1e20);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Shows the double field only while the check box is clear, matching the rule in
				// loadEntry.
				if (e.getSource() != doubleCheckBox)
					return;
				doubleField.setVisible(!doubleCheckBox.isSelected());
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	// Globals
	private final static int[] STRING_KEYS = { 97, 9, 105, 70, 124, 116, 1 };
	private final static int[] ROW_STRING_KEYS = { 7, 32, 26, 15, 124, 8, 13 };
	/**
	 * Filled once by the static block below through decode and read by index throughout the panel.
	 */
	private final static String[] strings;
	private final static String[] rowStrings;
	static
	{
		String[] code = new String[21];
		// The count returned by the first call is the start index for the second, so both calls
		// fill one 21-slot table in sequence.
		int count = decode("", 7, 126, STRING_KEYS, code, 0);
		decode("", 10, 95, STRING_KEYS, code, count);
		strings = code;

		String[] rowCode = new String[2];
		decode("", 5, 101, ROW_STRING_KEYS, rowCode, 0);
		rowStrings = rowCode;
	}

	// Each packed string is a run of chunks; every chunk after the first is preceded by its length
	private static int decode(String packed, int firstLength, int seed, int[] keys, String[] target, int index)
	{
		int length = firstLength;
		int start = 0;
		if (packed.length() == 0) return index;
		while (true)
		{
			char[] cs = packed.substring(start, start + length).toCharArray();
			for (int i = 0; i < cs.length; i++)
			{
				cs[i] = (char) (cs[i] ^ (seed ^ keys[i % 7]));
			}
			target[index++] = new String(cs).intern();
			start += length;
			if (start >= packed.length())
				return index;
			length = packed.charAt(start);
			start++;
		}
	}

}
