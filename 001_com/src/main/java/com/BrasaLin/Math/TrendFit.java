/*
 * Stores the points in growable parallel arrays. fit computes the means, then the centred sums,
 * then the residual and quality, and sets valid. The other calls only read that state or mark it
 * invalid.
 */
package com.BrasaLin.Math;

import java.util.Arrays;

/**
 * A straight-line trend v = a + b x fitted by least squares to the points added (a constant for a single point or
 * points at one x). {@link #quality} (0..1) tells how well the line describes them: it grows with the number of
 * points and falls with the scatter of the points about the line relative to their values. A fit is valid once
 * {@link #fit()} was called on at least one point; adding a point asks for a new fit.
 */
public class TrendFit {

    protected double[] xs = new double[8];
    protected double[] vs = new double[8];
    protected int count;
    protected boolean valid;

    public double intercept;
    public double slope;
    /** root-mean-square difference of the points from the line */
    public double residual;
    public double quality;

    public void addPoint(double x, double v) {
        // The arrays double when full and never shrink, and clear keeps their capacity.
        if (count == xs.length) {
            xs = Arrays.copyOf(xs, 2 * count);
            vs = Arrays.copyOf(vs, 2 * count);
        }
        xs[count] = x;
        vs[count] = v;
        count++;
        valid = false;
    }

    public int pointCount() {
        return count;
    }

    /**
     * The last intercept, slope and residual are kept, but isValid reports false until the next
     * fit.
     */
    public void clear() {
        count = 0;
        valid = false;
        quality = 0;
    }

    public boolean isValid() {
        return valid;
    }

    /** fits the line to the points; without points the fit stays invalid */
    public void fit() {
        valid = false;
        quality = 0;
        if (count < 1)
            return;
        double mx = 0, mv = 0;
        for (int i = 0; i < count; i++) {
            mx += xs[i];
            mv += vs[i];
        }
        mx /= count;
        mv /= count;
        double sxx = 0, sxv = 0;
        for (int i = 0; i < count; i++) {
            sxx += (xs[i] - mx) * (xs[i] - mx);
            sxv += (xs[i] - mx) * (vs[i] - mv);
        }
        // Points that share nearly one x (sxx at most 1e-12) give slope 0, so the line is their
        // mean value.
        slope = sxx > 1e-12 ? sxv / sxx : 0.0;
        intercept = mv - slope * mx;
        double sum = 0;
        for (int i = 0; i < count; i++) {
            double d = vs[i] - evaluate(xs[i]);
            sum += d * d;
        }
        residual = Math.sqrt(sum / count);
        // The floor keeps a zero mean from dividing by zero.
        double scale = Math.max(Math.abs(mv), 1e-9);
        // Example: two points fitted exactly (residual 0) give 2 / 4 = 0.5, and eight exact points
        // give 0.8, so quality never reaches 1.
        quality = (count / (count + 2.0)) / (1.0 + residual / scale);
        valid = true;
    }

    /**
     * Uses the last coefficients whether or not the fit is valid.
     */
    public double evaluate(double x) {
        return intercept + slope * x;
    }
}
