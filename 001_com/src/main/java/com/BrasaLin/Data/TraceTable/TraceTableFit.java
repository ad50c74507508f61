/*
 * Fits a smoothed surface to one trace-table column. Each scanned row that recordRow accepts, and
 * whose absolute offset is within maxOffset, adds its column value at the midpoint to the layer
 * with weight 1. finish first checks that at least one point was added. It then lets the
 * superclass solve the layer and fill the output column, and save writes the result.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Guard;

/**
 * A smooth surface fitted to a trace-table column over the trace midpoints (TraceParamDialog): the traces whose
 * absolute offset is at most maxOffset add their value at their midpoint to the layer (bins of the dialog's
 * distance), the layer is solved (one smoothing pass per started 500 of the bin size), and every trace gets the surface's value at its midpoint
 * in the column outputName (the column's name with "_FIT" when no name is given).
 */
public class TraceTableFit extends TraceColumns
{
	protected final double maxOffset;
	/** number of traces that added a value */
	public int pointCount;

	public TraceTableFit(ITraceTable traceTable, String columnName, String outputName, double maxOffset,
			double binSize, Guard layer) throws Exception
	{
		// A null or blank output name falls back to the input name plus "_FIT", so column "STATIC"
		// gives "STATIC_FIT"; any other given name is used trimmed.
		super(traceTable, columnName,
				outputName == null || outputName.trim().isEmpty() ? columnName + "_FIT" : outputName.trim(), 0,
				binSize, layer);
		this.maxOffset = maxOffset;
	}

	@Override
	public void scanRow() throws Exception
	{
		// Unlike TraceExportScanner, the offset limit is tested on the absolute value, so traces
		// on both sides of the source count.
		if (!recordRow() || Math.abs(offset) > maxOffset)
			return;
		layer.addPoint(midX, midY, traceTable.getFloat(rowIndex, valueColumn), 1f);
		pointCount++;
	}

	@Override
	public void finish() throws Exception
	{
		// Both the empty-fit exception and any failure inside super.finish are reported to
		// ExceptionMonitor and rethrown, so save runs only after a successful solve.
		try
		{
			if (pointCount == 0)
				throw new Exception("No trace within offset " + maxOffset + " has a value in " + columnName);
			super.finish();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
		save();
	}
}
