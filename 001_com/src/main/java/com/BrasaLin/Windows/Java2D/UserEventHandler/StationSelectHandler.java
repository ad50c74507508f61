/*
 * Selects stations of a point layer by pointer position. On a click, or on a move when autoUpdate
 * is set, the layer reports the station under the pointer by a pixel hit test. A shift-click while
 * a station is selected picks a second station; any other hit replaces the selection and clears
 * the second. Each change stores the pointer pixel for a square mark and broadcasts.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PointPaintable;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Selects stations of a station layer ({@link #paintable}) on a map: a click selects the station under the pointer
 * ({@link #selectedIndex}, its row); a click with shift held selects a second station as well
 * ({@link #secondaryIndex}, else -1), e.g. the other shot of a pair. With {@link #autoUpdate} the station under the
 * pointer is selected while the pointer moves. Every selection is told to the listeners.
 */
public class StationSelectHandler extends BaseEventHandler {

    public PointPaintable paintable;
    public boolean autoUpdate = false;
    public int selectedIndex = -1;
    public int secondaryIndex = -1;

    protected final PlotCanvas canvas;
    protected int markX = -1, markY = -1;

    public StationSelectHandler(PlotCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void handleEvent(InputEvent event) {
        try {
            needsRepaint = false;
            if (paintable == null || event.mouseEvent == null)
                return;
            boolean click = event.type == EventType.MouseClicked;
            boolean hover = autoUpdate && event.type == EventType.MouseMoved;
            if (!click && !hover)
                return;
            int index = paintable.indexAt(event.pixelX, event.pixelY);
            // A miss does nothing: the current selection and mark stay.
            if (index < 0)
                return;
            if (click && event.mouseEvent.isShiftDown() && selectedIndex >= 0) {
                // Shift-clicking the selected station again changes nothing and is not broadcast.
                if (index == selectedIndex)
                    return;
                secondaryIndex = index;
            } else {
                // A hover over the station already selected returns early, so moving within one
                // station broadcasts once rather than on every pixel. A hover never sets a second
                // station; it clears it.
                if (hover && index == selectedIndex)
                    return;
                selectedIndex = index;
                secondaryIndex = -1;
            }
            // The mark is kept in pixels and drawn there without the transform, so after a pan or
            // zoom it stays at the click spot, not on the station.
            markX = event.pixelX;
            markY = event.pixelY;
            needsRepaint = true;
            broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void draw(DrawContext context) {
        if (markX < 0)
            return;
        Graphics2D g = context.graphics;
        g.setColor(Color.orange);
        g.drawRect(markX - 6, markY - 6, 12, 12);
    }

    @Override
    public void reset() {
        selectedIndex = secondaryIndex = -1;
        markX = markY = -1;
    }
}
