/*
 * Turns a press and release of one chosen mouse button into a click. The press position is
 * remembered, and the release counts only if it lies within tolerance pixels of the press on both
 * axes. A counted click stores its pixel and world position, records whether Control was held,
 * asks for a repaint and broadcasts. draw re-projects the stored world position, so the cross
 * follows pans and zooms.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Reports clicks into a plot: a press and release of a mouse button without moving the
 * pointer more than a few pixels. The position of the click is kept in pixels and in world
 * coordinates and the listeners are told ({@code broadcast(this, null)}). The last click is marked
 * with a small cross.
 */
public class ClickEventHandler extends BaseEventHandler
{
	/** largest pointer move in pixels between press and release that still counts as a click */
	public int tolerance = 4;
	public Color color = new Color(200, 0, 0);

	/** the position of the last click */
	public int pixelX, pixelY;
	public double worldX, worldY;
	/** a click has been made since the last reset */
	public boolean clicked = false;
	/** the last click was made without the Control key: its selection is for all windows, not only the plot's */
	public boolean broadcastSelection = true;

	/** the mouse button that clicks (1 left, 2 middle, 3 right) */
	protected final int button;
	/**
	 * pressed and pressX/pressY hold an open press of this button; a release without such a press
	 * is ignored.
	 */
	protected boolean pressed = false;
	protected int pressX, pressY;

	/** clicks of the left button */
	public ClickEventHandler()
	{
		this(1);
	}

	/** clicks of the given mouse button (1 left, 2 middle, 3 right) */
	public ClickEventHandler(int button)
	{
		this.button = button;
	}

	@Override
	public void handleEvent(InputEvent event)
	{
		try
		{
			needsRepaint = false;
			// Events of other buttons are dropped first; events without a MouseEvent pass this
			// test, but only press and release act below.
			if (event.mouseEvent != null && event.mouseEvent.getButton() != button) return;
			if (event.type == EventType.MousePressed)
			{
				pressed = true;
				pressX = event.pixelX;
				pressY = event.pixelY;
			}
			else if (event.type == EventType.MouseReleased && pressed)
			{
				pressed = false;
				// Each axis is tested on its own: a press at (100, 50) and a release at (103, 55)
				// fail because 5 > 4, so no click is reported and the earlier click stays.
				if (Math.abs(event.pixelX - pressX) > tolerance || Math.abs(event.pixelY - pressY) > tolerance) return;
				pixelX = event.pixelX;
				pixelY = event.pixelY;
				worldX = event.logicalX;
				worldY = event.logicalY;
				// An event without a MouseEvent counts as a selection for all windows.
				broadcastSelection = event.mouseEvent == null || !event.mouseEvent.isControlDown();
				clicked = true;
				needsRepaint = true;
				broadcast(this, null);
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
		if (!clicked || context.transform == null) return;
		Graphics2D g = context.graphics;
		int x = context.transform.toPixelX(worldX), y = context.transform.toPixelY(worldY);
		g.setColor(color);
		g.drawLine(x - 4, y, x + 4, y);
		g.drawLine(x, y - 4, x, y + 4);
	}

	@Override
	public void reset()
	{
		clicked = false;
		pressed = false;
	}
}
