/*
 * Records the last key pressed over a plot, together with the pointer position handed in with the
 * key event, and then broadcasts; key releases and mouse events are ignored. draw marks that spot
 * with a small square at the world position, so the mark stays on the same data point when the
 * view changes. reset clears keyCode, which hides the mark.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;

/**
 * Reports the keys pressed while the pointer is over a plot: the key code and the pointer position
 * (pixels and world coordinates) at that moment; the listeners are told ({@code broadcast(this, null)}).
 */
public class KeyEventHandler extends BaseEventHandler
{
	/** the last key pressed (java.awt.event.KeyEvent codes), 0 after a reset */
	public int keyCode = 0;
	/** the pointer position when the key was pressed */
	public int pixelX, pixelY;
	public double worldX, worldY;

	@Override
	public void handleEvent(InputEvent event)
	{
		try
		{
			needsRepaint = false;
			if (event.type != EventType.KeyPressed || event.keyEvent == null) return;
			keyCode = event.keyEvent.getKeyCode();
			pixelX = event.pixelX;
			pixelY = event.pixelY;
			worldX = event.logicalX;
			worldY = event.logicalY;
			needsRepaint = true;
			broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** marks where the last key was pressed (the point a key command acted on) */
	@Override
	public void draw(DrawContext context)
	{
		// keyCode 0 doubles as the no-key state; it is also the value of KeyEvent.VK_UNDEFINED.
		if (keyCode == 0 || context.transform == null) return;
		int x = context.transform.toPixelX(worldX), y = context.transform.toPixelY(worldY);
		context.graphics.setColor(java.awt.Color.darkGray);
		context.graphics.drawRect(x - 3, y - 3, 6, 6);
	}

	@Override
	public void reset()
	{
		keyCode = 0;
	}
}
