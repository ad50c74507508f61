/*
 * Adapts the handler interface for window-level mouse tools. handleEvent drops key events and
 * forwards each mouse event's type and world position to mouseEvent, whose return value becomes
 * needsRepaint. Subclasses implement mouseEvent and still supply draw and reset.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

/**
 * A mouse handler that a window puts on a plot besides the plot's own handlers: it passes each mouse event, with its
 * world position, to {@link #mouseEvent(EventType, double, double, InputEvent)}; key events are not its concern.
 */
public abstract class MouseHandler extends BaseEventHandler {

    @Override
    public void handleEvent(InputEvent event) {
        if (event.mouseEvent == null)
            return;
        needsRepaint = mouseEvent(event.type, event.logicalX, event.logicalY, event);
    }

    /** handles one mouse event at the world position; true when the plot must be drawn again */
    protected abstract boolean mouseEvent(EventType type, double worldX, double worldY, InputEvent event);
}
