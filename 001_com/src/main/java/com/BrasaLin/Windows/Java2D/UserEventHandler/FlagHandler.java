/*
 * Lets the user drag a station flag on a map. attach reads the flag's world position from the
 * first trace's header and switches the handler on; only then do events count. A press within
 * tolerance pixels of the flag starts a drag, every drag step moves the flag to the pointer and
 * broadcasts, and the release sets the final position and broadcasts once more with released set.
 * draw paints a pole and pennant at the flag's world position, orange while dragging.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Moves the flag of an ensemble's station on a map: {@link #attach(Ensemble, String)} puts the flag at the position
 * of the station of the ensemble's first trace (x, y entries of the given header group); pressing near the flag
 * and dragging moves it ({@link #dragging}, listeners told of each move), releasing places it ({@link #released},
 * listeners told once).
 */
public class FlagHandler extends BaseEventHandler {

    /**
     * false until attach succeeds; while false, events are ignored and nothing is drawn.
     */
    public boolean active = false;
    public boolean dragging = false;
    public boolean released = false;
    public double flagX, flagY;
    /** distance in pixels from the flag within which a press takes it */
    public int tolerance = 10;

    /**
     * Puts the flag on the station of the ensemble (header group {@code group}); not active when the ensemble has
     * no traces or no such position.
     */
    public void attach(Ensemble ensemble, String group) {
        // The handler is switched off first, so an ensemble without traces or without both header
        // entries leaves it inactive instead of showing the previous flag.
        active = false;
        dragging = released = false;
        try {
            String x = RefractionSession.STATION_COLUMNS[1], y = RefractionSession.STATION_COLUMNS[2];
            if (ensemble == null || ensemble.traceCount() < 1 || group == null
                    || !ensemble.dictionary().containsEntry(group, x) || !ensemble.dictionary().containsEntry(group, y))
                return;
            // Both coordinates come from trace 0 only; the headers of the other traces are not
            // read.
            flagX = ensemble.trace(0).header().getDouble(ensemble.dictionary().getEntryIndex(group, x));
            flagY = ensemble.trace(0).header().getDouble(ensemble.dictionary().getEntryIndex(group, y));
            active = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleEvent(InputEvent event) {
        try {
            needsRepaint = false;
            if (!active || event.transform == null)
                return;
            if (event.type == EventType.MousePressed) {
                double dx = event.transform.toPixelXDouble(flagX) - event.pixelX;
                double dy = event.transform.toPixelYDouble(flagY) - event.pixelY;
                // The distance is compared in squared pixels: with tolerance 10, a press 6 px
                // across and 8 px down gives 36 + 64 = 100 <= 100 and takes the flag. A press
                // elsewhere clears dragging, so the following drags are ignored.
                dragging = dx * dx + dy * dy <= tolerance * tolerance;
                released = false;
            } else if (event.type == EventType.MouseDragged && dragging) {
                // The flag jumps to the pointer itself rather than moving by the pointer's motion,
                // so any gap between the grab point and the flag is lost on the first drag step.
                flagX = event.logicalX;
                flagY = event.logicalY;
                needsRepaint = true;
                broadcast(this, null);
            } else if (event.type == EventType.MouseReleased && dragging) {
                flagX = event.logicalX;
                flagY = event.logicalY;
                dragging = false;
                released = true;
                needsRepaint = true;
                broadcast(this, null);
                // released is true only while the listeners run, so a listener can tell the final
                // broadcast from the drag updates; afterwards it reads false again.
                released = false;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void draw(DrawContext context) {
        if (!active || context.transform == null)
            return;
        Graphics2D g = context.graphics;
        int x = context.transform.toPixelX(flagX), y = context.transform.toPixelY(flagY);
        g.setColor(dragging ? Color.orange : Color.red);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(x, y, x, y - 16);
        g.fillPolygon(new int[] { x, x + 10, x }, new int[] { y - 16, y - 12, y - 8 }, 3);
    }

    @Override
    public void reset() {
        // The flag position and active stay as they are; only a drag in progress is dropped.
        dragging = released = false;
    }
}
