/*
 * Defines the contract every plot tool follows: the canvas passes each InputEvent to handleEvent,
 * reads needsRepaint afterwards to decide on a repaint, and calls draw so the tool paints its
 * marks over the plot image. reset drops any half-finished interaction, and results reach other
 * code through the broadcast inherited from GenericObjectListener.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Windows.Java2D.DrawContext;

/**
 * An interactive tool of a plot: the canvas hands it every mouse and key event and lets it draw on
 * top of the plot image. A handler sets {@link #needsRepaint} when the plot must be repainted after an
 * event, and tells its listeners about results with {@code broadcast(this, data)}.
 */
public abstract class BaseEventHandler extends GenericObjectListener
{
	public enum EventType { MousePressed, MouseReleased, MouseClicked, MouseMoved, MouseDragged, MouseWheel, KeyPressed, KeyReleased }

	/** set by the handler when its drawing changed */
	public boolean needsRepaint = false;

	/** reacts to one event */
	public abstract void handleEvent(InputEvent event);

	/** draws the handler's marks over the plot (pixels come from context.transform) */
	public abstract void draw(DrawContext context);

	/** forgets the current interaction */
	public abstract void reset();
}
