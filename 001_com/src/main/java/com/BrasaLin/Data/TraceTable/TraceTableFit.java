package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Guard;

/**
 * A smooth surface fitted to a trace-table column over the trace midpoints (TraceParamDialog): the traces whose
 * absolute offset is at most maxOffset add their value at their midpoint to the layer (bins of the dialog's
 * distance), the layer is solved (one smoothing pass per started 500 of the bin size), and every trace gets the surface's value at its midpoint
 * in the column outputName (the column's name with "_FIT" when no name is given).
 */
public class TraceTableFit extends TraceTableScanner
{
	protected final String columnName;
	protected final String outputName;
	protected final double maxOffset;
	/** smoothing passes of the layer */
	protected final int smoothing;
	protected final Guard layer;
	protected int valueColumn = -1;
	protected float[] midXs;
	protected float[] midYs;
	protected boolean[] scanned;
	/** number of traces that added a value */
	public int pointCount;

	public TraceTableFit(ITraceTable traceTable, String columnName, String outputName, double maxOffset,
			double binSize, Guard layer) throws Exception
	{
		this.columnName = columnName;
		this.outputName = outputName == null || outputName.trim().isEmpty() ? columnName + "_FIT" : outputName.trim();
		this.maxOffset = maxOffset;
		this.smoothing = Math.max(1, (int) Math.ceil(binSize / 500.0));
		this.layer = layer;
		int rows = (int) traceTable.rowCount();
		midXs = new float[rows];
		midYs = new float[rows];
		scanned = new boolean[rows];
		layer.prepare();
		layer.clear();
	}

	@Override
	public void scanRow() throws Exception
	{
		if (valueColumn < 0)
			valueColumn = traceTable.column_indexOfColumn(columnName);
		if (valueColumn < 0 || rowIndex >= scanned.length)
			return;
		int row = (int) rowIndex;
		midXs[row] = (float) midX;
		midYs[row] = (float) midY;
		scanned[row] = true;
		if (Math.abs(offset) > maxOffset)
			return;
		layer.addPoint(midX, midY, traceTable.getFloat(rowIndex, valueColumn), 1f);
		pointCount++;
	}

	@Override
	public void finish() throws Exception
	{
		try
		{
			if (pointCount == 0)
				throw new Exception("No trace within offset " + maxOffset + " has a value in " + columnName);
			layer.apply(smoothing);
			int column = traceTable.column_exists(outputName) ? traceTable.column_indexOfColumn(outputName)
					: traceTable.column_append(outputName, DataType.Float);
			for (int row = 0; row < scanned.length; row++)
				if (scanned[row])
					traceTable.putFloat(row, column, layer.interpolate(midXs[row], midYs[row]));
			traceTable.saveCurrentSection();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
