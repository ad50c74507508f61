/*
 * Holds the field list of a fixed-width layout and serves it three ways: as an editable Swing
 * table model, as a tab-separated file and as a parser of data lines. setPath, read and load
 * replace the list from a file, and save and write write it back. The table editor changes fields
 * through setValueAt, which tells the listeners, while addRow, deleteRow, setCell and the sorts
 * keep selectedRow pointing at a valid field. For parsing, fillTable has to run first, because the
 * line parsers look up each field's column by its trimmed name and skip fields that have no
 * column.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * The layout of a fixed-width ASCII data file: a list of fields, each with a name, a type and the
 * character positions it takes in every line (start, 0-based, and length). Shown and edited as a
 * table (name, [type,] start, length; start is shown 1-based) and saved as a small text file, one
 * field a line: name, type, start and length separated by tabs.
 * <p>
 * With the layout a data file becomes a table: {@link #fillTable} gives the table a column per
 * field, {@link #addRow} parses one line into a new row.
 */
public class AsciiFormat extends AbstractTableModel
{
	/** one field of the layout */
	public static class Item
	{
		public String name = "";
		public DataType type = DataType.Double;
		public int start = 0;
		public int length = 1;
		/** byte (1-based) of the SEG-Y trace header the field's value is written to */
		public int bytePosition = 1;
		/** type the value is written into the trace header as (Int, Short or IBM Float) */
		public DataType dataType = DataType.Int;
		/** shown stronger / signed value / left out of the header columns */
		public boolean highlight, signed, hidden;
		/** the value is multiplied by the shot or the receiver coordinate scale when written to a header */
		public boolean applyShotScale, applyReceiverScale;
		/** column of the field in the table last bound by {@link AsciiFormat#bindColumns} (-1: none) */
		public int columnIndex = -1;

		/** the field's text in a line (trimmed; empty where the line is shorter) */
		public String extract(String line)
		{
			// A start past the line's end gives an empty text; the length is raised to at least 1
			// and the end is cut at the line's end, so for "ABCDE 12.5" a start of 6 and a length
			// of 6 give "12.5".
			if (line == null || start >= line.length()) return "";
			return line.substring(start, Math.min(line.length(), start + Math.max(1, length))).trim();
		}
	}

	/** show and edit the type column */
	public boolean typed = true;
	/** the field selected in the editor (-1: none); the pager highlights it */
	public int selectedRow = -1;

	protected final ArrayList<Item> items = new ArrayList<Item>();
	protected final GenericObjectListener listeners = new GenericObjectListener();

	public GenericObjectListener getListeners()
	{
		return listeners;
	}

	public ArrayList<Item> getItems()
	{
		return items;
	}

	// ------------------------------------------------------------------ file

