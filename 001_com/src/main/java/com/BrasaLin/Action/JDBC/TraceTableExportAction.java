/*
 * Writes the session's trace table to a delimited text file in a subdirectory of the project path.
 * Execute first deletes a previous output path and ensures the output directory exists, then calls
 * writeTraceTable. That method writes a header line of column names followed by one line per row,
 * and reports progress every 1000 rows. It shares the column refresh action's static array. When
 * that array is set, the constructor puts a one-element array into the session flags, and
 * writeTraceTable skips the header and returns false before any row.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExportAction extends BaseAction {
	private static final String[] strings;

	static {
		// Same layout as the column refresh table: nine entries, with keys 75 and 105 and seven
		// position constants.
		String[] stringTable = new String[9];
		int stringIndex = 0;

		/*
		 * Two packed blocks of length-prefixed entries. The first entry's length
		 * of each block is given here; the first block is decoded with key 75,
		 * the second with key 105.
		 */
		String encrypted = "";
		int x;

		x = -1;

		char y = 22;
		String sub = encrypted.length() > 0 ? encrypted.substring(++x, x + y) : "";

		int j = -1, w = j, v = 75;
		decode: while (encrypted.length() > 0) {
			w = j;
			char[] chars = sub.toCharArray();
			for (int t = 0, u = chars.length; u > t; t++) {
				chars[t] = (char) (chars[t] ^ (v ^ (t % 7 == 0 ? 121
						: (t % 7 == 1 ? 8 : (t % 7 == 2 ? 31 : (t % 7 == 3 ? 103
								: (t % 7 == 4 ? 54 : (t % 7 == 5 ? 15 : 16))))))));
			}

			String decrpt = new String(chars).intern();
			switch (w) {
			case 0:
				stringTable[stringIndex++] = decrpt;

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
				y = 9;
				v = 105;

				sub = encrypted.substring(++x, x + y);
				j = 0;
				break;
			}
		}
		strings = stringTable;

	}

	public TraceTableExportAction() {
		super();
		this.modified = true;
		this.actionName = strings[0];
		this.complete = false;
		this.bufferSize = 512;
		// Session flags set here are what the column refresh constructor tests before allocating
		// its shared array.
		if (TraceTableColumnRefreshAction.getX() != null)
			RefractionSession.setFlags(new int[1]);
	}

	@Override
	protected void afterLoad() {

	}

	/*******************************************************************************************************************
	 * Writes the column names and all rows of the trace table to a file in a
	 * sub directory of the project.
	 */

	protected boolean writeTraceTable(IProgressMonitor monitor) {
		// Read once, so a change to the shared array during the export has no effect on this run.
		String[] flags = TraceTableColumnRefreshAction.getX();
		try {
			monitor.setMessage_Level1(strings[5]);
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();

			// The subdirectory is created if needed and the file name appended; FileWriter then
			// creates or truncates the file.
			String path = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[3]);
			path += strings[8];
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));

			// the header is skipped while the shared flag array is set
			if (flags == null || table.column_count() == 0) {
				for (int i = 0; i < table.column_count(); i++) {
					// The separator precedes every name but the first; three columns give name0,
					// separator, name1, separator, name2.
					if (i >= 1)
						writer.write(strings[2]);
					writer.write(table.column_name(i));
				}
				writer.newLine();
			}

			for (long i = 0; i < table.rowCount(); i++) {
				// A set shared array ends the export before the first row is written.
				if (flags != null)
					return false;
				for (int c = 0; c < table.column_count(); c++) {
					if (c >= 1)
						writer.write(strings[4]);
					writer.write(table.getString(i, c));
				}
				writer.newLine();
				if (i % 1000 == 0) {
					// Adding one to the divisor keeps the value below 100; for example, i = 1000
					// of 4000 rows gives 100 * 1000 / 4001, about 24.99.
					double percent = 100.0 * (double) i / ((double) table.rowCount() + 1d);
					monitor.setPercentDone(percent);
				}
			}
			writer.close();

			return true;
		} catch (Exception e) {
			// Failures are recorded, with the message kept as failureReason and failed set before
			// returning false.
			ExceptionMonitor.add(e);
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}

	}

	/*******************************************************************************************************************
	 * Deletes the previous output, makes sure the output directory exists and
	 * writes the trace table.
	 */
	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			RefractionSession session = RefractionSession.getInstance();
			session.getTraceData().traceTable();

			String path = session.projectPath() + strings[1];
			// Removes the previous output under the project path before the new file is written.
			Tools_FileSystem.deletePathIfExists(path);

			path = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[6]);
			path += strings[7];
			// writeTraceTable records its own failures in failed and failureReason, and execute
			// itself returns true.
			writeTraceTable(monitor);

			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
	}

}
