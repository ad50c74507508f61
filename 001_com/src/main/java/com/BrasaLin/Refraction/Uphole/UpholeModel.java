/*
 * Holds the upholes of a project, inverts them into layered models and answers questions about
 * them by position: evaluate blends station values for a map point, while moveSelection and
 * applyDrag pick stations by world or pixel position. The stations list is the shared state.
 * buildSteps fills each station's layers and creates the Section fill, and load replaces the list
 * and drops that fill. Painting a map layer stores the transform that applyDrag needs. The section
 * plots stations by list index, so the list order is the order of the columns.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The upholes of a project and their layered models, and the map of the stations' values between them.
 * <p>
 * As a layer of a plot the model draws, in a map (layers below {@link #SECTION_LAYER}), the stations at their
 * positions (the selected one in red, those left out in grey) with their values, and in a section (layers from
 * {@link #SECTION_LAYER} on; x: station number, y: depth) the layer boundaries of each station. {@link #grid} is
 * the section's colour fill: each station's layer velocities down to the deepest boundary.
 * <p>
 * File format of {@link #save}/{@link #load} (tab separated, one line each): {@code UPHOLE} name x y elevation
 * enabled, followed by its picks {@code PICK} depth(m) time(ms).
 */
public class UpholeModel implements Paintable {

    /** plot layers from this number on draw the section, those below it the map */
    public static final int SECTION_LAYER = 4000;

    /**
     * Order matters: the section places station i at x = i, and selected and the pixel picks are
     * indices into this list.
     */
    public final ArrayList<UpholeStation> stations = new ArrayList<UpholeStation>();
    /** the section's colour fill; null until the model was built ({@link #buildSteps}) */
    public Paintable grid;
    /** results of the last {@link #evaluate}: value of the nearest station, and the distance-weighted value */
    public double stationEstimate, gridEstimate;
    /** the station the sections mark (index in {@link #stations}, -1: none) */
    public int selected = -1;

    /**
     * The transform of the last map paint; applyDrag needs it to turn station positions into
     * pixels.
     */
    protected ViewTransform mapTransform;
    /**
     * Greatest pick depth over all stations, enabled or not, as of the last buildSteps; it sets
     * the section's depth range and the bottom of each last layer.
     */
    protected double deepest = 0.0;

    /** forgets the inverted models and the section */
    public void reset() {
        // The stations themselves, their picks and the selection are kept; only derived results
        // go.
        for (UpholeStation s : stations)
            s.clearModel();
        grid = null;
        deepest = 0.0;
    }

    /**
     * Inverts the picks of every station into layers (see {@link UpholeStation#invert}) and builds the section.
     *
     * @param maxLayers        the most layers a station gets
     * @param tolerancePercent how much the velocity may change inside one layer
     */
    public void buildSteps(int maxLayers, double tolerancePercent) {
        // Recomputed from scratch as a maximum, so the range follows only the current picks.
        deepest = 0.0;
        for (UpholeStation s : stations) {
            s.invert(maxLayers, tolerancePercent);
            // Uses the raw picks, so the depth range reaches the deepest pick even where invert
            // dropped it for not going down or forward in time.
            for (double[] p : s.picks)
                deepest = Math.max(deepest, p[0]);
        }
        // A new Section each build; it reads stations and deepest live when painted, so it draws
        // whatever the stations hold at paint time.
        grid = new Section();
    }

    /**
     * The value of the stations at a point: {@link #stationEstimate} is the value of the nearest station (of the
     * distance-weighted value when that station is further than radius, radius > 0), {@link #gridEstimate} the
     * mean of all station values weighted by 1 / (d² + smoothing²).
     *
     * @param enabledOnly leave out the stations that are switched off
     */
    public void evaluate(double x, double y, double radius, boolean enabledOnly, double smoothing) {
        double sum = 0.0, weights = 0.0, nearest = Double.MAX_VALUE;
        double nearestValue = Double.NaN;
        // The floor keeps the weight finite when a station sits exactly on the point and smoothing
        // is 0. Example with smoothing 0: stations at distances 1 and 2 with values 2000 and 3000
        // weigh 1 and 0.25, giving (2000 + 750) / 1.25 = 2200.
        double s2 = Math.max(1e-6, smoothing * smoothing);
        for (UpholeStation s : stations) {
            if (enabledOnly && !s.enabled)
                continue;
            double d2 = (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y);
            double w = 1.0 / (d2 + s2);
            sum += w * s.value;
            weights += w;
            // Strict less: on equal distances the earlier station in the list stays the nearest.
            if (d2 < nearest) {
                nearest = d2;
                nearestValue = s.value;
            }
        }
        // With no station counted (empty list, or all switched off with enabledOnly) the estimate
        // is 0.
        gridEstimate = weights > 0.0 ? sum / weights : 0.0;
        // nearestValue stays NaN only when no station was counted, so the station estimate then
        // falls back to the weighted value, here 0. Distances are compared squared: radius 50
        // accepts d² up to 2500.
        boolean near = !Double.isNaN(nearestValue) && (radius <= 0.0 || nearest <= radius * radius);
        stationEstimate = near ? nearestValue : gridEstimate;
    }

