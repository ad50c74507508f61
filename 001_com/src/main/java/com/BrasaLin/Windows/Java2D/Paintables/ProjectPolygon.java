/*
 * Holds an editable copy of a project polygon's corners, draws it as a closed 2-pixel outline and
 * writes it back on apply. The constructor copies the target's corners only when the target
 * reports itself valid. Edits to x and y therefore leave the target unchanged until apply, which
 * trims both arrays to their common length. Without a target, apply does nothing.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * The project polygon while it is edited on a map: its corner points {@link #x}, {@link #y} (drawn as a closed
 * outline) and the project polygon they came from, which {@link #apply()} sets to them.
 */
public class ProjectPolygon implements Paintable {

    public double[] x = new double[0];
    public double[] y = new double[0];
    public Color color = new Color(0, 120, 0);

    protected final PolygonPaintable target;

    public ProjectPolygon(PolygonPaintable target) {
        this.target = target;
        if (target != null && target.isValid()) {
            // clone gives the editor arrays of its own.
            x = target.xCoords.clone();
            y = target.yCoords.clone();
        }
    }

    /** a polygon: at least three corners */
    public boolean hasPoints() {
        // Counts the shorter array: x of length 5 and y of length 3 still make a triangle.
        return x != null && y != null && Math.min(x.length, y.length) >= 3;
    }

    /** sets the project polygon to the edited corners (clears it when there are fewer than three) */
    public void apply() {
        if (target == null)
            return;
        if (!hasPoints()) {
            target.clear();
            return;
        }
        // Mismatched lengths are cut to the shorter one: lengths 5 and 4 store four corners.
        int n = Math.min(x.length, y.length);
        target.xCoords = java.util.Arrays.copyOf(x, n);
        target.yCoords = java.util.Arrays.copyOf(y, n);
    }

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        return 1;
    }

    @Override
    public void prepare(DrawContext context) {
        // the corners are drawn as they are: nothing to work out before painting
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            if (!hasPoints() || context.pass > 0)
                return;
            Path2D.Double outline = new Path2D.Double();
            outline.moveTo(context.transform.toPixelXDouble(x[0]), context.transform.toPixelYDouble(y[0]));
            for (int i = 1; i < Math.min(x.length, y.length); i++)
                outline.lineTo(context.transform.toPixelXDouble(x[i]), context.transform.toPixelYDouble(y[i]));
            // closePath joins the last corner back to the first, so the outline is closed without
            // repeating a corner.
            outline.closePath();
            Graphics2D g = context.graphics;
            g.setColor(color);
            g.setStroke(new BasicStroke(2f));
            g.draw(outline);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        // With fewer than three corners the outline neither draws nor widens the extent.
        if (!hasPoints())
            return;
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            xRange.expandRange(x[i]);
            yRange.expandRange(y[i]);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        // an outline carries no values: the colour range is left to the other layers
    }
}
