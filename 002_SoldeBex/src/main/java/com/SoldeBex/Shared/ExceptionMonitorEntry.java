/*
 * Records one exception, the time it was wrapped and its stack trace, and presents that trace as a
 * Swing table model with one row per stack frame and four columns: class, file, line number and
 * method. Column headings come from a names array decoded once at class load from two stored
 * blocks. A missing trace gives zero rows and columns, and bad indices give empty cells.
 */
package com.SoldeBex.Shared;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class ExceptionMonitorEntry extends AbstractTableModel
{
	public Exception			exception;
	public String				timestamp;
	protected StackTraceElement[] stackTrace;
	private static final String[] columnNames;

	// Two encoded blocks; each entry's length is stored in the char that follows the previous entry
	static
	{
		// Slots are filled in parsing order. Pieces are length-prefixed in the same way as
		// elsewhere, and the second block starts with width 23 and seed 98.
		String[] names = new String[6];
		int nameIndex = 0;

		String rawValue = "";
		int length = rawValue.length();
		int pos = -1;
		int width = 11;
		int seed = 46;
		boolean secondBlock = false;

		while(length > 0)
		{
			pos++;
			String sub = rawValue.substring(pos, pos + width);

			names[nameIndex++] = ExceptionMonitorEntry.decode(sub, seed);
			pos += width;
			if(pos < length)
			{
				width = rawValue.charAt(pos);
				continue;
			}

			if(secondBlock)
				break;

			rawValue = "";
			length = rawValue.length();
			width = 23;
			pos = -1;
			seed = 98;
			secondBlock = true;
		}

		columnNames = names;
	}

	public ExceptionMonitorEntry(Exception ex)
	{
		try
		{
			exception = ex;
			java.util.Date date = new java.util.Date();
			timestamp = date.toString();
			// If ex is null, getStackTrace throws, the error is printed, and stackTrace stays
			// null, so the table shows no rows or columns.
			stackTrace = ex.getStackTrace();
		}
		catch (Exception exIgnore)
		{
			exIgnore.printStackTrace();
		}
	}

	public StackTraceElement[] getStackTraceArray()
	{
		return stackTrace;
	}

	@Override
	public int getRowCount()
	{
		if (stackTrace == null)
			return 0;

		return stackTrace.length;
	}

	@Override
	public int getColumnCount()
	{
		if (stackTrace == null)
			return 0;

		// These are the four fixed columns matching the four cases in getValueAt.
		return 4;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			if (stackTrace == null)
				return "";

			if (rowIndex < 0 || rowIndex >= getRowCount())
				return "";

			if (columnIndex < 0 || columnIndex >= getColumnCount())
				return "";

			if (columnIndex == 0)
				return stackTrace[rowIndex].getClassName();

			if (columnIndex == 1)
				return stackTrace[rowIndex].getFileName();

			if (columnIndex == 2)
				return Integer.toString(stackTrace[rowIndex].getLineNumber());

			if (columnIndex == 3)
				return stackTrace[rowIndex].getMethodName();

			return "";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}

	@Override
	public String getColumnName(int column)
	{
		try
		{
			// Headings come from the decoded array in reverse, from column 0 using slot 3 down to
			// column 3 using slot 0; any other column uses slot 5, and an error uses slot 4.
			if (column == 0)
				return columnNames[3];

			if (column == 1)
				return columnNames[2];

			if (column == 2)
				return columnNames[1];

			if (column == 3)
				return columnNames[0];

			return columnNames[5];
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return columnNames[4];
	}

	private static String decode(String value, int seed)
	{
		char[] work = value.toCharArray();
		int iterator = work.length;
		int index = 0;
		while(iterator > index)
		{
			int mask;
			switch(index % 7)
			{
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 24;
					break;
				case 3:
					mask = 125;
					break;
				case 4:
					mask = 29;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 18;
					break;
			}
			work[index] = (char) (work[index] ^ (seed ^ mask));
			index++;
		}

		return new String(work).intern();
	}
}
