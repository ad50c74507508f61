/*
 * Draws grid lines at the axis tick values of whatever area the ViewTransform shows, so the grid
 * has no extent of its own. The main pass draws the optional checkerboard tint first and then the
 * lines over it. When labels are on, getPassCount asks for one more pass, in which only the line
 * values are written. The changed flag is cleared by paint and set again by prepare while the grid
 * is hidden, and by every bounds call.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Windows.Java2D.AxisRenderer;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * The grid of a plot: lines at the tick values of both axes over the shown area (vertical lines at
 * the x ticks, horizontal lines at the y ticks). Optionally every other cell is tinted and the lines
 * are labelled with their values. The grid has no extent of its own.
 */
public class GridLayer implements Paintable
{
	public boolean visible = true;
	public boolean drawVertical = true;
	public boolean drawHorizontal = true;
	/** tint every other cell of the grid */
	public boolean showCells = false;
	/** write the values at the lines */
	public boolean showLabels = false;
	/** least distance of two lines in pixels */
	public int spacing = 60;
	public Color color = new Color(215, 215, 215);
	public Color cellColor = new Color(245, 245, 250);
	public Color labelColor = Color.gray;

	protected boolean changed = true;

	/** x tick values of the shown area */
	protected double[] xLines(ViewTransform t)
	{
		// Requests about one tick per spacing pixels: 600 px at a spacing of 60 asks for 10, never
		// fewer than 2, and a spacing under 10 counts as 10.
		return AxisRenderer.ticks(t.getX(), t.getMaxX(), Math.max(2, t.getPixelWidth() / Math.max(10, spacing)));
	}

	/** y tick values of the shown area */
	protected double[] yLines(ViewTransform t)
	{
		return AxisRenderer.ticks(t.getY(), t.getMaxY(), Math.max(2, t.getPixelHeight() / Math.max(10, spacing)));
	}

	@Override
	public boolean needsRender(int layer)
	{
		return changed;
	}

	@Override
	public int getPassCount(int layer)
	{
		return showLabels ? 1 : 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// While the grid is hidden it keeps reporting a change, so the plot is redrawn once the
		// grid shows again.
		changed = changed || !visible;
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// Cleared before the checks, so a hidden grid or an unusable transform also counts as
			// drawn.
			changed = false;
			ViewTransform t = context.transform;
			if (!visible || t == null || !t.canRender()) return;
			Graphics2D g = context.graphics;
			double[] xs = xLines(t), ys = yLines(t);
			int w = t.getPixelWidth(), h = t.getPixelHeight();
			// The extra pass writes labels only, after all layers' main passes, so the text lies
			// on top.
			if (context.pass > 0)
			{
				FontMetrics fm = g.getFontMetrics();
				g.setColor(labelColor);
				if (drawVertical)
					for (double x : xs)
						g.drawString(Tools_Strings.doubleToString(x, t.getWidth()), t.toPixelX(x) + 2, h - 3);
				if (drawHorizontal)
					for (double y : ys)
						g.drawString(Tools_Strings.doubleToString(y, t.getHeight()), 3, t.toPixelY(y) - fm.getDescent());
				return;
			}
			if (showCells && xs.length > 0 && ys.length > 0)
			{
				g.setColor(cellColor);
				// The cell size is taken from the first two ticks; a single tick falls back to the
				// whole shown width or height.
				double dx = xs.length > 1 ? xs[1] - xs[0] : t.getWidth(), dy = ys.length > 1 ? ys[1] - ys[0] : t.getHeight();
				// Starting at -1 also covers the part before the first tick; cells where i + j is
				// even are tinted, so (-1, -1) and (0, 0) are tinted and (0, -1) is not.
				for (int i = -1; i < xs.length; i++)
					for (int j = -1; j < ys.length; j++)
					{
						if (((i + j) & 1) != 0) continue;
						int x0 = t.toPixelX(xs[0] + i * dx), x1 = t.toPixelX(xs[0] + (i + 1) * dx);
						int y0 = t.toPixelY(ys[0] + j * dy), y1 = t.toPixelY(ys[0] + (j + 1) * dy);
						// min and abs give a proper rectangle even when pixel values fall as world
						// values grow, as on a y axis pointing up.
						g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
					}
			}
			g.setColor(color);
			if (drawVertical)
				for (double x : xs)
					g.drawLine(t.toPixelX(x), 0, t.toPixelX(x), h);
			if (drawHorizontal)
				for (double y : ys)
					g.drawLine(0, t.toPixelY(y), w, t.toPixelY(y));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the grid fills whatever area is shown: no extent */
	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		// Adds no extent; every call marks the grid for redraw, so gathering bounds over the
		// layers also forces the grid to be drawn again.
		changed = true;
	}

	/** the grid colours no data */
	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		// Adds no values and, like expandBounds, only marks the grid for redraw.
		changed = true;
	}
}
