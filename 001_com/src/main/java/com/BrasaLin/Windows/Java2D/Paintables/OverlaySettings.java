/*
 * Draws a rectangle between two world corners and remembers the corners and visibility it last
 * painted, so needsRender asks for a redraw only after one of them changes. prepare sorts the
 * corners into min and max before painting. paint uses pass 0 for the translucent fill and the
 * outline, and a later pass for the corner texts. Only the pixel position of the box depends on
 * the view transform.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A box marked over a plot (a selected range, a reference area): the rectangle between the corners
 * (minX, minY) and (maxX, maxY) in world coordinates, outlined and lightly filled, optionally with
 * the corner values written beside it. It does not widen the plot's extent.
 */
public class OverlaySettings implements Paintable
{
	public boolean visible = true;
	public Color color = Color.blue;
	public boolean showLabels = true;
	/** fill the box lightly */
	public boolean filled = true;
	/** distance in pixels of the corner labels from the corners */
	public int labelOffset = 3;
	public double minX, minY, maxX, maxY;

	/**
	 * paintedMinX starts as NaN, which is unequal to every value, so needsRender is true before
	 * the first paint even when all corners are zero.
	 */
	protected double paintedMinX = Double.NaN, paintedMinY, paintedMaxX, paintedMaxY;
	protected boolean paintedVisible;

	@Override
	public boolean needsRender(int layer)
	{
		// Exact double comparison: any change to a corner, however small, triggers a repaint.
		return visible != paintedVisible || minX != paintedMinX || minY != paintedMinY || maxX != paintedMaxX || maxY != paintedMaxY;
	}

	@Override
	public int getPassCount(int layer)
	{
		return showLabels ? 1 : 0;
	}

	/** orders the corners (callers may give them as start and end of a drag) */
	@Override
	public void prepare(DrawContext context)
	{
		double x0 = Math.min(minX, maxX), x1 = Math.max(minX, maxX), y0 = Math.min(minY, maxY), y1 = Math.max(minY, maxY);
		minX = x0;
		maxX = x1;
		minY = y0;
		maxY = y1;
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// The state is recorded before the visibility test, so a hidden box also counts as
			// painted and needsRender turns false until something changes again.
			paintedVisible = visible;
			paintedMinX = minX;
			paintedMinY = minY;
			paintedMaxX = maxX;
			paintedMaxY = maxY;
			if (!visible) return;
			ViewTransform t = context.transform;
			Graphics2D g = context.graphics;
			// Taking min and max here keeps the box right even if the fields were not ordered by
			// prepare.
			int x0 = t.toPixelX(Math.min(minX, maxX)), x1 = t.toPixelX(Math.max(minX, maxX));
			int y0 = t.toPixelY(Math.min(minY, maxY)), y1 = t.toPixelY(Math.max(minY, maxY));
			// toPixelY may reverse the axis, so y0 can lie below y1; the smaller corner and the
			// absolute differences give drawRect a non-negative size either way.
			int left = Math.min(x0, x1), top = Math.min(y0, y1), w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
			if (context.pass == 0)
			{
				if (filled)
				{
					// Alpha 35 of 255 lets the data show through the fill.
					g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 35));
					g.fillRect(left, top, w, h);
				}
				g.setColor(color);
				g.setStroke(new BasicStroke(1.5f));
				g.drawRect(left, top, w, h);
			}
			else if (showLabels)
			{
				g.setColor(color);
				// The formatter gets the visible width or height of the view along with each
				// value.
				String low = Tools_Strings.doubleToString(Math.min(minX, maxX), t.getWidth()) + ", "
					+ Tools_Strings.doubleToString(Math.min(minY, maxY), t.getHeight());
				String high = Tools_Strings.doubleToString(Math.max(minX, maxX), t.getWidth()) + ", "
					+ Tools_Strings.doubleToString(Math.max(minY, maxY), t.getHeight());
				// Each label starts labelOffset pixels right of its corner and that far above it.
				g.drawString(low, x0 + labelOffset, y0 - labelOffset);
				g.drawString(high, x1 + labelOffset, y1 - labelOffset);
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
		// a marked box lies over the data: the extent is left to the data layers
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		// the box colours no values
	}
}
