/*
 * Tracks a rubber-band drag. A press puts start and end at the pointer, drags move the end, and
 * the release ends the drag and marks it cancelled when the pointer stayed within tolerance
 * pixels. Escape during a drag cancels it and hides the selection. After every handled event,
 * update recomputes the box and bearing before the broadcast, so listeners always read consistent
 * values. draw paints a translucent box, a dashed outline and the start-to-end line, all
 * re-projected from world coordinates.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

/**
 * Draws a line or box with the mouse: pressing a button fixes the start point, dragging moves the
 * end point, releasing finishes. The listeners are told on every change ({@code broadcast(this, null)}):
 * while {@link #dragging} the drag is still going on; after the release {@link #cancelled} tells
 * whether the result is void (the pointer hardly moved, or Escape was pressed during the drag).
 * <p>
 * Start and end are kept in world coordinates, together with the box they span
 * ({@link #minX} .. {@link #maxY}) and the bearing of the line from start to end
 * ({@link #bearingRadians}, counter-clockwise from the x axis).
 */
public class PointerState extends BaseEventHandler
{
	/** draw the line and the box while and after dragging */
	public boolean showSelection = true;
	/** least pointer move in pixels for a drag to count */
	public int tolerance = 3;
	public Color color = new Color(0, 0, 200);

	public boolean dragging = false;
	public boolean cancelled = false;
	/** the mouse button of the drag (1 left, 2 middle, 3 right) */
	public int buttonIndex = 0;
	public double startX, startY, endX, endY;
	public double minX, maxX, minY, maxY;
	public double bearingRadians = 0;

	/**
	 * true from a press until Escape or reset; without it draw shows nothing.
	 */
	protected boolean hasSelection = false;
	protected int pressPixelX, pressPixelY;

	@Override
	public void handleEvent(InputEvent event)
	{
		try
		{
			needsRepaint = false;
			switch (event.type)
			{
				case MousePressed:
					dragging = true;
					cancelled = false;
					hasSelection = true;
					// An event without a MouseEvent counts as the left button.
					buttonIndex = event.mouseEvent == null ? 1 : event.mouseEvent.getButton();
					pressPixelX = event.pixelX;
					pressPixelY = event.pixelY;
					startX = endX = event.logicalX;
					startY = endY = event.logicalY;
					update();
					break;
				case MouseDragged:
					if (!dragging) return;
					endX = event.logicalX;
					endY = event.logicalY;
					update();
					break;
				case MouseReleased:
					if (!dragging) return;
					endX = event.logicalX;
					endY = event.logicalY;
					dragging = false;
					// The test is strict and needs both axes small: with tolerance 3, a move of 2
					// px across and 2 px down cancels, while 3 px on either axis counts as a drag.
					// A cancelled release still stores the end point and broadcasts.
					if (Math.abs(event.pixelX - pressPixelX) < tolerance && Math.abs(event.pixelY - pressPixelY) < tolerance)
						cancelled = true;
					update();
					break;
				case KeyPressed:
					// Escape matters only during a drag; other keys, and Escape at any other time,
					// return before the broadcast.
					if (!dragging || event.keyEvent == null || event.keyEvent.getKeyCode() != KeyEvent.VK_ESCAPE) return;
					dragging = false;
					cancelled = true;
					hasSelection = false;
					update();
					break;
				default:
					// Event types not handled above return here and skip both the repaint flag and
					// the broadcast.
					return;
			}
			needsRepaint = showSelection;
			broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the box and the bearing from start and end */
	protected void update()
	{
		minX = Math.min(startX, endX);
		maxX = Math.max(startX, endX);
		minY = Math.min(startY, endY);
		maxY = Math.max(startY, endY);
		// atan2 takes the world differences: start (0, 0) and end (1, 1) give pi/4, and a press
		// with no movement gives atan2(0, 0) = 0.
		bearingRadians = Math.atan2(endY - startY, endX - startX);
	}

	@Override
	public void draw(DrawContext context)
	{
		if (!showSelection || !hasSelection || cancelled || context.transform == null) return;
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		int x0 = t.toPixelX(startX), y0 = t.toPixelY(startY), x1 = t.toPixelX(endX), y1 = t.toPixelY(endY);
		// The fill reuses the colour at alpha 40 of 255, so the plot stays visible under the box.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 40));
		g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
		g.setColor(color);
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 3f}, 0f));
		g.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
		g.setStroke(new BasicStroke(1.5f));
		g.drawLine(x0, y0, x1, y1);
	}

	@Override
	public void reset()
	{
		dragging = false;
		cancelled = false;
		hasSelection = false;
	}
}
