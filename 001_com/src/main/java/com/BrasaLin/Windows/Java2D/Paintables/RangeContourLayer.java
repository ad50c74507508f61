/*
 * Samples an uphole model once on a fixed grid, keeping two maps per node, and draws contour
 * segments cell by cell. setModel drops the samples, and prepare, paint, levels and
 * expandValueRange each sample on demand. The model is thus evaluated resolution² times only after
 * it changes. The absolute value of the plot layer number, modulo 2, chooses which stored map is
 * drawn and measured. The rectangle, not the data, sets the plot extent.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Contours of an uphole model's station values over a rectangle: the model is sampled on a grid of
 * resolution × resolution nodes and lines are drawn at {@link #levelCount} evenly spaced levels (marching squares).
 * In an even plot layer the smooth distance-weighted map is contoured, in an odd one the nearest-station map.
 */
public class RangeContourLayer implements Paintable {

    public boolean visible = true;
    public Color color = Color.darkGray;
    public int levelCount = 10;

    protected final String name;
    protected final double minX, minY, maxX, maxY;
    protected final int resolution;
    protected UpholeModel model;
    /** sampled values of the smooth [0] and of the nearest-station [1] map; null until sampled */
    protected double[][][] samples;

    public RangeContourLayer(String name, double minX, double minY, double maxX, double maxY, int resolution) {
        this.name = name;
        // The corners are sorted, so swapped min and max arguments give the same grid.
        this.minX = Math.min(minX, maxX);
        this.maxX = Math.max(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        // At least two nodes per side, so the divisions by resolution - 1 never divide by zero.
        this.resolution = Math.max(2, resolution);
    }

    public String getName() {
        return name;
    }

    public void setModel(UpholeModel model) {
        this.model = model;
        samples = null;
    }

    /** samples the model on the grid (both maps) */
    protected void sample() {
        samples = new double[2][resolution][resolution];
        if (model == null)
            return;
        for (int i = 0; i < resolution; i++) {
            for (int j = 0; j < resolution; j++) {
                // evaluate gets the node position, 0.0, true and half a cell; its two estimates
                // are read right after each call.
                model.evaluate(nodeX(i), nodeY(j), 0.0, true, 0.5 * cellSize());
                samples[0][i][j] = model.gridEstimate;
                samples[1][i][j] = model.stationEstimate;
            }
        }
    }

    protected double cellSize() {
        // The larger span divided by the number of cells: a 100 by 50 rectangle at resolution 11
        // gives 10.
        return Math.max(maxX - minX, maxY - minY) / (resolution - 1);
    }

    protected double nodeX(int i) {
        // Node 0 is minX and node resolution - 1 is maxX: resolution 11 over 0..100 puts node 3 at
        // 30.
        return minX + (maxX - minX) * i / (resolution - 1);
    }

    protected double nodeY(int j) {
        return minY + (maxY - minY) * j / (resolution - 1);
    }

    /** the contour levels of a map: levelCount values evenly inside its range */
    public double[] levels(int map) {
        if (samples == null)
            sample();
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double[] column : samples[map])
            for (double v : column) {
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        // A flat map (hi equal to lo), or one with no comparable values, gives no levels.
        if (!(hi > lo))
            return new double[0];
        double[] levels = new double[levelCount];
        // Levels sit at the centres of levelCount equal bands, never at the extreme values: lo 0,
        // hi 10 and 10 levels give 0.5, 1.5, ... 9.5.
        for (int k = 0; k < levelCount; k++)
            levels[k] = lo + (hi - lo) * (k + 0.5) / levelCount;
        return levels;
    }

    @Override
    public boolean needsRender(int layer) {
        return visible;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
        if (samples == null)
            sample();
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            if (!visible || context.pass != 0 || model == null)
                return;
            if (samples == null)
                sample();
            // Even layers use the smooth map and odd ones the nearest-station map; abs keeps
            // negative layers in range.
            int map = Math.abs(layer) % 2;
            double[][] v = samples[map];
            Graphics2D g = context.graphics;
            ViewTransform t = context.transform;
            g.setColor(color);
            for (double level : levels(map)) {
                for (int i = 0; i + 1 < resolution; i++) {
                    for (int j = 0; j + 1 < resolution; j++) {
                        // corners counter-clockwise: (i,j) (i+1,j) (i+1,j+1) (i,j+1)
                        double[] cx = { nodeX(i), nodeX(i + 1), nodeX(i + 1), nodeX(i) };
                        double[] cy = { nodeY(j), nodeY(j), nodeY(j + 1), nodeY(j + 1) };
                        double[] cv = { v[i][j], v[i + 1][j], v[i + 1][j + 1], v[i][j + 1] };
                        double[] crossings = new double[8];
                        int n = 0;
                        for (int e = 0; e < 4; e++) {
                            int f = (e + 1) % 4;
                            // An edge is crossed when its two corners lie on opposite sides of the
                            // level; the < test treats a corner equal to the level as above it.
                            if ((cv[e] < level) != (cv[f] < level)) {
                                // Linear interpolation along the edge: values 2 and 6 with level 3
                                // give r 0.25, a quarter of the way from the first corner.
                                double r = (level - cv[e]) / (cv[f] - cv[e]);
                                crossings[n++] = cx[e] + r * (cx[f] - cx[e]);
                                crossings[n++] = cy[e] + r * (cy[f] - cy[e]);
                            }
                        }
                        // A cell has an even number of crossings (0, 2 or 4). Two are joined by
                        // one segment; four, at a saddle, are joined in edge order as two
                        // segments.
                        for (int k = 0; k + 3 < n; k += 4)
                            g.drawLine(t.toPixelX(crossings[k]), t.toPixelY(crossings[k + 1]), t.toPixelX(crossings[k + 2]),
                                    t.toPixelY(crossings[k + 3]));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        // The whole sampled rectangle counts, even where no contour passes.
        xRange.expandRange(minX);
        xRange.expandRange(maxX);
        yRange.expandRange(minY);
        yRange.expandRange(maxY);
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        if (samples == null)
            sample();
        // Uses the same map choice as paint, so the value range matches the contours drawn for the
        // layer.
        for (double[] column : samples[Math.abs(layer) % 2])
            for (double v : column)
                range.expandRange(v);
    }
}
