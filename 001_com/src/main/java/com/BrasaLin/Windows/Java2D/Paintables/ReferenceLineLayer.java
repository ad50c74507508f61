/*
 * Draws up to two horizontal bands, each a faint fill between two y levels edged by lines across
 * the full pixel width. Whether to render is decided by comparing a text snapshot of the
 * visibility flags and levels with the snapshot taken at the last paint. Both prepare and paint
 * record that snapshot, so a render is requested only after one of those fields changes. Visible
 * bands also widen the plot's y extent, so fitting keeps them in view.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Two reference bands across a plot: each is the strip between two y values (start and end), drawn
 * as two lines with a light fill between them, e.g. the windows a value is expected in.
 */
public class ReferenceLineLayer implements Paintable
{
	public boolean firstVisible = false;
	public double firstStart, firstEnd;
	public Color firstColor = new Color(0, 120, 0);
	public boolean secondVisible = false;
	public double secondStart, secondEnd;
	public Color secondColor = new Color(0, 0, 200);

	/**
	 * Snapshot of state() at the last paint. It starts empty, and state() never returns empty, so
	 * the first needsRender is always true.
	 */
	protected String painted = "";

	protected String state()
	{
		// Colours are not part of the snapshot, so changing only firstColor or secondColor does
		// not by itself ask for a render.
		return firstVisible + " " + firstStart + " " + firstEnd + " " + secondVisible + " " + secondStart + " " + secondEnd;
	}

	@Override
	public boolean needsRender(int layer)
	{
		return !painted.equals(state());
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// With no band visible there is nothing to draw, so the snapshot is taken here and
		// needsRender turns false without a paint.
		if (!firstVisible && !secondVisible) painted = state();
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		// The snapshot is recorded before the pass check, so any pass marks the state as painted;
		// only pass 0 draws.
		painted = state();
		if (context.pass > 0) return;
		if (firstVisible) band(context, firstStart, firstEnd, firstColor);
		if (secondVisible) band(context, secondStart, secondEnd, secondColor);
	}

	protected static void band(DrawContext context, double start, double end, Color color)
	{
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		int y0 = t.toPixelY(start), y1 = t.toPixelY(end), w = t.getPixelWidth();
		// The fill uses the same colour with alpha 30 of 255. Math.min and Math.abs keep the
		// rectangle valid when end maps above start; for example, y0 = 80 and y1 = 40 fill from 40
		// with height 40.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 30));
		g.fillRect(0, Math.min(y0, y1), w, Math.abs(y1 - y0));
		g.setColor(color);
		g.drawLine(0, y0, w, y0);
		g.drawLine(0, y1, w, y1);
	}

	/** the bands belong in the plot: their values widen the y extent */
	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		if (firstVisible)
		{
			yRange.expandRange(firstStart);
			yRange.expandRange(firstEnd);
		}
		if (secondVisible)
		{
			yRange.expandRange(secondStart);
			yRange.expandRange(secondEnd);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		// the bands colour no values
	}
}
