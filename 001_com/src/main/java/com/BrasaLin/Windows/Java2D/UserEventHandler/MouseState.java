/*
 * Tracks the pointer over a plot: each move or drag stores the pixel and world position and
 * broadcasts, so listeners can show the value under the pointer. The cross hair is drawn from the
 * stored pixel position across the whole image, and reset hides it until the next move.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Follows the pointer over a plot: every move (and drag) stores the position in world coordinates
 * and tells the listeners ({@code broadcast(this, null)}), e.g. to show the value under the pointer.
 * While the pointer is over the plot a cross hair marks it.
 */
public class MouseState extends BaseEventHandler
{
	/** draw the cross hair */
	public boolean crossHair = true;
	public Color color = new Color(0, 0, 0, 90);

	/** the last pointer position */
	public double worldX, worldY;
	/**
	 * -1 means no position is known yet; draw checks only pixelX because both values are always
	 * set together.
	 */
	protected int pixelX = -1, pixelY = -1;

	@Override
	public void handleEvent(InputEvent event)
	{
		try
		{
			needsRepaint = false;
			if (event.type != EventType.MouseMoved && event.type != EventType.MouseDragged) return;
			pixelX = event.pixelX;
			pixelY = event.pixelY;
			worldX = event.logicalX;
			worldY = event.logicalY;
			// A repaint is requested only when the cross hair is shown; the broadcast happens
			// either way.
			needsRepaint = crossHair;
			broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void draw(DrawContext context)
	{
		if (!crossHair || pixelX < 0 || context.transform == null) return;
		Graphics2D g = context.graphics;
		g.setColor(color);
		g.drawLine(pixelX, 0, pixelX, context.transform.getPixelHeight());
		g.drawLine(0, pixelY, context.transform.getPixelWidth(), pixelY);
	}

	@Override
	public void reset()
	{
		pixelX = pixelY = -1;
	}
}