    /** selects the station nearest to a world position (the one the sections mark) */
    public void moveSelection(double worldX, double worldY) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // All stations count here, switched off or not; an empty list gives -1.
        for (int i = 0; i < stations.size(); i++) {
            UpholeStation s = stations.get(i);
            double d = (s.x - worldX) * (s.x - worldX) + (s.y - worldY) * (s.y - worldY);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        selected = best;
    }

    /**
     * A click in the map at a pixel: the station drawn within 10 pixels of it is switched off (or on again) and
     * selected. Nothing happens before the map was drawn once.
     */
    public void applyDrag(int pixelX, int pixelY) {
        if (mapTransform == null)
            return;
        int best = -1;
        // Squared pixel distance: 100 is the 10-pixel reach, and each closer station lowers it;
        // with <= a later station at the same distance wins.
        double bestD = 100.0;
        for (int i = 0; i < stations.size(); i++) {
            UpholeStation s = stations.get(i);
            double dx = mapTransform.toPixelXDouble(s.x) - pixelX;
            double dy = mapTransform.toPixelYDouble(s.y) - pixelY;
            if (dx * dx + dy * dy <= bestD) {
                bestD = dx * dx + dy * dy;
                best = i;
            }
        }
        if (best < 0)
            return;
        // Toggles rather than sets, so clicking the same station twice restores it.
        stations.get(best).enabled = !stations.get(best).enabled;
        selected = best;
    }

    //==============================================================================================================
    // Files

