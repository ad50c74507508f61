/*
 * Scatters one symbol per trace of an Ensemble, with x and y taken from two header entries named
 * by table and column. points() looks both entries up in the ensemble's dictionary and rebuilds
 * the coordinates on every call. paint, expandBounds and expandValueRange each call it, so all
 * three see the current headers. The setters raise a changed flag that needsRender returns and
 * clears, and prepare raises it again whenever the ensemble has traces. Exceptions from header
 * access go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The traces of an ensemble as a scatter plot of two header values: x from the axis entry (e.g. the offset), y from
 * the value entry (e.g. a pick-time column), one symbol per trace. Traces without a value (0 or less) are left out.
 */
public class TracePlotLayer implements Paintable
{
	public int symbolSize = 5;
	public Color color = Color.BLACK;
	public Java2D_PointSymbol symbol = Java2D_PointSymbol.Plus;
	/** filled symbols (the filled variant of square and oval symbols) */
	public boolean filled = false;
	/** rotation of the symbols in degrees */
	public double angle = 0;

	protected Ensemble ensemble;
	protected String axisTable;
	protected String axisColumn;
	protected String valueTable;
	protected String valueColumn;
	protected boolean changed = true;

	public void setEnsemble(Ensemble ensemble)
	{
		this.ensemble = ensemble;
		changed = true;
	}

	/** the header entry (table, column) of the x axis */
	public void setAxisColumns(String table, String column)
	{
		axisTable = table;
		axisColumn = column;
		changed = true;
	}

	/** the header entry (table, column) of the plotted value (y) */
	public void setValueColumn(String table, String column)
	{
		valueTable = table;
		valueColumn = column;
		changed = true;
	}

	/** the (x, y) of each trace with a value; null when the ensemble lacks an entry */
	protected double[][] points() throws Exception
	{
		if (ensemble == null)
			return null;
		// A negative index means the dictionary has no such entry; then nothing is drawn or
		// counted into bounds or the value range.
		int x = ensemble.dictionary().getEntryIndex(axisTable, axisColumn);
		int y = ensemble.dictionary().getEntryIndex(valueTable, valueColumn);
		if (x < 0 || y < 0)
			return null;
		// Sized to the trace count, with null slots for traces without a value, so every caller
		// skips nulls.
		double[][] points = new double[ensemble.traceCount()][];
		for (int i = 0; i < ensemble.traceCount(); i++)
		{
			EnsembleTrace trace = ensemble.trace(i);
			double value = trace.header().getDouble(y);
			// Zero, negative values and NaN all fail this test, so such traces get no point.
			if (value > 0.0)
				points[i] = new double[] { trace.header().getDouble(x), value };
		}
		return points;
	}

	/** the symbol drawn: a hollow square or oval becomes filled when filled is set */
	protected Java2D_PointSymbol drawnSymbol()
	{
		// Only the hollow square and the hollow oval have filled variants here; every other symbol
		// ignores filled.
		if (filled && symbol == Java2D_PointSymbol.HollowSquare)
			return Java2D_PointSymbol.FilledSquare;
		if (filled && symbol == Java2D_PointSymbol.HollowOval)
			return Java2D_PointSymbol.FilledOval;
		return symbol;
	}

	@Override
	public boolean needsRender(int layer)
	{
		// Reading the flag clears it, so a second call before anything sets it again returns
		// false.
		boolean result = changed;
		changed = false;
		return result;
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// a new ensemble content (traces added after setEnsemble) is drawn again
		changed = changed || (ensemble != null && ensemble.traceCount() > 0);
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			double[][] points = points();
			if (points == null)
				return;
			// The colour is set on a copy of the graphics, so it does not carry over to whatever
			// draws after this layer.
			Graphics2D g = (Graphics2D) context.graphics.create();
			ViewTransform t = context.transform;
			g.setColor(color);
			Java2D_PointSymbol drawn = drawnSymbol();
			for (double[] p : points)
			{
				if (p == null)
					continue;
				int px = t.toPixelX(p[0]), py = t.toPixelY(p[1]);
				if (angle != 0)
				{
					// Each rotated symbol gets its own copy, turned about its own centre, so
					// rotations do not add up from one symbol to the next.
					Graphics2D r = (Graphics2D) g.create();
					r.rotate(Math.toRadians(angle), px, py);
					drawn.draw(r, px, py, symbolSize);
					r.dispose();
				}
				else
					drawn.draw(g, px, py, symbolSize);
			}
			g.dispose();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		try
		{
			double[][] points = points();
			if (points == null)
				return;
			for (double[] p : points)
				if (p != null)
				{
					xRange.expandRange(p[0]);
					yRange.expandRange(p[1]);
				}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		try
		{
			// Only the y value, the plotted header value, feeds the colour range.
			double[][] points = points();
			if (points != null)
				for (double[] p : points)
					if (p != null)
						range.expandRange(p[1]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
