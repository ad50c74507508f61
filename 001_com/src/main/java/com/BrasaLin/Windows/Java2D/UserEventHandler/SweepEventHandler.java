/*
 * Measures the velocity of a travel-time branch swept with the left mouse button on an offset-time
 * plot. A press sets both ends of the line, each drag moves the end and broadcasts as a live
 * sweep, and the release ends the sweep, marking it completed only when isValid holds. Velocity
 * and validity use absolute offsets and times with any reduction undone by trueTime. apply hands
 * the ends and the reduction settings to a GliModel, and draw shows the line in the handler's
 * colour when valid and red otherwise.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Windows.Java2D.DrawContext;

/**
 * Sweeps a travel-time branch on a time-offset display (horizontal: offset, vertical: time in ms): the line from
 * where the left button was pressed to where it is dragged. While dragging ({@link #inProgress}) the listeners hear
 * of each move and read the branch velocity ({@link #getValue()}) or, when the line does not rise with offset, the
 * reason ({@link #getMessage()}); on release the sweep is {@link #completed}. {@link #apply(GliModel, boolean)} puts
 * the branch into a model. With {@link #shiftEnabled} the display is reduced by {@link #shiftVelocity} and the
 * times are restored before the velocity is computed.
 */
public class SweepEventHandler extends BaseEventHandler {

    public boolean inProgress = false;
    public boolean completed = false;
    public boolean shiftEnabled = false;
    public double shiftVelocity = 2000.0;
    public Color color = new Color(0, 120, 0);

    protected double startOffset, startTime, endOffset, endTime;
    /**
     * true from a press until the release or reset; drags and releases without a press before them
     * are ignored.
     */
    protected boolean started = false;

    @Override
    public void handleEvent(InputEvent event) {
        try {
            needsRepaint = false;
            // Only button 1 and events reporting MouseEvent.NOBUTTON (0) get through; the middle
            // and right buttons end here.
            if (event.mouseEvent != null && event.mouseEvent.getButton() > 1)
                return;
            switch (event.type) {
            case MousePressed:
                startOffset = endOffset = event.logicalX;
                startTime = endTime = event.logicalY;
                started = true;
                inProgress = false;
                completed = false;
                break;
            case MouseDragged:
                if (!started)
                    return;
                endOffset = event.logicalX;
                endTime = event.logicalY;
                inProgress = true;
                needsRepaint = true;
                broadcast(this, null);
                break;
            case MouseReleased:
                if (!started)
                    return;
                endOffset = event.logicalX;
                endTime = event.logicalY;
                started = false;
                inProgress = false;
                completed = isValid();
                needsRepaint = true;
                broadcast(this, null);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** time (ms) of a display point with the reduction removed */
    protected double trueTime(double offset, double time) {
        // Adds the reduction back in ms: with shiftVelocity 2000 and offset -500, a display time
        // of 100 becomes 100 + 1000 * 500 / 2000 = 350. A velocity of 0 or less leaves the time
        // unchanged.
        return shiftEnabled && shiftVelocity > 0.0 ? time + 1000.0 * Math.abs(offset) / shiftVelocity : time;
    }

    /** true when the swept line has length and its true time grows with the absolute offset */
    public boolean isValid() {
        double dx = Math.abs(endOffset) - Math.abs(startOffset);
        double dt = trueTime(endOffset, endTime) - trueTime(startOffset, startTime);
        // dt / dx > 0 needs both differences to have the same sign, so a line swept towards
        // smaller offsets with falling time is valid too and gives the same velocity as the
        // reverse sweep.
        return dx != 0.0 && dt / dx > 0.0;
    }

    /** the velocity of the swept branch (offset units per second); 0 when it is not valid */
    public double getValue() {
        if (!isValid())
            return 0.0;
        double dx = Math.abs(endOffset) - Math.abs(startOffset);
        double dt = trueTime(endOffset, endTime) - trueTime(startOffset, startTime);
        // Example without reduction: start (100, 50 ms) and end (600, 300 ms) give dx 500 and dt
        // 250, so the velocity is 1000 * 500 / 250 = 2000 offset units per second.
        return 1000.0 * dx / dt;
    }

    /** why the swept line gives no branch ("" when it does) */
    public String getMessage() {
        // Offsets are compared by magnitude, so a sweep from -100 to 100 counts as having no
        // length.
        if (Math.abs(endOffset) == Math.abs(startOffset))
            return "Sweep along the offsets";
        return isValid() ? "" : "The branch must be later at larger offsets";
    }

    /**
     * Puts the swept branch into the model: with {@code preview} the model holds only this branch (the display of
     * the sweep in progress), else the branch is added to the model's branches.
     */
    public void apply(GliModel model, boolean preview) {
        if (model == null)
            return;
        if (preview)
            model.getBranches().clear();
        if (!isValid() || !(started || inProgress || completed))
            return;
        // The reduction settings are copied before the branch is added, and the branch is stored
        // with the display times, not the true times.
        model.shiftEnabled = shiftEnabled;
        model.shiftVelocity = shiftVelocity;
        model.addBranch(startOffset, startTime, endOffset, endTime);
    }

    @Override
    public void draw(DrawContext context) {
        // The line shows from the press onwards and, after the release, only if the sweep was
        // valid.
        if (!(started || completed) || context.transform == null || context.graphics == null)
            return;
        Graphics2D g = context.graphics;
        g.setColor(isValid() ? color : Color.RED);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(context.transform.toPixelX(startOffset), context.transform.toPixelY(startTime),
                context.transform.toPixelX(endOffset), context.transform.toPixelY(endTime));
    }

    @Override
    public void reset() {
        started = false;
        inProgress = false;
        completed = false;
    }
}