    /** reads stations and picks (format in the class comment), replacing those held */
    public void load(String path) throws Exception {
        if (path == null)
            return;
        // Parsed into a separate list, so a line that fails (an unknown line or a number that does
        // not parse) throws before the held stations are touched.
        ArrayList<UpholeStation> read = new ArrayList<UpholeStation>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            UpholeStation current = null;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                // Counts every line, blank and comment lines too, so the number in the message
                // matches the line in the file.
                number++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t");
                if (f[0].equals("UPHOLE") && f.length >= 5) {
                    current = new UpholeStation(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                            Double.parseDouble(f[4]));
                    if (f.length > 5)
                        current.enabled = Boolean.parseBoolean(f[5]);
                    read.add(current);
                } else if (f[0].equals("PICK") && f.length >= 3 && current != null) {
                    current.addPick(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
                } else {
                    throw new Exception("Uphole file " + path + ", line " + number + ": not understood");
                }
            }
        }
        stations.clear();
        stations.addAll(read);
        // The new stations carry no model and the fill is dropped, so buildSteps must run before
        // the section shows layers again.
        selected = stations.isEmpty() ? -1 : 0;
        grid = null;
    }

    /** writes stations and picks (format in the class comment) */
    public void save(String path) throws Exception {
        if (path == null)
            return;
        try (PrintWriter out = new PrintWriter(path)) {
            for (UpholeStation s : stations) {
                // Only name, position, state and picks are written; the value and layers are not,
                // so a loaded file needs buildSteps to get them back.
                out.println(String.join("\t", "UPHOLE", s.name, num(s.x), num(s.y), num(s.elevation),
                        Boolean.toString(s.enabled)));
                for (double[] p : s.picks)
                    out.println(String.join("\t", "PICK", num(p[0]), num(p[1])));
            }
        }
    }

    /**
     * Writes the layered models as a table: one line a layer with station, x, y, elevation, layer number (from 1),
     * top depth, bottom depth (empty for the last layer), top elevation and velocity.
     */
    public void export(String path) throws Exception {
        if (path == null)
            return;
        try (PrintWriter out = new PrintWriter(path)) {
            out.println("station\tx\ty\televation\tlayer\ttop\tbottom\ttop_elevation\tvelocity");
            for (UpholeStation s : stations) {
                // Stations without a model (layerCount 0) write no rows.
                for (int k = 0; k < s.layerCount(); k++) {
                    // The last layer has no bottom. Example: tops 0 and 20 at elevation 100 give a
                    // row with bottom 20 and top elevation 100, then one with empty bottom and top
                    // elevation 80.
                    String bottom = k + 1 < s.layerCount() ? num(s.layerTops[k + 1]) : "";
                    out.println(String.join("\t", s.name, num(s.x), num(s.y), num(s.elevation), Integer.toString(k + 1),
                            num(s.layerTops[k]), bottom, num(s.elevation - s.layerTops[k]), num(s.layerVelocities[k])));
                }
            }
        }
    }

    protected static String num(double v) {
        // Double.toString keeps every digit, so load's parseDouble reads back the same value.
        return Double.toString(v);
    }

    //==============================================================================================================
    // Drawing

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        // paint draws the map markers in pass 0 and the labels in any other pass; section layers
        // draw in pass 0 only and ask for no more.
        return layer < SECTION_LAYER ? 1 : 0;
    }

    @Override
    public void prepare(DrawContext context) {
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            Graphics2D g = context.graphics;
            ViewTransform t = context.transform;
            if (layer < SECTION_LAYER) {
                // Kept for applyDrag, which maps clicks with the transform of the last map drawn.
                mapTransform = t;
                for (int i = 0; i < stations.size(); i++) {
                    UpholeStation s = stations.get(i);
                    int px = t.toPixelX(s.x), py = t.toPixelY(s.y);
                    if (context.pass == 0) {
                        // The selection wins over the state: a selected station is red even when
                        // switched off.
                        g.setColor(i == selected ? Color.red : s.enabled ? Color.black : Color.gray);
                        g.drawRect(px - 3, py - 3, 6, 6);
                    } else {
                        g.setColor(Color.darkGray);
                        g.drawString(s.name + " " + Math.round(s.value), px + 5, py - 5);
                    }
                }
                return;
            }
            if (context.pass != 0)
                return;
            for (int i = 0; i < stations.size(); i++) {
                UpholeStation s = stations.get(i);
                // Station i takes a column from i - 0.4 to i + 0.4, leaving a gap of 0.2 between
                // neighbours.
                int left = t.toPixelX(i - 0.4), right = t.toPixelX(i + 0.4);
                g.setColor(Color.black);
                // Starts at k = 1: the top of the first layer is the surface, which gets no line.
                for (int k = 1; k < s.layerCount(); k++) {
                    int py = t.toPixelY(s.layerTops[k]);
                    g.drawLine(left, py, right, py);
                }
                if (i == selected) {
                    g.setColor(Color.red);
                    int top = t.toPixelY(0.0), bottom = t.toPixelY(deepest);
                    // min and abs keep the rectangle valid whichever way the transform orients the
                    // axes, as with depth growing downward.
                    g.drawRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
                }
            }
        } catch (Exception e) {
            // A drawing error goes to the monitor instead of stopping the rest of the plot's
            // paint.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        if (layer >= SECTION_LAYER) {
            if (stations.isEmpty())
                return;
            // Half a column of margin on each side: with 3 stations x runs from -0.5 to 2.5.
            xRange.expandRange(-0.5);
            xRange.expandRange(stations.size() - 0.5);
            yRange.expandRange(0.0);
            // At least 1 m deep, so a model without picks still gives a range of nonzero height.
            yRange.expandRange(Math.max(1.0, deepest));
            return;
        }
        for (UpholeStation s : stations) {
            xRange.expandRange(s.x);
            yRange.expandRange(s.y);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        if (layer >= SECTION_LAYER)
            return;
        for (UpholeStation s : stations)
            if (s.enabled)
                range.expandRange(s.value);
    }

    /** the section's fill: each station's column coloured by its layer velocities (x: station, y: depth) */
    protected class Section implements Paintable {
        @Override
        public boolean needsRender(int layer) {
            return true;
        }

        @Override
        public int getPassCount(int layer) {
            // Draws in pass 0 only and asks for no further passes.
            return 0;
        }

        @Override
        public void prepare(DrawContext context) {
        }

        @Override
        public void paint(DrawContext context, int layer) {
            try {
                if (context.pass != 0)
                    return;
                Graphics2D g = context.graphics;
                ViewTransform t = context.transform;
                for (int i = 0; i < stations.size(); i++) {
                    UpholeStation s = stations.get(i);
                    int left = t.toPixelX(i - 0.4), right = t.toPixelX(i + 0.4);
                    for (int k = 0; k < s.layerCount(); k++) {
                        // The last layer reaches down to deepest, or to its own top if that lies
                        // lower, so every column fills to the same depth.
                        double bottomDepth = k + 1 < s.layerCount() ? s.layerTops[k + 1] : Math.max(deepest, s.layerTops[k]);
                        int top = t.toPixelY(s.layerTops[k]), bottom = t.toPixelY(bottomDepth);
                        // Velocities the renderer rejects leave a gap in the column.
                        if (context.renderer != null && !context.renderer.accepts(s.layerVelocities[k]))
                            continue;
                        // Without a renderer every layer is light grey.
                        g.setColor(context.renderer != null ? context.renderer.getColor(s.layerVelocities[k]) : Color.lightGray);
                        // The +1 on width and height closes the one-pixel seams between adjacent
                        // layers.
                        g.fillRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left) + 1, Math.abs(bottom - top) + 1);
                    }
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
            // Always the section bounds, whatever layer is asked.
            UpholeModel.this.expandBounds(xRange, yRange, SECTION_LAYER);
        }

        @Override
        public void expandValueRange(Range_Double range, int layer) {
            // All stations count here, switched-off ones too, unlike the map's value range.
            for (UpholeStation s : stations)
                for (double v : s.layerVelocities)
                    range.expandRange(v);
        }
    }
}
