/*
 * Fills a trace-table column from the moveout model during a row scan. On the first row the Float
 * column is looked up, or appended when missing. Each row whose offset passes the limit and whose
 * model time is a number gets that time written. finish refuses to save when no row was written at
 * all.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.BrasaLin.Refraction.RefractionModel;

/**
 * Writes the moveout model's first-arrival time of each trace into a trace-table column (made when missing): the
 * time of the model position nearest to the trace's midpoint at the trace's offset
 * ({@link RefractionModel#timeAt}). Traces beyond the largest offset, or without a fitted position, keep their value.
 */
public class TraceExportScanner extends TraceTableScanner
{
	protected final String column;
	protected final float maxOffset;
	protected final RefractionModel model;
	protected int columnIndex = -1;
	/** rows written */
	protected long written = 0;

	public TraceExportScanner(String column, float maxOffset, RefractionModel model)
	{
		this.column = column;
		this.maxOffset = maxOffset;
		this.model = model;
	}

	@Override
	public void scanRow() throws Exception
	{
		// The column is resolved only once, on the first scanned row; every later row reuses the
		// cached index.
		if (columnIndex < 0)
			columnIndex = traceTable.column_exists(column) ? traceTable.column_indexOfColumn(column)
					: traceTable.column_append(column, DataType.Float);
		// The comparison is signed, so a negative offset passes here whatever its size.
		if (offset > maxOffset)
			return;
		double time = model.timeAt(midX, midY, offset);
		if (Double.isNaN(time))
			return;
		// The model time is narrowed from double to float to fit the Float column.
		traceTable.putFloat(rowIndex, columnIndex, (float) time);
		written++;
	}

	@Override
	public void finish() throws Exception
	{
		// The exception is thrown before saveCurrentSection, so a scan that wrote nothing leaves
		// the section unsaved.
		if (written == 0)
			throw new Exception("No trace within offset " + maxOffset + " has a model time");
		traceTable.saveCurrentSection();
	}
}
