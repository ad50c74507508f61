/*
 * Writes the session's whole trace table to a text file in a project subdirectory. The file has
 * one header line of column names, each tagged with a suffix for Int, Float, Double or Long
 * columns, then one line per row of string values. The static keys array is created in the static
 * initialiser and read through getKeys, here and by SyntheticDataExport; when it is null both
 * exporters stop early. execute reports progress every 1000 rows and records failures in
 * ExceptionMonitor, failureReason and failed.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableTextExport extends BaseAction {

	/**
	 * Static and shared across the process: setKeys from any caller changes what both exporters
	 * see.
	 */
	private static int keys[];
	private static final String[] strings;

	public static void setKeys(int[] keys) {
		TraceTableTextExport.keys = keys;
	}

	public static int[] getKeys() {
		return keys;
	}

	// Decodes the string table: each block is a run of length-prefixed chunks,
	// the first chunk of a block having a fixed length.
	static {
		String[] output = new String[10];
		int count = 0;
		int v[] = new int[5];
		// keys is given a non-null array during class initialisation, so getKeys returns null only
		// after an explicit setKeys(null).
		setKeys(v);
		String[] blocks = { "", "" };
		char[] firstLengths = { 4, 2 };
		int[] seeds = { 120, 109 };
		for (int block = 0; block < blocks.length; block++) {
			String s = blocks[block];
			int l = s.length();
			char x = firstLengths[block];
			int k = seeds[block];
			int i = -1;
			while (l > 0) {
				i++;
				char[] z = s.substring(i, i + x).toCharArray();
				for (int b = 0; b < z.length; b++) {
					int e;
					switch (b % 7) {
						case 0:
							e = 18;
							break;
						case 1:
							e = 34;
							break;
						case 2:
							e = 28;
							break;
						case 3:
							e = 47;
							break;
						case 4:
							e = 48;
							break;
						case 5:
							e = 88;
							break;
						default:
							e = 6;
							break;
					}
					z[b] = (char) (z[b] ^ (k ^ e));
				}
				output[count++] = (new String(z)).intern();
				i += x;
				if (i >= l)
					break;
				x = s.charAt(i);
			}
		}
		strings = output;
	}

	/**
	 * Sets the BaseAction state flags and action name, and a bufferSize of 512.
	 */
	public TraceTableTextExport() {
		modified = true;
		this.actionName = strings[7];
		complete = false;
		this.bufferSize = 512;
	}

	@Override
	protected void afterLoad() {
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		int[] va = getKeys();
		
		boolean b = false;
		try {
			// The output file name comes from the action's parameters, looked up under a fixed key
			// with a fixed second argument.
			String fileName = parameters.string_get(strings[0],
					strings[3]);
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();
			String projectPath = session.projectPath();

			String s = projectPath;
			// The export subdirectory under the project path is created if needed; the file name
			// and a fixed extension are appended to the returned path.
			String b2 = Tools_FileSystem.confirmSubDirectoryExists(s,
					strings[5]);
			b2 += "";
			b2 += fileName;
			b2 += strings[4];

			monitor.setMessage_Level1(strings[2]);

			BufferedWriter out2 = new BufferedWriter(new FileWriter(b2));

			for (int i = 0; i < table.column_count(); i++) {

				if (va == null)
					break;

				try {
					if (i >= 1) {
						out2.write("");
					}
				} catch (Exception e) {
					throw wrap(e);
				}

				String s2 = table.column_name(i);
				// A column that is none of these four types gets its bare name in the header.
				if (table.column_type(i) == DataType.Int)
					s2 += strings[8];
				if (table.column_type(i) == DataType.Float)
					s2 += strings[6];
				if (table.column_type(i) == DataType.Double)
					s2 += strings[1];
				if (table.column_type(i) == DataType.Long)
					s2 += strings[9];

				out2.write(s2);

			}
			out2.newLine();

			// Rows are indexed with a long, since rowCount may exceed the int range.
			for (long index = 0; index < table.rowCount(); index++) {

				if (va == null)
					return false;

				for (int column = 0; column < table.column_count(); column++) {

					try {
						if (column >= 1) {
						out2.write("");
						}
					} catch (Exception e) {
						throw wrap(e);
					}
					
					String s2 = table.getString(index, column);
					out2.write(s2);
				}
				out2.newLine();

				int i2 = (int) (index % 1000);
				if (i2 == 0) {
					// For example, with 3999 rows, index 2000 reports 100*2000/4000 = 50.0. The +1
					// keeps the figure below 100 until the loop ends.
					monitor.setPercentDone(100.0 * index/(table.rowCount()+1));
				}

			}

			out2.close();

			b = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			b = false;
		}
		return b;
	}

	private static Exception wrap(Exception paramException) {
		return paramException;
	}

}
