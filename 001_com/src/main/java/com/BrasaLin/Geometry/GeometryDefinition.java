/*
 * A bin grid that is read from a saved grid file, answers inline/crossline lookups through the
 * inherited conversion, and draws itself as a map layer. Lookups and drawing both use the grid's
 * inline/crossline range. The outline corners are computed half a bin outside that range, and the
 * same corners feed both painting and the map's bounds. A grid whose maximum is below its minimum,
 * as before any load, draws nothing and adds no bounds.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * The bin grid of a 3D volume (origin, bin sizes, azimuth and the inline/crossline range), read from the file the
 * grid was saved to, and drawn on a map as the outline of the survey. Primary = inline, secondary = crossline.
 */
public class GeometryDefinition extends Grid3D_Conversion implements Paintable {

    /** reads the grid from a file written by {@link Grid3D_Conversion#save(String)} */
    public void load(String fileName) {
        read(fileName);
    }

    /** the inline number of the bin at a world position */
    public int getPrimaryIndexAt(double x, double y) {
        // The result is read from fields that setWorldLocation fills, so the two steps must stay
        // in this order. Any other call on the same object changes those fields.
        setWorldLocation(x, y);
        return inlineNumber;
    }

    /** the crossline number of the bin at a world position */
    public int getSecondaryIndexAt(double x, double y) {
        setWorldLocation(x, y);
        return crosslineNumber;
    }

    public int getPrimaryMin() {
        return inlineMin();
    }

    public int getPrimaryMax() {
        return inlineMax();
    }

    public int getSecondaryMin() {
        return crosslineMin();
    }

    public int getSecondaryMax() {
        return crosslineMax();
    }

    /** the four corners of the survey (outer edges of the corner bins), world x and y */
    protected double[][] corners() {
        // Widening by half an increment moves from bin centres to the outer bin edges. For
        // example, inlines 100 to 200 with increment 2 give 99 to 201.
        double a0 = inlineMin() - 0.5 * inlineIncrement, a1 = inlineMax() + 0.5 * inlineIncrement;
        double b0 = crosslineMin() - 0.5 * crosslineIncrement, b1 = crosslineMax() + 0.5 * crosslineIncrement;
        // The corners are listed in order around the rectangle, so the polygon's edges don't
        // cross.
        double[][] il = { { a0, b0 }, { a1, b0 }, { a1, b1 }, { a0, b1 } };
        double[][] out = new double[4][2];
        for (int k = 0; k < 4; k++) {
            // The conversion is given fractional inline/crossline values, here the half-bin edges.
            out[k][0] = getWorldX(il[k][0], il[k][1]);
            out[k][1] = getWorldY(il[k][0], il[k][1]);
        }
        return out;
    }

    @Override
    public boolean needsRender(int layer) {
        return false;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            // Draws only in pass 0, and skips an empty range.
            if (context.pass != 0 || inlineMax() < inlineMin() || crosslineMax() < crosslineMin())
                return;
            ViewTransform t = context.transform;
            Polygon outline = new Polygon();
            for (double[] c : corners())
                outline.addPoint(t.toPixelX(c[0]), t.toPixelY(c[1]));
            Graphics2D g = context.graphics;
            g.setColor(Color.blue);
            g.drawPolygon(outline);
        } catch (Exception e) {
            // Errors are handed to ExceptionMonitor instead of being thrown to the caller of
            // paint.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        // Same empty-range test as paint, so an unloaded grid doesn't widen the map's extent.
        if (inlineMax() < inlineMin() || crosslineMax() < crosslineMin())
            return;
        for (double[] c : corners()) {
            xRange.expandRange(c[0]);
            yRange.expandRange(c[1]);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
    }
}
