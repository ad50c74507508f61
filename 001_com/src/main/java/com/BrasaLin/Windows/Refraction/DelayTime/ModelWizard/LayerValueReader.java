/*
 * Looks up a floating-point and an integer column in the model's shot and receiver tables and
 * formats the pair for the current grid position as a string. The constructor and load() resolve
 * the column indexes and keep -1 for any column not found. The four getters read one row and
 * return zero whenever their column index is -1. toString() chooses the shot or the receiver table
 * from model.getPosition() and reads the row at its index.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Reads values from the model's tables and formats them as a string
 */
public class LayerValueReader
{
	ModelGrid model;
	Table_Abstract baseTable;
	Table_Abstract refractionTable;
	String columnName;
	/**
	 * Each index stays -1 until the matching column is found. A -1 makes the getter return 0
	 * instead of reading the table.
	 */
	int refractionDoubleColumn = -1;
	int baseDoubleColumn = -1;
	int refractionIntColumn = -1;
	int baseIntColumn = -1;

	/**
	 * Any exception is logged to ExceptionMonitor and swallowed, so a reader may be built with
	 * some or all columns unresolved.
	 */
	public LayerValueReader(ModelGrid model)
	{
		try
		{
			this.model = model;
			baseTable = model.getReceiverTable();
			refractionTable = model.getShotTable();
			columnName = labels[11];

			if(refractionTable != null)
			{
				// With either table missing, all indexes stay -1.
				if(baseTable == null) return;

				int c = -1;
				if(refractionTable.column_exists(columnName)) c = refractionTable.column_indexOfColumn(columnName);
				refractionDoubleColumn = c;

				c = -1;
				if(baseTable.column_exists(columnName)) c = baseTable.column_indexOfColumn(columnName);
				baseDoubleColumn = c;

				c = -1;
				// The existence check and the index lookup use different label entries, so the
				// stored index comes from the second one.
				if(refractionTable.column_exists(labels[1])) c = refractionTable.column_indexOfColumn(labels[2]);
				refractionIntColumn = c;

				c = -1;
				if(baseTable.column_exists(labels[3])) c = baseTable.column_indexOfColumn(labels[5]);
				baseIntColumn = c;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end ctor

	/** forgets the columns found in the model's tables */
	public void reset()
	{
		refractionDoubleColumn = -1;
		baseDoubleColumn = -1;
		refractionIntColumn = -1;
		baseIntColumn = -1;
	}

	/** finds the columns in the model's tables again (after columns were added to them) */
	public void load() throws Exception
	{
		// The tables are fetched again, so a table replaced in the model since construction is
		// picked up. Unlike the constructor, this lets exceptions propagate.
		baseTable = model.getReceiverTable();
		refractionTable = model.getShotTable();
		reset();
		if(refractionTable == null || baseTable == null) return;
		if(refractionTable.column_exists(columnName)) refractionDoubleColumn = refractionTable.column_indexOfColumn(columnName);
		if(baseTable.column_exists(columnName)) baseDoubleColumn = baseTable.column_indexOfColumn(columnName);
		if(refractionTable.column_exists(labels[1])) refractionIntColumn = refractionTable.column_indexOfColumn(labels[2]);
		if(baseTable.column_exists(labels[3])) baseIntColumn = baseTable.column_indexOfColumn(labels[5]);
	}

	public String toString()
	{
		String[] labels = ModelGrid.getLabels();
		try
		{
			CellPosition position = model.getPosition();
			// For a shot position whose index falls within the shot count, the text is the
			// formatted refraction double followed by the refraction integer.
			if(position.isShot)
			{
				int selectionCount = model.getShotCount();
				if(position.index >= 0 && position.index < selectionCount)
				{
					double xi = getRefractionDouble(position.index);
					int layer = getRefractionInt(position.index);
					String slayer = LayerValueReader.labels[6];
					String sxi = String.format(slayer, xi);
					String sln = Integer.toString(layer);
					return LayerValueReader.labels[4] + sxi + LayerValueReader.labels[9] + sln;
				}
				// An out-of-range shot index falls through to the receiver branch whenever
				// ModelGrid.getLabels() is non-null, and it is then checked against the receiver
				// count.
				if(labels == null) return LayerValueReader.labels[12];
			}


			int size = model.getReceiverCount();
			// For example, with 10 receivers, index 10 or -1 gets the fallback text and never
			// touches the table.
			if(position.index < 0 || position.index >= size) return LayerValueReader.labels[12];

			double xii = getBaseDouble(position.index);
			int lln = getBaseInt(position.index);
			String sllayer = LayerValueReader.labels[10];
			String sllxi = String.format(sllayer, xii);
			String slln = Integer.toString(lln);
			return LayerValueReader.labels[8] + sllxi + LayerValueReader.labels[0] + slln;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			// Any failure while reading is logged and turned into a fixed text, so callers always
			// get a string.
			return LayerValueReader.labels[7];
		}
	}

	/**
	 * A row outside the table is not checked here: the getter relies on the caller, as toString()
	 * does, to check the index first.
	 */
	public int getRefractionInt(int row) throws Exception
	{
		int n = 0;
		if(refractionIntColumn >= 0) n = refractionTable.getInt(row, refractionIntColumn);
		return n;
	}

	public double getRefractionDouble(int row) throws Exception
	{
		double n = 0;
		if(refractionDoubleColumn >= 0) n = refractionTable.getDouble(row, refractionDoubleColumn);
		return n;
	}

	public int getBaseInt(int row) throws Exception
	{
		int n = 0;
		if(baseIntColumn >= 0) n = baseTable.getInt(row, baseIntColumn);
		return n;
	}

	public double getBaseDouble(int row) throws Exception
	{
		double n = 0;
		if(baseDoubleColumn >= 0) n = baseTable.getDouble(row, baseDoubleColumn);
		return n;
	}

	private final static String[] labels;
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String s = "";
		int length = s.length();
		char size = 4;
		int pos = -1;
		int key = 85;
		boolean last = false;
		while(length > 0)
		{
			// Parts are read as in the other static initialisers of this package, starting with
			// length 4 and key 85. When the first packed string is exhausted, a second one is read
			// once with length 9 and key 65, and the flag ends the loop after that.
			String part = s.substring(++pos, pos + size);
			decoded[count++] = decode(part, key);
			if((pos += size) < length)
			{
				size = s.charAt(pos);
				continue;
			}
			if(last) break;
			s = "";
			length = s.length();
			size = '\t';
			pos = -1;
			key = 65;
			last = true;
		}
		labels = decoded;
	}

	//restores an XOR-masked string
	private static String decode(String part, int key)
	{
		int[] masks = {90, 106, 22, 92, 110, 5, 4};
		char[] chars = part.toCharArray();
		for(int j = 0; j < chars.length; j++)
		{
			chars[j] = (char)(chars[j] ^ (key ^ masks[j % 7]));
		}
		return new String(chars).intern();
	}
}//end class
