/*
 * Fills a named trace-table column with a travel value per row from the session's tomography
 * solver. Rows below three times the solver's limit use the solver's direct solve on full 3D shot
 * and receiver positions. Other rows go through the shared solver state, which is reused across
 * rows.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Refraction.Tomography.TomographyState;

public class TomographyColumn extends TraceTableScanner {
	protected int columnIndex = -999;
	protected TomographySolver solver;
	TomographyState state;
	private static final String columnName;

	static {
		// Unmask the column name.
		char[] chars = "".toCharArray();

		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 110;
					break;
				case 3:
					mask = 114;
					break;
				case 4:
					mask = 120;
					break;
				case 5:
					mask = 55;
					break;
				default:
					mask = 101;
					break;
			}
			chars[index] = (char) (chars[index] ^ (18 ^ mask));
		}

		columnName = new String(chars).intern();
	}

	/**
	 * Failures are recorded but not rethrown, so solver and state can stay null and scanRow would
	 * then fail.
	 */
	public TomographyColumn() {
		try {
			solver = RefractionSession.getInstance().getSolver();
			state = solver.getState();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void finish() throws Exception {
	}

	@Override
	public void scanRow() throws Exception {
		double value = 0;
        int[] scratch = TraceTableScanner.getScratch();

		try {
			if(columnIndex<0){
				columnIndex = traceTable.column_indexOfColumn(columnName);
			}

			// With limit 100, offset 250 takes the direct solve, while offset 300 falls through to
			// the state path. A non-null scratch array also skips the early store and uses the
			// state result instead.
			if(offset<(3.0*solver.getLimit())) {
				solver.solve(shotX, shotY, shotZ, receiverX, receiverY, receiverZ);
				value = solver.result;

				if(scratch==null){
					traceTable.putFloat(rowIndex, columnIndex, (float)value);
					return;
				}
			}

			// The state path solves from horizontal positions only, then sets shot depth and
			// receiver depth on the state before its value is read.
			solver.solve(state, shotX, shotY, receiverX, receiverY);
			state.setShotDepth((float)shotZ);
			state.setReceiver((double)(float)receiverZ, 0.0F);
			value = state.value;
			traceTable.putFloat(rowIndex, columnIndex, (float)value);
			return;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
