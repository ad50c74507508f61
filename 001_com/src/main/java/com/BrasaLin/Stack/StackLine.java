/*
 * Holds a list of map points, at most one of them selected, plus a stacked trace per point on one
 * shared time axis, and draws the points as a basemap layer. Pixel picking uses the ViewTransform
 * captured by the last prepare or paint, so selectAt and removePoint find nothing before the first
 * draw. Locations are saved as text by write and read, traces in a separate binary file by
 * writeTraces and readTraces. Traces are keyed by point identity, so readTraces must follow read
 * to attach traces to the new point objects. The changed flag asks the renderer to repaint after
 * an edit.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The analysis locations of one stack of the {@link StackLibrary}: the map points (x, y in project coordinates)
 * where the stack panel gathers traces and stacks them. One of them is the selected {@link #location} (null
 * while none is). Drawn on the basemap as a layer; the points are picked and removed with pixel positions of the
 * plot it was last drawn in.
 */
public class StackLine implements Paintable {

    /** pixels around a point within which a click selects or removes it */
    public static final int PICK_RADIUS = 8;

    /**
     * Insertion order is kept; it sets the indices and the order of drawing and file writing.
     */
    protected final ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
    /** the selected location, one of the points; null when none is selected */
    public Point2D.Double location;
    /** the transform of the plot the line was last drawn in: turns pixel positions into map positions */
    protected ViewTransform transform;
    /**
     * Starts true so the first render happens; edits set it, and only a paint that completes
     * clears it.
     */
    protected boolean changed = true;

    public int size() {
        return points.size();
    }

    public Point2D.Double get(int index) {
        return points.get(index);
    }

    /** adds a location (x, y) */
    public void add(double x, double y) {
        // Every add makes a new object, so two adds at the same coordinates give two distinct
        // locations.
        points.add(new Point2D.Double(x, y));
        changed = true;
    }

    /** the index of the point nearest to the map position, or -1 without points */
    public int nearest(double x, double y) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            // Squared distances order the same as distances without the square root; among equal
            // distances the first point wins.
            double d = points.get(i).distanceSq(x, y);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** the index of the point drawn within {@link #PICK_RADIUS} pixels of the pixel position, or -1 */
    protected int pointAtPixel(int px, int py) {
        if (transform == null)
            return -1;
        int best = -1;
        // Starting from the squared radius means points more than 8 pixels away never match. With
        // <=, a point exactly on the rim matches, and among equal distances the last point wins.
        double bestDistance = PICK_RADIUS * PICK_RADIUS;
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double p = points.get(i);
            double dx = transform.toPixelXDouble(p.x) - px, dy = transform.toPixelYDouble(p.y) - py;
            double d = dx * dx + dy * dy;
            if (d <= bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Selects the location at the pixel position of the plot: the point drawn there, or a new point placed there
     * when none is near. False (nothing selected) before the line was drawn.
     */
    public boolean selectAt(int px, int py) {
        if (transform == null)
            return false;
        int index = pointAtPixel(px, py);
        if (index < 0) {
            // A click away from every point adds a new point at that map position and selects it.
            add(transform.toLogicalX(px), transform.toLogicalY(py));
            index = points.size() - 1;
        }
        location = points.get(index);
        changed = true;
        return true;
    }

    /** removes the point drawn at the pixel position; the selection goes with it when it was that point */
    public void removePoint(int px, int py) {
        int index = pointAtPixel(px, py);
        if (index < 0)
            return;
        Point2D.Double removed = points.remove(index);
        // Compared by identity, since the selection is the point object itself.
        if (removed == location)
            location = null;
        changed = true;
    }

    /**
     * Adds the locations of a text file: one point a line, x and y as the first two numbers (separated by blanks,
     * tabs, commas or semicolons); lines without two numbers (headers, comments) are skipped. Returns the number
     * of points added.
     */
    public int importFile(String fileName) throws Exception {
        int added = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on runs of blanks, commas and semicolons, so "10,20" and "10 ; 20" both
                // give x 10 and y 20; columns after the second are ignored.
                String[] parts = line.trim().split("[\\s,;]+");
                if (parts.length < 2)
                    continue;
                try {
                    double x = Double.parseDouble(parts[0]);
                    double y = Double.parseDouble(parts[1]);
                    add(x, y);
                    added++;
                } catch (NumberFormatException e) {
                    // not a point line
                }
            }
        }
        return added;
    }

    /** writes the points as "x y" lines; the selected one is marked with a third column 1 */
    public void write(File file) throws Exception {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            for (Point2D.Double p : points)
                out.println(p.x + " " + p.y + (p == location ? " 1" : " 0"));
        }
    }

