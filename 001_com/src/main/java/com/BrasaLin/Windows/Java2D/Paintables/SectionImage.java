/*
 * Paints a grid of float cells as coloured rectangles: column c is centred on x = c and row r on y
 * = first + r * step, and each cell reaches half a step either side. setValue and setAxis raise
 * the changed flag that needsRender reports, and paint clears it. Colours come from the context's
 * RenderSource, whose range this layer feeds through expandValueRange. expandBounds reports the
 * outer cell edges, so a fit shows whole cells.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

/**
 * A section as coloured cells: one column per station (x = station index), one row per level of the
 * vertical axis (y = first + row * step); each cell is coloured by its value through the plot's
 * colour source. Cells never set stay empty (NaN).
 */
public class SectionImage implements Paintable
{
	protected final float[][] values;
	protected double first = 0, step = 1;
	protected boolean changed = true;

	/**
	 * @param columns the number of stations
	 * @param rows    the number of levels
	 */
	public SectionImage(int columns, int rows)
	{
		// Negative sizes become zero, giving an empty grid that prepare and paint skip.
		values = new float[Math.max(0, columns)][Math.max(0, rows)];
		for (float[] column : values)
			java.util.Arrays.fill(column, Float.NaN);
	}

	public void setValue(int column, int row, float value)
	{
		// Indices outside the grid are ignored and leave the changed flag as it was.
		if (column < 0 || column >= values.length || row < 0 || row >= values[column].length) return;
		values[column][row] = value;
		changed = true;
	}

	/** the vertical axis: the level of the first row and the step between rows */
	public void setAxis(double firstLevel, double levelStep)
	{
		first = firstLevel;
		// A zero step would stack every row on the first level, so it is replaced by 1. A negative
		// step is kept, and rows then run toward smaller y.
		step = levelStep == 0 ? 1 : levelStep;
		changed = true;
	}

	@Override
	public boolean needsRender(int layer)
	{
		return changed;
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// An empty grid has nothing to draw, so the flag is cleared here without a paint.
		if (values.length == 0) changed = false;
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// The flag is cleared before drawing, so an exception part way through does not leave
			// it set.
			changed = false;
			if (context.pass > 0 || values.length == 0) return;
			ViewTransform t = context.transform;
			RenderSource colours = context.renderer;
			Graphics2D g = context.graphics;
			for (int c = 0; c < values.length; c++)
			{
				int x0 = t.toPixelX(c - 0.5), x1 = t.toPixelX(c + 0.5);
				for (int r = 0; r < values[c].length; r++)
				{
					if (Float.isNaN(values[c][r])) continue;
					// Cell edges lie half a step from the row's level; for example, first = 100,
					// step = 10 and r = 2 give y from 115 to 125.
					int y0 = t.toPixelY(first + (r - 0.5) * step), y1 = t.toPixelY(first + (r + 0.5) * step);
					g.setColor(colours.getColor(values[c][r]));
					// Math.min and Math.abs allow either axis direction, and Math.max keeps every
					// cell at least one pixel wide and high.
					g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(1, Math.abs(x1 - x0)), Math.max(1, Math.abs(y1 - y0)));
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		// Only column 0's row count is used; the constructor gives every column the same length.
		if (values.length == 0 || values[0].length == 0) return;
		xRange.expandRange(-0.5);
		xRange.expandRange(values.length - 0.5);
		// For example, 5 rows with first = 0 and step = 2 span y from -1 to 9.
		yRange.expandRange(first - 0.5 * step);
		yRange.expandRange(first + (values[0].length - 0.5) * step);
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		for (float[] column : values)
			for (float v : column)
				if (!Float.isNaN(v)) range.expandRange(v);
	}
}
