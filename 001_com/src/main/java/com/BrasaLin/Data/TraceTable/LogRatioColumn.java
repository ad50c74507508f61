/*
 * Computes a float per scanned row from the row's offset and the velocity and exponent fields, and
 * stores it in a named trace-table column whose index is looked up while the cached index is still
 * negative.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class LogRatioColumn extends TraceTableScanner {
	public double velocity = 3000;
	public double exponent = 2;
	protected int columnIndex = -9999;
	public boolean enabled = false;
	private static final String columnName;

	static {
		// Unmask the column name.
		char[] chars = "".toCharArray();

		// Each character is XORed with 107 combined with a mask that repeats every seven
		// positions.
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 11;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 52;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 2;
					break;
			}
			chars[index] = (char) (chars[index] ^ (107 ^ mask));
		}

		columnName = new String(chars).intern();
	}

	@Override
	public void finish() throws Exception {
	}

	@Override
	public void scanRow() throws Exception {
		float result = 0;

		try {
			if(columnIndex<0){
				columnIndex = traceTable.column_indexOfColumn(columnName);
			}

			double far = offset;
			double near = 0;
			double middle = (far + near) / 2;
			double shift = -velocity / exponent;
			// Near is 0 and middle is offset/2, so the ratio is
			// (radius+offset/2)/(radius-offset/2); offset 0 gives ratio 1 and result 0. With the
			// defaults (velocity 3000, exponent 2) and offset 4000: shift -1500, radius 2500,
			// ratio 4500/500 = 9, ln 9 / 2 ≈ 1.0986, stored as about 1098.6.
			double radius = Math.sqrt(0.25 * offset * offset + shift * shift);
			double numerator = radius + middle - near;
			double denominator = radius + middle - far;

			result = 1000.0F * (float)(Math.log(numerator / denominator) / exponent);

			traceTable.putFloat(rowIndex, columnIndex, result);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
