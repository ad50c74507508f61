/*
 * A scanner callback that hands each visited trace to a SampleGrid and counts it. finish turns an
 * empty scan into an exception, so a grid without data is not used further.
 */
package com.BrasaLin.Data.TraceTable;

import com.BrasaLin.Windows.Java2D.Paintables.SampleGrid;

/**
 * Fills a tomography {@link SampleGrid} from the trace table: each trace (shot and receiver known) is given to the
 * grid at its midpoint, with its shot and receiver ids and the receiver position, so that every sample position
 * collects the traces whose midpoints lie within its radius ({@link SampleGrid#buildGrid}).
 */
public class TomographyScanner extends TraceTableScanner
{
	protected final SampleGrid grid;
	/** traces given to the grid */
	protected long traceCount = 0;

	public TomographyScanner(SampleGrid grid)
	{
		this.grid = grid;
	}

	@Override
	public void scanRow() throws Exception
	{
		// The receiver coordinates are narrowed to float for the grid.
		grid.accumulate(midX, midY, shotIndex, receiverIndex, (float) receiverX, (float) receiverY);
		traceCount++;
	}

	@Override
	public void finish() throws Exception
	{
		if (traceCount == 0)
			throw new Exception("No trace of the trace table has a known shot and receiver");
	}
}
