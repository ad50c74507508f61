/*
 * Wraps one AWT mouse or key event for the plot tools and converts its pixel position into world
 * coordinates once, at construction, through the plot's ViewTransform. fromMouse takes the
 * position from the MouseEvent. fromKey is handed the last known pointer position, because a key
 * event carries none.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A mouse or key event of a plot, with the pointer position in pixels and in world coordinates.
 * Key events carry the last pointer position.
 */
public class InputEvent
{
	public BaseEventHandler.EventType type;
	public int pixelX, pixelY;
	public double logicalX, logicalY;
	public ViewTransform transform;
	public MouseEvent mouseEvent;
	public KeyEvent keyEvent;

	public InputEvent(BaseEventHandler.EventType type, int pixelX, int pixelY, ViewTransform transform)
	{
		this.type = type;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.transform = transform;
		// Without a transform, logicalX and logicalY stay 0, so handlers that need world positions
		// check the transform first.
		if (transform != null)
		{
			this.logicalX = transform.toLogicalX(pixelX);
			this.logicalY = transform.toLogicalY(pixelY);
		}
	}

	public static InputEvent fromMouse(BaseEventHandler.EventType type, MouseEvent e, ViewTransform transform)
	{
		InputEvent ie = new InputEvent(type, e.getX(), e.getY(), transform);
		ie.mouseEvent = e;
		return ie;
	}

	public static InputEvent fromKey(KeyEvent e, int pixelX, int pixelY, ViewTransform transform)
	{
		// Any key event that is not KEY_RELEASED, KEY_TYPED included, is reported as KeyPressed.
		InputEvent ie = new InputEvent(e.getID() == KeyEvent.KEY_RELEASED ? BaseEventHandler.EventType.KeyReleased
			: BaseEventHandler.EventType.KeyPressed, pixelX, pixelY, transform);
		ie.keyEvent = e;
		return ie;
	}
}
