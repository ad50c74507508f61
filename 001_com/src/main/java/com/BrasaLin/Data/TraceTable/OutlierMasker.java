package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * 
 * 
 * 
 * This is a TraceTable scanner (TraceTableScanner) which will mask outliers in
 * a Trace Table (ITraceTable) data column (Float data)
 *
 */

public class OutlierMasker extends TraceTableScanner {
	/**
	 *	Flag to mask trace if it deviates too much from its neighbors (Default: false)
	 */
	public boolean checkDeviation = false;
	/**
	 *	Flag to always mask traces (Default: false)
	 */
	public boolean maskAlways = false;
	/**
	 * 	Flag to mask traces that have the F bit set (Default: false)
	 */
	public boolean maskIfFlagF = false;
	/**
	 * 	Flag to mask traces that have the G bit set (Default: false)
	 */
	public boolean maskIfFlagG = false;
	/**
	 * 	The index of the column with values to be checked (-999 if the column is missing)
	 */
	protected int columnIndex;
	/**
	 *	Total traces masked
	 */
	public int maskCount = 0;

	/**
	 * @param traceTable			Trace table with the column to be masked  
	 * @param columnName			Name of the column whose values should be checked 
	 * @throws Exception 			Unable to read the column index
	 */
	public OutlierMasker(final ITraceTable traceTable, final String columnName) throws Exception {
		super();
		try {
			if (traceTable.column_exists(columnName)) {
				columnIndex = traceTable.column_indexOfColumn(columnName);
			} else {
				columnIndex = -999;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Mask outliers in the trace under the current position
	 */
	@Override
	public void scanRow() throws Exception {
		try {
			if (columnIndex < 0) {
				return;
			}
			float valueToCheck = traceTable.getFloat(rowIndex, columnIndex);
			if (valueToCheck < -200) {
				return;
			}
			TraceTableSampler.updatePosition(midX, midY, offset);
			
			if (TraceTableSampler.sampleCount >= 1) {
				if (!checkDeviation) {return;}
				double deviatonY = Math.abs(TraceTableSampler.sampleValue - valueToCheck);
				double limit = TraceTableSampler.limit();
				if (deviatonY > limit) {
					traceTable.putFloat(rowIndex, columnIndex, -9999);
					maskCount += 1;
				}
				return;
			} 
			if (maskAlways) {
				traceTable.putFloat(rowIndex, columnIndex, -9999);
				maskCount += 1;
				return;
			}
			if (maskIfFlagF && TraceTableSampler.flagF) {
				traceTable.putFloat(rowIndex, columnIndex, -9999);
				maskCount += 1;
				return;
			}
			if (maskIfFlagG && TraceTableSampler.flagG) {
				traceTable.putFloat(rowIndex, columnIndex, -9999);
				maskCount += 1;
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public void finish() throws Exception {
	}

}
