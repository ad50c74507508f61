/*
 * Holds one uphole's position, picks and the layered model inverted from them. invert sorts and
 * cleans the picks, splits them into layers by interval velocity, and fits each layer by least
 * squares. It places the boundaries where the fitted lines cross and stores tops, velocities and
 * value, which timeAt and velocityAt then read. Depths are in metres, times in milliseconds and
 * velocities in metres per second, hence the factors of 1000.
 */
package com.BrasaLin.Refraction.Uphole;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * One uphole: its position and the vertical travel times measured at depths down the hole (picks of depth in
 * metres and one-way time in milliseconds from the surface), and the layered model inverted from them: layers of
 * constant velocity, each from its top depth to the top of the next one (the last one without bottom).
 */
public class UpholeStation {

    public String name = "";
    public double x, y, elevation;
    /** the value the maps show for this station (the velocity of its top layer after the inversion) */
    public double value;
    /** false: the station is left out of the maps */
    public boolean enabled = true;

    /** the picks, {depth (m), time (ms)} */
    public final ArrayList<double[]> picks = new ArrayList<double[]>();
    /** the inverted model: the top depth and velocity (m/s) of each layer; empty before the inversion */
    public double[] layerTops = new double[0];
    /**
     * Same length as layerTops, as clearModel and invert replace both together; layerCount reads
     * this one.
     */
    public double[] layerVelocities = new double[0];

    public UpholeStation() {
    }

    public UpholeStation(String name, double x, double y, double elevation) {
        this.name = name == null ? "" : name;
        this.x = x;
        this.y = y;
        this.elevation = elevation;
    }

    public void addPick(double depth, double timeMs) {
        picks.add(new double[] { depth, timeMs });
    }

    public int layerCount() {
        return layerVelocities.length;
    }

    /** forgets the inverted model */
    public void clearModel() {
        layerTops = new double[0];
        layerVelocities = new double[0];
    }

    /** the one-way vertical time (ms) from the surface to a depth through the inverted layers */
    public double timeAt(double depth) {
        double time = 0.0;
        for (int k = 0; k < layerVelocities.length; k++) {
            double top = layerTops[k];
            // The last layer has no bottom, so depths below its top keep adding time at its
            // velocity. Example: tops 0 and 20 with 2000 and 3333.33 m/s give, for depth 30, 10 ms
            // + 3 ms = 13 ms.
            double bottom = k + 1 < layerTops.length ? layerTops[k + 1] : Double.MAX_VALUE;
            // Stops at the first layer whose top is at or below the depth, so a depth of 0 or less
            // gives 0.
            if (depth <= top)
                break;
            time += 1000.0 * (Math.min(depth, bottom) - top) / layerVelocities[k];
        }
        return time;
    }

    /** the velocity of the layer a depth lies in (0 without a model) */
    public double velocityAt(double depth) {
        double v = 0.0;
        // Keeps the last layer whose top is at or above the depth, which relies on tops not
        // decreasing; a negative depth gives 0.
        for (int k = 0; k < layerVelocities.length; k++)
            if (depth >= layerTops[k])
                v = layerVelocities[k];
        return v;
    }