	/** reads the layout from a file (an empty layout when the file does not exist) */
	public void load(String path)
	{
		// The list is cleared before the read, so a missing file gives an empty layout and a
		// failed read keeps only the fields read so far.
		items.clear();
		selectedRow = -1;
		try
		{
			if (path == null || path.isEmpty() || !new File(path).isFile()) return;
			for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8))
			{
				String[] parts = line.split("\t");
				// Lines with fewer than four tab-separated parts are skipped; a start or length
				// that is not a number throws and ends the read.
				if (parts.length < 4) continue;
				Item item = new Item();
				item.name = parts[0].trim();
				DataType type = DataType.typeFromDescription(parts[1]);
				// An unknown type description leaves the default Double.
				if (type != null) item.type = type;
				// Starts are clamped to 0 or more and lengths to 1 or more, the same rules the
				// table editor uses.
				item.start = Math.max(0, Integer.parseInt(parts[2].trim()));
				item.length = Math.max(1, Integer.parseInt(parts[3].trim()));
				items.add(item);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the file the layout was last read from or set to */
	protected String path = "";

	/** makes the file the layout's file: the layout is read from it when it exists, and shown */
	public void setPath(String file)
	{
		path = file == null ? "" : file;
		// Unlike read, a path with no file keeps the current fields; only the path changes.
		if (new File(path).isFile()) load(path);
		fireTableDataChanged();
	}

	/** writes the layout to a file (nothing without a path) */
	public void save(String path)
	{
		try
		{
			if (path == null || path.isEmpty()) return;
			StringBuilder sb = new StringBuilder();
			// Only name, type, start and length are written, so the header settings of an Item are
			// not kept in the file. The type is written as its Description, which load reads back
			// through typeFromDescription.
			for (Item item : items)
				sb.append(item.name).append('\t').append(item.type.Description).append('\t').append(item.start).append('\t')
					.append(item.length).append('\n');
			Files.write(new File(path).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// ------------------------------------------------------------------ editing

	/** adds a field after the last one */
	public void addRow()
	{
		Item item = new Item();
		Item last = items.isEmpty() ? null : items.get(items.size() - 1);
		// The new field starts right after the last field in list order, which is not always the
		// rightmost one: start 10 and length 5 give 15.
		if (last != null) item.start = last.start + last.length;
		// Names come from the count and are not checked for duplicates. This method fires no table
		// event.
		item.name = "field" + (items.size() + 1);
		items.add(item);
		selectedRow = items.size() - 1;
	}

	public void deleteRow(int row)
	{
		if (row < 0 || row >= items.size()) return;
		items.remove(row);
		// The selection is only clamped to the new last row; deleting the last field leaves -1.
		selectedRow = Math.min(selectedRow, items.size() - 1);
	}

	public void deleteAllRows()
	{
		items.clear();
		selectedRow = -1;
	}

	/**
	 * Sets the characters of a field from a position the user marked in the data file: a position left
	 * of the field's start (or inside a field that is longer than one character) starts the field anew
	 * there, a position right of its start ends the field there.
	 *
	 * @param row    the field
	 * @param line   the line of the data file that was marked
	 * @param column the character position in the line (0-based)
	 */
	public void setCell(int row, int line, int column)
	{
		if (row < 0 || row >= items.size() || column < 0) return;
		Item item = items.get(row);
		// With start 10 and length 1, column 14 gives length 5 (characters 10 to 14); then column
		// 12, inside that field, restarts it at 12 with length 1, and column 8 restarts it at 8.
		if (column <= item.start || item.length > 1 && column < item.start + item.length)
		{
			item.start = column;
			item.length = 1;
		}
		else
			item.length = column - item.start + 1;
		selectedRow = row;
	}

	/** by start position */
	public void applyFirstSortOrder()
	{
		sort(Comparator.comparingInt((Item i) -> i.start));
	}

	/** by name */
	public void applySecondSortOrder()
	{
		sort(Comparator.comparing((Item i) -> i.name, String.CASE_INSENSITIVE_ORDER));
	}

	/** by type, then start position */
	public void applyThirdSortOrder()
	{
		sort(Comparator.comparing((Item i) -> i.type.Description).thenComparingInt(i -> i.start));
	}

	/** by length, then start position */
	public void applyFourthSortOrder()
	{
		sort(Comparator.comparingInt((Item i) -> i.length).thenComparingInt(i -> i.start));
	}

	protected void sort(Comparator<Item> order)
	{
		// The selected field is remembered by identity and found again after sorting, so the
		// selection follows the field rather than the row number.
		Item selected = selectedRow >= 0 && selectedRow < items.size() ? items.get(selectedRow) : null;
		items.sort(order);
		selectedRow = selected == null ? -1 : items.indexOf(selected);
	}

	// ------------------------------------------------------------------ tables

	/** gives the table a column per field; false when the layout has no fields or a field has no name */
	public boolean fillTable(Table_Abstract table)
	{
		try
		{
			// All names are checked before any column is added, so a failure leaves the table
			// without layout columns.
			if (items.isEmpty()) return false;
			for (Item item : items)
				if (item.name == null || item.name.trim().isEmpty()) return false;
			for (Item item : items)
				table.column_append(item.name.trim(), item.type);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** parses a line of the data file into a new row of a table made by {@link #fillTable} */
	public void addRow(Table_Abstract table, String line)
	{
		try
		{
			// A row is added even if every field is then skipped.
			int row = table.row_increment();
			for (Item item : items)
			{
				// Columns are found by name, so a table not made by fillTable gets values only in
				// the columns whose names match.
				int column = table.column_indexOfColumn(item.name.trim());
				if (column < 0) continue;
				String text = item.extract(line);
				try
				{
					switch (item.type)
					{
						case Text: table.putString(row, column, text); break;
						// Short and Int both go in as int, and empty texts become 0; a text like
						// "12.5" or one too big for an int throws.
						case Short: case Int: table.putInt(row, column, text.isEmpty() ? 0 : Integer.parseInt(text)); break;
						case Long: table.putLong(row, column, text.isEmpty() ? 0 : Long.parseLong(text)); break;
						// Boolean.parseBoolean ignores case, so "TRUE" and "1" are true and
						// anything else is false.
						case Bool: table.putBool(row, column, Boolean.parseBoolean(text) || "1".equals(text)); break;
						default: table.putDouble(row, column, text.isEmpty() ? 0 : Double.parseDouble(text));
					}
				}
				catch (NumberFormatException unreadable)
				{
					// A number that cannot be read becomes NaN for numeric types; Text and Bool
					// never throw here.
					if (item.type != DataType.Text && item.type != DataType.Bool) table.putDouble(row, column, Double.NaN);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// ------------------------------------------------------------------ table model

	@Override
	public int getRowCount()
	{
		return items.size();
	}

	@Override
	public int getColumnCount()
	{
		// Without the type column the table shows three columns, and property() skips the type.
		return typed ? 4 : 3;
	}

	/** the field property shown in a table column */
	protected int property(int column)
	{
		// Untyped columns 0, 1 and 2 map to properties 0, 2 and 3, so column 1 shows Start.
		return typed ? column : (column == 0 ? 0 : column + 1);
	}

	@Override
	public String getColumnName(int column)
	{
		switch (property(column))
		{
			case 0: return "Name";
			case 1: return "Type";
			case 2: return "Start";
			default: return "Length";
		}
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return true;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		if (row < 0 || row >= items.size()) return null;
		Item item = items.get(row);
		switch (property(column))
		{
			case 0: return item.name;
			case 1: return item.type.Description;
			// Start is stored 0-based and shown 1-based; setValueAt takes 1-based values back.
			case 2: return item.start + 1;
			default: return item.length;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		try
		{
			if (row < 0 || row >= items.size() || value == null) return;
			Item item = items.get(row);
			String text = value.toString().trim();
			switch (property(column))
			{
				case 0: item.name = text; break;
				case 1:
					DataType type = DataType.typeFromDescription(text);
					if (type != null) item.type = type;
					break;
				// A typed 1 gives start 0; 0 or negative values are clamped to 0.
				case 2: item.start = Math.max(0, Integer.parseInt(text) - 1); break;
				default: item.length = Math.max(1, Integer.parseInt(text));
			}
			fireTableRowsUpdated(row, row);
			// Listeners are told only after a change is accepted; text that is not a number only
			// redraws the row.
			listeners.broadcast(this, item);
		}
		catch (NumberFormatException e)
		{
			// not a number: show the value the field kept
			fireTableRowsUpdated(row, row);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// flags the table editors read at the start of their loops
	private static final String[] FLAGS = new String[0];
	private static final String[] LINES = new String[0];

	/** TableEditorPane: non-null lets the loops run */
	public static String[] getFlags()
	{
		return FLAGS;
	}

	/** DataTablePanel: non-null keeps the "no lines" status of an empty data file */
	public static String[] getLines()
	{
		return LINES;
	}

	/** true when the layout was changed since it was read or saved */
	public boolean modified;

	/** reads the layout again from its file (see {@link #setPath}); the edits since are dropped */
	public void read()
	{
		// The fields are replaced even when the path has no file: load clears them first and
		// leaves an empty layout.
		load(path);
		modified = false;
		fireTableDataChanged();
	}

	/** writes the layout to its file (see {@link #setPath}) */
	public void write()
	{
		save(path);
		modified = false;
	}

	/**
	 * Parses the lines of a data file into new rows of a table made by {@link #fillTable}, after skipping the given
	 * number of lines at its start (headings); empty lines are left out. Returns the number of rows added.
	 */
	public int readFile(Table_Abstract table, String fileName, int skipLines) throws Exception
	{
		int added = 0, lineNumber = 0;
		// ISO-8859-1 maps each byte to one character, so field positions count bytes; read errors
		// go to the caller.
		for (String line : Files.readAllLines(new File(fileName).toPath(), StandardCharsets.ISO_8859_1))
		{
			// Skipped lines are counted before empty lines are tested, so empty heading lines use
			// up the skip count too: with a skip of 2, the lines "H", "H", "" and "42" give one
			// row.
			if (lineNumber++ < skipLines || line.trim().isEmpty()) continue;
			addRow(table, line);
			added++;
		}
		return added;
	}

	/** parses a line into a new row, the fields' positions counted from the given character of the line on */
	public void parseLine(Table_Abstract table, String line, int firstCharacter)
	{
		if (line == null) line = "";
		// Field positions become relative to firstCharacter; a firstCharacter past the end parses
		// an empty line, giving empty texts and zeros.
		addRow(table, firstCharacter <= 0 ? line : line.substring(Math.min(firstCharacter, line.length())));
	}

	/** sets each field's {@link Item#columnIndex} to the table's column of its name (-1 where there is none) */
	public void bindColumns(Table_Abstract table)
	{
		try
		{
			// Needs a table whose columns were added by fillTable; names are trimmed as in
			// fillTable.
			for (Item item : items)
				item.columnIndex = item.name == null ? -1 : table.column_indexOfColumn(item.name.trim());
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** true when the layout has a field of that name (case ignored) */
	public boolean contains(String fieldName)
	{
		if (fieldName == null) return false;
		for (Item item : items)
			if (item.name != null && item.name.trim().equalsIgnoreCase(fieldName.trim())) return true;
		return false;
	}
}
