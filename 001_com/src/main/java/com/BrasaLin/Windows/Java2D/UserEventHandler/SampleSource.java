/*
 * Records a freehand outline drawn with the left mouse button as a growing list of world points. A
 * press clears the old outline and takes the first point. Drags add a point only after the pointer
 * has moved at least minimumStep pixels since the last sample. The release adds the end point,
 * sets loaded and broadcasts. Callers read the result through getPointCount, getX and getY. draw
 * re-projects the points and shows an open line while drawing; once finished it shows a polygon
 * when closePolygon is set.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Arrays;

/**
 * Samples an outline drawn with the mouse: pressing the left button starts a new outline, dragging
 * adds a point whenever the pointer has moved a few pixels, releasing ends it. The points are kept
 * in world coordinates. While drawing, {@link #busy} is true; when the outline is finished it is
 * {@link #loaded} and the listeners are told ({@code broadcast(this, null)}).
 */
public class SampleSource extends BaseEventHandler
{
	/** repaint the plot while the outline is drawn */
	public boolean autoRedraw = false;
	/** an outline is being drawn */
	public boolean busy = false;
	/** a finished outline is held */
	public boolean loaded = false;
	/** a finished outline is a closed polygon (its last point joins the first); otherwise an open line */
	public boolean closePolygon = true;
	/** least pointer move in pixels between two samples */
	public int minimumStep = 4;
	public Color color = new Color(200, 0, 0);

	/**
	 * Parallel arrays: only the first count entries are valid, and addPoint grows both together.
	 */
	protected double[] xs = new double[64];
	protected double[] ys = new double[64];
	protected int count = 0;
	protected int lastPixelX, lastPixelY;

	public int getPointCount()
	{
		return count;
	}

	/**
	 * index must be below getPointCount; entries beyond it are left over from earlier outlines or
	 * are zero.
	 */
	public double getX(int index)
	{
		return xs[index];
	}

	public double getY(int index)
	{
		return ys[index];
	}

	protected void addPoint(double x, double y)
	{
		if (count == xs.length)
		{
			// Capacity doubles when full (64, then 128, then 256), so adding n points costs
			// amortised constant time per point.
			xs = Arrays.copyOf(xs, 2 * count);
			ys = Arrays.copyOf(ys, 2 * count);
		}
		xs[count] = x;
		ys[count] = y;
		count++;
	}

	@Override
	public void handleEvent(InputEvent event)
	{
		try
		{
			needsRepaint = false;
			switch (event.type)
			{
				case MousePressed:
					// Presses of other buttons leave the current outline untouched; an event
					// without a MouseEvent is treated as a left press.
					if (event.mouseEvent != null && event.mouseEvent.getButton() != MouseEvent.BUTTON1) return;
					count = 0;
					busy = true;
					loaded = false;
					addPoint(event.logicalX, event.logicalY);
					lastPixelX = event.pixelX;
					lastPixelY = event.pixelY;
					needsRepaint = autoRedraw;
					break;
				case MouseDragged:
					if (!busy) return;
					// The step is the sum of the moves on both axes: 2 across and 1 down (3) is
					// skipped, while 3 across and 1 down (4) is sampled. A skipped event leaves
					// lastPixel unchanged, so small moves add up.
					if (Math.abs(event.pixelX - lastPixelX) + Math.abs(event.pixelY - lastPixelY) < minimumStep) return;
					addPoint(event.logicalX, event.logicalY);
					lastPixelX = event.pixelX;
					lastPixelY = event.pixelY;
					needsRepaint = autoRedraw;
					break;
				case MouseReleased:
					if (!busy) return;
					// The release point is added only when it differs from the last sample, so a
					// release on the same pixel does not duplicate it.
					if (event.pixelX != lastPixelX || event.pixelY != lastPixelY) addPoint(event.logicalX, event.logicalY);
					busy = false;
					loaded = count > 0;
					needsRepaint = true;
					broadcast(this, null);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void draw(DrawContext context)
	{
		try
		{
			// With fewer than two points nothing is drawn, so a press without a drag leaves no
			// mark.
			if (count < 2 || (!busy && !loaded)) return;
			ViewTransform t = context.transform;
			Graphics2D g = context.graphics;
			int[] px = new int[count], py = new int[count];
			for (int i = 0; i < count; i++)
			{
				px[i] = t.toPixelX(xs[i]);
				py[i] = t.toPixelY(ys[i]);
			}
			g.setColor(color);
			g.setStroke(new BasicStroke(1.5f));
			if (busy || !closePolygon) g.drawPolyline(px, py, count);
			else g.drawPolygon(px, py, count);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void reset()
	{
		count = 0;
		busy = false;
		loaded = false;
		needsRepaint = false;
	}
}