    /**
     * Inverts the picks into layers of constant velocity.
     * <p>
     * The picks (with the surface, depth 0 at time 0, when no pick is there) are taken down the hole; the interval
     * velocity between two picks joins the current layer while it differs from the layer's velocity by no more
     * than tolerancePercent, else a new layer starts. An interval that stands alone between two layers is the one
     * that crosses a boundary: it is left out of the fits. Each layer's velocity is the slope of a least-squares
     * line through its picks (depth against time), and the boundary between two layers lies where their lines
     * cross. Adjacent layers of most similar velocity are merged while there are more than maxLayers.
     */
    public void invert(int maxLayers, double tolerancePercent) {
        // Cleared first, so with fewer than two usable picks the station ends with no layers,
        // while value keeps whatever it held.
        clearModel();
        ArrayList<double[]> sorted = new ArrayList<double[]>(picks);
        // Sorted on a copy by depth; the stable sort keeps file order among equal depths.
        sorted.sort(Comparator.comparingDouble(p -> p[0]));
        // A surface point at depth 0 and time 0 is added only when the shallowest pick lies below
        // 1e-9 m.
        if (sorted.isEmpty() || sorted.get(0)[0] > 1e-9)
            sorted.add(0, new double[] { 0.0, 0.0 });
        // drop picks that do not go down or forward in time
        ArrayList<double[]> points = new ArrayList<double[]>();
        // Keeps a pick only if it is both deeper and later than the last one kept, so every
        // interval has a positive, finite velocity.
        for (double[] p : sorted)
            if (points.isEmpty() || (p[0] > points.get(points.size() - 1)[0] && p[1] > points.get(points.size() - 1)[1]))
                points.add(p);
        if (points.size() < 2)
            return;
        double tolerance = Math.max(0.0, tolerancePercent) / 100.0;

        // segments as ranges of interval indices (interval i joins point i and i+1)
        ArrayList<int[]> segments = new ArrayList<int[]>();
        int start = 0;
        double layerV = intervalVelocity(points, 0);
        for (int i = 1; i < points.size() - 1; i++) {
            double v = intervalVelocity(points, i);
            // The reference is the running mean velocity of the current layer, not the last
            // interval. Example with picks 0/0, 10/5, 20/10, 30/13 and 40/16 and 10 %: the
            // intervals give 2000, 2000, 3333 and 3333 m/s; 3333 differs from 2000 by more than
            // 200, so the segments are [0,1] and [2,3].
            if (Math.abs(v - layerV) > tolerance * layerV) {
                segments.add(new int[] { start, i - 1 });
                start = i;
                layerV = v;
            } else {
                layerV = slope(points, start, i);
            }
        }
        segments.add(new int[] { start, points.size() - 2 });

        // a lone interval between two layers crosses their boundary
        for (int s = segments.size() - 2; s >= 1; s--) {
            int[] seg = segments.get(s);
            if (seg[0] == seg[1])
                segments.remove(s);
        }

        // merge while too many layers
        maxLayers = Math.max(1, maxLayers);
        while (segments.size() > maxLayers) {
            int best = 0;
            double bestRatio = Double.MAX_VALUE;
            for (int s = 0; s + 1 < segments.size(); s++) {
                double a = slope(points, segments.get(s)[0], segments.get(s)[1]);
                double b = slope(points, segments.get(s + 1)[0], segments.get(s + 1)[1]);
                // Velocities are positive, so the ratio is at least 1. The pair closest to 1 is
                // merged: the earlier segment extends to the later one's end, taking in any
                // dropped lone interval between them.
                double ratio = Math.max(a, b) / Math.min(a, b);
                if (ratio < bestRatio) {
                    bestRatio = ratio;
                    best = s;
                }
            }
            segments.get(best)[1] = segments.get(best + 1)[1];
            segments.remove(best + 1);
        }

        int n = segments.size();
        double[] velocity = new double[n], intercept = new double[n];
        for (int s = 0; s < n; s++) {
            // fitLine takes points, so a segment of intervals first..last spans points
            // first..last+1. In the example, [0,1] fits 2000 m/s with intercept 0 ms and [2,3]
            // 3333 m/s with intercept 4 ms.
            double[] fit = fitLine(points, segments.get(s)[0], segments.get(s)[1] + 1);
            velocity[s] = fit[0];
            intercept[s] = fit[1];
        }
        double[] tops = new double[n];
        tops[0] = 0.0;
        for (int s = 1; s < n; s++) {
            double slowA = 1.0 / velocity[s - 1], slowB = 1.0 / velocity[s];
            // Lines t = c + 1000 z / v cross at z = (c_b - c_a) / (1000 (1/v_a - 1/v_b)); in the
            // example this is (4 - 0) / (1000 (0.0005 - 0.0003)) = 20 m. Equal velocities give
            // NaN.
            double z = Math.abs(slowA - slowB) > 1e-12 ? (intercept[s] - intercept[s - 1]) / (1000.0 * (slowA - slowB)) : Double.NaN;
            double lower = points.get(segments.get(s - 1)[0])[0];
            double upper = points.get(segments.get(s)[1] + 1)[0];
            // A crossing that is NaN or lies outside the span of the two layers' points falls back
            // to the first point of the deeper layer.
            if (Double.isNaN(z) || z < lower || z > upper)
                z = points.get(segments.get(s)[0])[0];
            // Keeps the tops from decreasing, which timeAt and velocityAt rely on.
            tops[s] = Math.max(z, tops[s - 1]);
        }
        layerTops = tops;
        layerVelocities = velocity;
        value = velocity[0];
    }

    /** the velocity (m/s) of interval i, between point i and point i+1 */
    protected static double intervalVelocity(ArrayList<double[]> points, int i) {
        double[] a = points.get(i), b = points.get(i + 1);
        return 1000.0 * (b[0] - a[0]) / (b[1] - a[1]);
    }

    /** the mean velocity (m/s) over the intervals first .. last */
    protected static double slope(ArrayList<double[]> points, int first, int last) {
        double[] a = points.get(first), b = points.get(last + 1);
        // Uses only the two end points, not a fit: over intervals 2..3 of the example, 1000 * 20 /
        // 6 = 3333 m/s.
        return 1000.0 * (b[0] - a[0]) / (b[1] - a[1]);
    }

    /**
     * Least-squares line time = intercept + 1000 * depth / velocity through the points from .. to (inclusive).
     *
     * @return {velocity (m/s), intercept (ms)}
     */
    protected static double[] fitLine(ArrayList<double[]> points, int from, int to) {
        double n = 0, sz = 0, st = 0, szz = 0, szt = 0;
        for (int i = from; i <= to; i++) {
            double z = points.get(i)[0], t = points.get(i)[1];
            n++;
            sz += z;
            st += t;
            szz += z * z;
            szt += z * t;
        }
        double denominator = n * szz - sz * sz;
        // From invert every range holds at least two points of rising depth, so this fallback does
        // not arise there; elsewhere it gives the end-to-end velocity with intercept 0.
        if (n < 2 || Math.abs(denominator) < 1e-12)
            return new double[] { slope(points, from, Math.max(from, to - 1)), 0.0 };
        // Slope of time against depth in ms/m; the velocity is 1000 divided by it, so 0.5 ms/m
        // gives 2000 m/s.
        double slowness = (n * szt - sz * st) / denominator; // ms per metre
        double intercept = (st - slowness * sz) / n;
        return new double[] { 1000.0 / slowness, intercept };
    }
}
