/*
 * Marks the CMP position of every gather held by a SparseCmpGatherManager with a small square and
 * circles the gather at the manager's currentIndex. needsRender compares that index and the gather
 * count with the values stored at the last complete paint, so stepping to another gather or a
 * change in count asks for a render. Every position also widens the map bounds, so a fit shows all
 * gathers.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The CMP locations of the sparse CMP gathers on a map: a small dot for every gather and a ring
 * around the current one (the gather the manager steps through).
 */
public class SparseCmpPaintable implements Paintable
{
	public Color color = new Color(120, 120, 120);
	public Color currentColor = new Color(220, 0, 0);
	public int size = 3;

	protected final SparseCmpGatherManager gathers;
	/**
	 * Both start at -1, so a manager whose count or index differs from -1 asks for a first render.
	 */
	protected int paintedIndex = -1, paintedCount = -1;

	public SparseCmpPaintable(SparseCmpGatherManager gathers)
	{
		this.gathers = gathers;
	}

	@Override
	public boolean needsRender(int layer)
	{
		return gathers != null && (gathers.currentIndex != paintedIndex || gathers.size() != paintedCount);
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		if (gathers == null) paintedIndex = paintedCount = -1;
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// Only pass 0 draws. An invalid manager returns before the stored index and count are
			// updated, so any difference keeps needsRender true.
			if (gathers == null || !gathers.valid() || context.pass > 0) return;
			ViewTransform t = context.transform;
			Graphics2D g = context.graphics;
			int n = gathers.size();
			g.setColor(color);
			for (int i = 0; i < n; i++)
				g.fillRect(t.toPixelX(gathers.getCmpX(i)) - size / 2, t.toPixelY(gathers.getCmpY(i)) - size / 2, size, size);
			int current = gathers.currentIndex;
			if (current >= 0 && current < n)
			{
				// The ring radius is four pixels beyond size; for example, size 3 gives r = 7, a
				// circle 14 pixels across.
				int r = size + 4;
				g.setColor(currentColor);
				g.drawOval(t.toPixelX(gathers.getCmpX(current)) - r, t.toPixelY(gathers.getCmpY(current)) - r, 2 * r, 2 * r);
			}
			// These are stored only after all drawing succeeds, so an exception leaves the layer
			// asking to render again.
			paintedIndex = current;
			paintedCount = n;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		if (gathers == null || !gathers.valid()) return;
		for (int i = 0; i < gathers.size(); i++)
		{
			xRange.expandRange(gathers.getCmpX(i));
			yRange.expandRange(gathers.getCmpY(i));
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		// the locations carry no values: the colour range is left to the other layers
	}
}
