/*
 * Keeps control points in a list and answers getValue by evaluating each point's level function at
 * z, then blending the results with weights 1 / d² of horizontal distance. add checks the arrays
 * and copies them before a point is stored, so valueAt can rely on at least one level and strictly
 * rising levels.
 */
package com.BrasaLin.Stack;

import java.util.ArrayList;

/**
 * A quantity that varies in space (a velocity or an amplitude), given by control points: each point at (x, y)
 * carries a function of depth or time z (values at rising levels, linear between them, held constant beyond the
 * first and the last). Between points the value is the inverse-distance-squared mean of the points' values at z;
 * at a point it is the point's own value.
 */
public class VolumeModel {

    protected static class ControlPoint {
        final double x, y;
        final double[] levels, values;

        ControlPoint(double x, double y, double[] levels, double[] values) {
            this.x = x;
            this.y = y;
            // The arrays are copied, so the caller may reuse or change its own arrays after add.
            this.levels = levels.clone();
            this.values = values.clone();
        }

        double valueAt(double z) {
            int n = levels.length;
            if (z <= levels[0])
                return values[0];
            if (z >= levels[n - 1])
                return values[n - 1];
            int i = 1;
            // Stops at the first level not below z. It cannot run past the end, because z lies
            // below the last level here.
            while (levels[i] < z)
                i++;
            double f = (z - levels[i - 1]) / (levels[i] - levels[i - 1]);
            return values[i - 1] + f * (values[i] - values[i - 1]);
        }
    }

    protected final ArrayList<ControlPoint> points = new ArrayList<ControlPoint>();

    /** adds a control point with its function: values at the rising levels (both arrays of one length ≥ 1) */
    public void add(double x, double y, double[] levels, double[] values) throws Exception {
        if (levels.length < 1 || levels.length != values.length)
            throw new Exception("a control point needs one value a level");
        for (int i = 1; i < levels.length; i++)
            if (!(levels[i] > levels[i - 1]))
                throw new Exception("levels must rise");
        points.add(new ControlPoint(x, y, levels, values));
    }

    /** the number of control points */
    public int getCount() {
        return points.size();
    }

    /** the value at (x, y, z); 0 without control points */
    public double getValue(double x, double y, double z) {
        double sum = 0.0, weights = 0.0;
        for (ControlPoint p : points) {
            double d2 = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            // A point within 1e-6 horizontally takes over at once instead of getting an infinite
            // weight. Otherwise, points at distances 1 and 2 with values 10 and 40 give (10 + 40 /
            // 4) / (1 + 1 / 4) = 16.
            if (d2 < 1e-12)
                return p.valueAt(z);
            double w = 1.0 / d2;
            sum += w * p.valueAt(z);
            weights += w;
        }
        return weights > 0.0 ? sum / weights : 0.0;
    }
}
