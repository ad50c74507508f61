/*
 * Works in two phases around a Guard layer. During the scan, each trace adds one reduced value at
 * its midpoint, and finish smooths the layer. Afterwards, save reads the layer back at each
 * recorded midpoint into a float column. The constructor sizes per-row arrays from the table's row
 * count and prepares and clears the layer, so one object serves one scan of that table. Only rows
 * that scanRow recorded are written back.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Guard;

/**
 * Grids a trace-table column over the trace midpoints and writes a grid back to the traces (ApplyDelayTimeDialog).
 * Each trace adds its value of the column, reduced by the linear moveout of its offset at the given velocity
 * (value - 1000 |offset| / velocity, so that times become delay-like), at its midpoint to the layer; the layer is
 * solved when the scan ends ({@link #getGuardLayer()}). After the caller has changed the layer's values,
 * {@link #save()} writes the layer's value at each trace's midpoint to the trace-table column named gridName.
 */
public class TraceColumns extends TraceTableScanner
{
	protected final String columnName;
	protected final String gridName;
	/** reduction velocity (m/s); 0 or less: no reduction */
	protected final double velocity;
	/** smoothing passes of the layer */
	protected final int smoothing;
	protected final Guard layer;
	protected int valueColumn = -1;
	/** midpoints of the rows, by row */
	protected float[] midXs = new float[0];
	protected float[] midYs = new float[0];
	protected boolean[] scanned = new boolean[0];

	/**
	 * @param frequency the bin size the layer was made with (from the same dialog field); one smoothing pass per
	 *                  started 500 of it
	 * @param layer     the layer the values are gridded on (RefractionSession.createFilter)
	 */
	public TraceColumns(ITraceTable traceTable, String columnName, String gridName, double velocity, double frequency,
			Guard layer) throws Exception
	{
		this.columnName = columnName;
		this.gridName = gridName;
		this.velocity = velocity;
		// Example: frequency 1200 gives ceil(2.4) = 3 passes, while frequency 0 or less still
		// gives 1.
		this.smoothing = Math.max(1, (int) Math.ceil(frequency / 500.0));
		this.layer = layer;
		this.traceTable = traceTable;
		long rows = traceTable.rowCount();
		// The row count is cast to int, and these arrays are indexed by that int row in recordRow
		// and save.
		midXs = new float[(int) rows];
		midYs = new float[(int) rows];
		scanned = new boolean[(int) rows];
		layer.prepare();
		layer.clear();
	}

	/** keeps the row's midpoint for {@link #save()}; false when the column is missing or the row is past the table */
	protected boolean recordRow() throws Exception
	{
		// The value column is looked up on the first scanned row and then cached. If it is missing
		// it stays negative, and every row is skipped.
		if (valueColumn < 0)
			valueColumn = traceTable.column_indexOfColumn(columnName);
		if (valueColumn < 0 || rowIndex >= scanned.length)
			return false;
		int row = (int) rowIndex;
		midXs[row] = (float) midX;
		midYs[row] = (float) midY;
		scanned[row] = true;
		return true;
	}

	@Override
	public void scanRow() throws Exception
	{
		if (!recordRow())
			return;
		double value = traceTable.getFloat(rowIndex, valueColumn);
		if (velocity > 0)
			value -= 1000.0 * Math.abs(offset) / velocity;
		// Every trace enters the layer with the same weight, 1.
		layer.addPoint(midX, midY, (float) value, 1f);
	}

	@Override
	public void finish() throws Exception
	{
		// Must run before getGuardLayer or save are used, since the layer is only solved here.
		layer.apply(smoothing);
	}

	/** the solved layer of the scanned values */
	public Guard getGuardLayer()
	{
		return layer;
	}

	/** writes the layer's value at each scanned trace's midpoint to the column gridName (added when missing) */
	public void save() throws Exception
	{
		try
		{
			// Reuses the column when it exists; otherwise a float column is appended.
			int column = traceTable.column_exists(gridName) ? traceTable.column_indexOfColumn(gridName)
					: traceTable.column_append(gridName, DataType.Float);
			// Unscanned rows keep whatever the column held, or the initial value of a newly
			// appended column.
			for (int row = 0; row < scanned.length; row++)
				if (scanned[row])
					traceTable.putFloat(row, column, layer.interpolate(midXs[row], midYs[row]));
			// The section is saved once after all rows; any error is logged and rethrown.
			traceTable.saveCurrentSection();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
