package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {
	protected ITraceTable table;
	private static final String[] labels;

	static {
		// Unmask the packed labels.
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;

		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();

			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 88;
						break;
					case 1:
						mask = 69;
						break;
					case 2:
						mask = 15;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 59;
						break;
					default:
						mask = 126;
						break;
				}
				chars[index] = (char) (chars[index] ^ (69 ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}

			break;
		}

		labels = decoded;
	}

	public TraceTableModel(ITraceTable table) {
		this.table = table;
	}

	@Override
	public String getColumnName(int column) {
		try {
			if(column >= 1) {
				return table.column_name(column-1);
			}

			return labels[0];
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}

		return labels[1];
	}

	@Override
	public int getRowCount() {
		try {
			if(table==null){
				return 0;
			}

			// Keep the total number of cells within about two billion
			double avail = 2E09 / (1+table.column_count());

			return Math.min(Math.min((int)table.rowCount(), (int)avail), 126000000);
		}
		catch(Exception e) {
			return 0;
		}
	}

	@Override
	public int getColumnCount() {
		if(table==null) {
			return 0;
		}

		return 1+table.column_count();
	}

	@Override
	public Object getValueAt(int row, int column) {
		try {
			if(column >= 1) {
				return table.getString(row, column-1);
			}

			return Integer.toString(row);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}

		return labels[2];
	}
}