    /** reads what {@link #write} wrote (points replaced) */
    public void read(File file) throws Exception {
        points.clear();
        location = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only whitespace separates columns here, as write produces. When several lines
                // carry a 1, the last of them becomes the selection.
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2)
                    continue;
                // A number that fails to parse throws out of read after the points were cleared
                // and partly refilled.
                add(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                if (parts.length > 2 && parts[2].equals("1"))
                    location = points.get(points.size() - 1);
            }
        }
        changed = true;
    }

    // Paintable

    @Override
    public boolean needsRender(int layer) {
        // The renderer repaints this layer only while an edit is pending.
        return changed;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
        // Capturing the transform here lets picking work before paint has run.
        transform = context.transform;
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            transform = context.transform;
            Graphics2D g = context.graphics;
            for (Point2D.Double p : points) {
                int x = transform.toPixelX(p.x), y = transform.toPixelY(p.y);
                boolean selected = p == location;
                // Radius 6 gives a 12-pixel disc for the selected point against 8 pixels for the
                // others, each centred on its point.
                int r = selected ? 6 : 4;
                g.setColor(selected ? Color.RED : Color.BLUE);
                g.fillOval(x - r, y - r, 2 * r, 2 * r);
            }
            // Cleared only after every point was drawn, so an exception leaves the layer marked
            // for repainting.
            changed = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        for (Point2D.Double p : points) {
            // The layer is ignored: every layer reports the bounds of all points, with or without
            // traces.
            xRange.expandRange(p.x);
            yRange.expandRange(p.y);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
    }

    // ---- stacked traces: one trace a location, all on one time axis (first sample time, interval, count)

    /** magic number at the start of a trace file */
    protected static final int TRACE_FILE_MAGIC = 0x53544b54;

    /**
     * Default axis: first sample at 0 ms, 4 ms interval and no samples, until setSampling or
     * readTraces sets it.
     */
    protected float traceStart = 0.0F;
    protected float traceInterval = 4.0F;
    protected int traceSamples = 0;
    /** the stacked trace of each location (keyed by the location object itself) */
    protected final java.util.IdentityHashMap<Point2D.Double, float[]> traces = new java.util.IdentityHashMap<Point2D.Double, float[]>();

    /** time of the first sample of the stacked traces (ms) */
    public float getSampleStart() {
        return traceStart;
    }

    /** sample interval of the stacked traces (ms) */
    public float getSampleInterval() {
        return traceInterval;
    }

    /** number of samples of each stacked trace */
    public int getSampleCount() {
        return traceSamples;
    }

    /**
     * Sets the time axis of the stacked traces: first sample time and interval (ms) and sample count. Traces already
     * held are resampled onto the new axis (linear interpolation, 0 outside their old time window).
     */
    public synchronized void setSampling(float start, float interval, int count) {
        // A count of 0 is allowed and makes every trace empty.
        if (interval <= 0.0F || count < 0)
            throw new IllegalArgumentException("bad trace sampling: interval " + interval + ", count " + count);
        // An unchanged axis skips the resampling entirely.
        if (start == traceStart && interval == traceInterval && count == traceSamples)
            return;
        // Held traces are moved onto the new axis before the fields change, because resample needs
        // the old start and interval.
        for (java.util.Map.Entry<Point2D.Double, float[]> entry : traces.entrySet())
            entry.setValue(resample(entry.getValue(), traceStart, traceInterval, start, interval, count));
        traceStart = start;
        traceInterval = interval;
        traceSamples = count;
    }

    /** samples of a trace on the axis (start, interval) taken at the times of the axis (newStart, newInterval, count) */
    public static float[] resample(float[] samples, float start, float interval, float newStart, float newInterval, int count) {
        float[] out = new float[count];
        int n = samples.length;
        for (int i = 0; i < count; i++) {
            // Gives each new sample time's position on the old axis, counted in old samples.
            // Example: old start 0 ms at 4 ms, new start 2 ms at 2 ms gives positions 0.5, 1, 1.5,
            // ..., so the first output is the mean of the first two samples.
            double position = (newStart + i * (double) newInterval - start) / interval;
            int below = (int) Math.floor(position);
            double fraction = position - below;
            // Times before the first or after the last old sample stay 0.
            if (below < 0 || below >= n)
                continue;
            // Landing exactly on the last sample keeps it; anything past it has no right neighbour
            // and gives 0.
            if (below == n - 1)
                out[i] = fraction < 1e-9 ? samples[below] : 0.0F;
            else
                out[i] = (float) ((1.0 - fraction) * samples[below] + fraction * samples[below + 1]);
        }
        return out;
    }

    /** whether any location has a stacked trace */
    public synchronized boolean hasTraces() {
        // Only traces keyed by a current point count.
        for (Point2D.Double p : points)
            if (traces.containsKey(p))
                return true;
        return false;
    }

    /** the stacked trace of the location at the index, null when it has none */
    public synchronized float[] getTrace(int index) {
        // The stored array itself is returned, so a caller's changes change the held trace.
        return traces.get(points.get(index));
    }

    /** keeps the samples (on this line's time axis; cut or padded with 0 to its sample count) as the stacked trace of the location at the index */
    public synchronized void setTrace(int index, float[] samples) {
        // copyOf stores an array of exactly traceSamples values that the caller does not hold;
        // traces must already be on this axis, so set the sampling first.
        traces.put(points.get(index), java.util.Arrays.copyOf(samples, traceSamples));
        changed = true;
    }

    /**
     * The stacked trace at a map position: the trace of the nearest location that has one (a copy), or a trace of
     * zeros when no location has one.
     */
    public synchronized float[] traceAt(double x, double y) {
        float[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Point2D.Double p : points) {
            float[] trace = traces.get(p);
            if (trace == null)
                continue;
            double d = p.distanceSq(x, y);
            if (d < bestDistance) {
                bestDistance = d;
                best = trace;
            }
        }
        // Unlike getTrace this returns a clone, so the caller may change it. On equal distances
        // the earlier point's trace is kept.
        return best == null ? new float[traceSamples] : best.clone();
    }

    /** writes the time axis and the stacked traces with their locations (binary, big-endian) */
    public synchronized void writeTraces(File file) throws Exception {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.BufferedOutputStream(new java.io.FileOutputStream(file)))) {
            out.writeInt(TRACE_FILE_MAGIC);
            out.writeFloat(traceStart);
            out.writeFloat(traceInterval);
            out.writeInt(traceSamples);
            // Counted first because the count comes before the records; both this count and the
            // loop below cover only points with traces.
            int count = 0;
            for (Point2D.Double p : points)
                if (traces.containsKey(p))
                    count++;
            out.writeInt(count);
            for (Point2D.Double p : points) {
                float[] trace = traces.get(p);
                if (trace == null)
                    continue;
                out.writeDouble(p.x);
                out.writeDouble(p.y);
                // Each record is two doubles and traceSamples floats, all in DataOutputStream's
                // big-endian order.
                for (int i = 0; i < traceSamples; i++)
                    out.writeFloat(trace[i]);
            }
        }
    }

    /**
     * Reads what {@link #writeTraces} wrote: the time axis and the traces, each given to the location at its
     * position (traces of positions that are no location any more are skipped). Earlier traces are dropped.
     */
    public synchronized void readTraces(File file) throws Exception {
        try (java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
            if (in.readInt() != TRACE_FILE_MAGIC)
                throw new java.io.IOException("not a stack trace file: " + file);
            // Cleared only after the magic number matches, so a wrong file keeps the old traces;
            // an error later leaves them partly replaced.
            traces.clear();
            traceStart = in.readFloat();
            traceInterval = in.readFloat();
            traceSamples = in.readInt();
            int count = in.readInt();
            for (int k = 0; k < count; k++) {
                double x = in.readDouble(), y = in.readDouble();
                float[] trace = new float[traceSamples];
                for (int i = 0; i < traceSamples; i++)
                    trace[i] = in.readFloat();
                // Matched by exact coordinates. When several points share a position, each trace
                // goes to the first of them still without one, so duplicates keep their file
                // order.
                for (Point2D.Double p : points)
                    if (p.x == x && p.y == y && !traces.containsKey(p)) {
                        traces.put(p, trace);
                        break;
                    }
            }
        }
    }
}
