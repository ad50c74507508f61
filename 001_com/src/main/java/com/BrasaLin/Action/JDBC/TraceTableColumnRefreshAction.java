/*
 * Recomputes one column of the session's trace table through a JDBC table source, one block of
 * rows at a time. The configured parameter is split on '=' and its left side names the target
 * column. For each block of up to 5000 rows, the rows are copied into an in-memory table and
 * exported to the database. The configured statement is then run and the result is queried back,
 * and each value is written into the trace table at the block's offset. A static string table is
 * built once in the static initializer. A static shared array is set by the constructor when
 * session flags exist, and execute stops early whenever it is set.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

public class TraceTableColumnRefreshAction extends BaseAction {
	/**
	 * Shared across instances and read by the export action in the same package; stays null unless
	 * the constructor allocates it.
	 */
	private static String[] xValues;
	private static final String[] strings;

	static {

		// Entries are read in order into this table; each char at position t is XORed with key v
		// and one of seven constants chosen by t % 7, so t = 8 uses the same constant as t = 1.
		String[] stringTable = new String[12];
		int stringIndex = 0;

		// Clears the shared array when the class loads, so only a later constructor call can set
		// it.
		TraceTableColumnRefreshAction.setX(null);

		/*
		 * Two packed blocks of length-prefixed entries. The first entry's length
		 * of each block is given here; the first block is decoded with key 39,
		 * the second with key 63.
		 */
		String encrypted = "";
		int x;

		x = -1;

		char y = 14;
		String sub = encrypted.length() > 0 ? encrypted.substring(++x, x + y) : "";

		int j = -1, w = j, v = 39;
		decode: while (encrypted.length() > 0) {
			w = j;
			char[] chars = sub.toCharArray();
			for (int t = 0, u = chars.length; u > t; t++) {
				chars[t] = (char) (chars[t] ^ (v ^ (t % 7 == 0 ? 63
						: (t % 7 == 1 ? 124 : (t % 7 == 2 ? 11 : (t % 7 == 3 ? 59
								: (t % 7 == 4 ? 43 : (t % 7 == 5 ? 78 : 17))))))));
			}

			String decrpt = new String(chars).intern();
			switch (w) {
			case 0:
				stringTable[stringIndex++] = decrpt;

				// Moves x past the current entry; the char found there is the next entry's length,
				// and x++ steps over it so the substring starts at that entry's first char.
				if ((x += y) < encrypted.length()) {
					y = encrypted.charAt(x);
					x++;
					sub = encrypted.substring(x, x + y);
					j = 0;
				} else {
					break decode;
				}
				break;
			default:
				stringTable[stringIndex++] = decrpt;

				if ((x += y) < encrypted.length()) {
					y = encrypted.charAt(x);

					x++;
					sub = encrypted.substring(x, x + y);
					j = 1;
					break;
				}

				// continue with the second block
				encrypted = "";

				x = -1;
				y = 6;
				v = 63;

				sub = encrypted.substring(++x, x + y);
				j = 0;
				break;
			}
		}
		strings = stringTable;

	}

	public TraceTableColumnRefreshAction() {
		super();
		this.modified = true;
		this.actionName = strings[1];
		this.complete = false;
		// When session flags are present, the constructor allocates a three-element shared array,
		// which makes every later execute return early.
		this.bufferSize = 512;
		if (RefractionSession.getFlags() != null)
			TraceTableColumnRefreshAction.setX(new String[3]);
	}

	@Override
	protected void afterLoad() {
		return;
	}

	/*
	 * Runs the configured statement over the trace table in blocks of rows and
	 * writes the queried values back into the named column.
	 */
	@Override
	public boolean execute(IProgressMonitor monitor) {

		String[] x = TraceTableColumnRefreshAction.getX();
		try {
			// The parameter is an assignment whose left side is the column name; fewer than two
			// pieces means no column can be named, so the action fails with false.
			String text = parameters.string_get(strings[4], "");
			ArrayList<String> pieces = Tools_Strings.tokenizer_improved(text, '=');
			if (pieces.size() < 2)
				return false;
			String column = Tools_Strings.removeSpace(pieces.get(0));

			System.out.println(strings[0] + column);
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();

			if (!table.column_exists(column)) {
				System.out.println(strings[6] + column);
				return false;
			}

			monitor.setMessage_Level1(strings[3]);
			Table_Abstract traceRow = new Table_Memory();
			traceRow.setName(strings[5]);
			// Block size per pass; for example, 12000 rows are handled in passes at rowNo 0, 5000
			// and 10000, the last one covering 2000 rows.
			int maxRows = 5000;
			long rowNo = 0;
			text = strings[2] + text;
			String dataTable = strings[8] + column + strings[7];
			while (rowNo < table.rowCount()) {
				// Checked at the start of each pass: a set shared array returns the current
				// started value, and a true started returns true; in both cases the rows from
				// rowNo onward are left unchanged.
				if (x != null)
					return started;
				if (started)
					return true;
				monitor.setPercentDone(100d * (double) rowNo / (double) table.rowCount());
				traceRow.row_clear(false);
				// The memory table is cleared first, so each pass holds only the rows from rowNo
				// up to rowNo + maxRows.
				table.populateTable(traceRow, rowNo, maxRows);
				DatabaseConnection jdbc = JdbcTypeHelper.createTableSource(strings[10], true,
						strings[11]);
				jdbc.createTable(traceRow);
				jdbc.exportRows(traceRow, 0);
				jdbc.executeUpdate(text);
				Table_Abstract valTable = jdbc.queryTable(strings[9], dataTable,
						maxRows + 1000);

				// Index and type are looked up again each pass; vType copies type, so the float
				// branch depends only on the trace column's type.
				int col = table.column_indexOfColumn(column);
				DataType type = table.column_type(col);
				DataType vType = type;
				int vCol = valTable.column_indexOfColumn(column);
				int count = valTable.row_count();
				for (int i = 0; i < count; i++) {
					if ((type == DataType.Float) || (vType == DataType.Float)) {
						float f = valTable.getFloat(i, vCol);
						// Query row i lands on trace row i + rowNo; non-Float columns are read and
						// stored as int instead.
						table.putFloat(i + rowNo, col, f);
					} else {
						int k = valTable.getInt(i, vCol);
						table.putInt(i + rowNo, col, k);
					}
				}
				// Each pass drops its table and disconnects, and the next pass opens a fresh
				// source.
				jdbc.dropTable(strings[9]);
				jdbc.disconnect();

				jdbc = null;
				System.gc();
				System.gc();
				System.gc();
				// Advances by the full block even after a short last block; the loop condition
				// then ends the run.
				rowNo += maxRows;
			}

		} catch (Exception e) {
			// Any exception is recorded, its message is kept as failureReason, and failed is set;
			// values written in earlier passes remain.
			ExceptionMonitor.add(e);
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	public static void setX(String[] xValues) {
		TraceTableColumnRefreshAction.xValues = xValues;
	}

	public static String[] getX() {
		return xValues;
	}

}
