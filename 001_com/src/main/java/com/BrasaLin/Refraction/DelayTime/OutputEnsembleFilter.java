/*
 * Removes outlying first-break picks from one ensemble by means of a robust line fit. filter first
 * gathers every trace's horizontal offset and pick, summing least-squares terms over the traces
 * whose pick is above 0. It then fits pick = intercept + slope × offset. The misfits of the picked
 * traces are compared with their median, using a tolerance of madFactor × 1.4826 × the median
 * absolute deviation, but never less than minTolerance. Picks farther than that from the median
 * are set to 0, the same marker of a missing pick used by InputEnsembleFilter.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.Arrays;

/**
 * Removes outlying picks from an ensemble before its delay times are worked out: the picks (geometry error data,
 * pick time &gt; 0) are fitted by a straight line in offset (intercept + offset / apparent velocity, least squares),
 * and a pick whose misfit differs from the median misfit by more than {@link #madFactor} robust deviations (at
 * least {@link #minTolerance} ms) loses its pick (set to 0). Needs {@link #minPicks} picks, else keeps all.
 */
public class OutputEnsembleFilter {

    /**
     * Single shared instance from getInstance; its tuning fields apply to every caller.
     */
    protected static OutputEnsembleFilter instance = null;

    /** misfits beyond this many robust deviations (1.4826 x median absolute deviation) are outliers */
    public double madFactor = 5.0;
    /** misfits within this many ms of the median are always kept */
    public double minTolerance = 5.0;
    /** fewest picks for a fit */
    public int minPicks = 4;

    protected OutputEnsembleFilter() {
    }

    public static synchronized OutputEnsembleFilter getInstance() {
        if (instance == null)
            instance = new OutputEnsembleFilter();
        return instance;
    }

    /**
     * Takes the pick off the outlying traces; returns how many picks were removed.
     */
    public int filter(Ensemble ensemble) {
        try {
            if (ensemble == null)
                return 0;
            int n = ensemble.traceCount();
            double[] offset = new double[n];
            boolean[] picked = new boolean[n];
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            int count = 0;
            for (int i = 0; i < n; i++) {
                EnsembleTrace.GeometryError g = ensemble.trace(i).geometryErrorData();
                double dx = g.receiverX - g.sourceX;
                double dy = g.receiverY - g.sourceY;
                offset[i] = Math.sqrt(dx * dx + dy * dy);
                // Only picks above 0 take part. A trace whose pick is already 0 stays out of the
                // fit and is never counted as removed.
                picked[i] = g.pickTime > 0.0f;
                if (!picked[i])
                    continue;
                sx += offset[i];
                sy += g.pickTime;
                sxx += offset[i] * offset[i];
                sxy += offset[i] * g.pickTime;
                count++;
            }
            // With the default minPicks of 4, an ensemble with 3 picks is left unchanged and 0 is
            // returned.
            if (count < minPicks)
                return 0;
            double det = count * sxx - sx * sx;
            // A zero determinant means all picks share one offset; the line is then flat at the
            // mean pick. Example: picks of 10, 20 and 30 ms at offsets 0, 100 and 200 give slope
            // 0.1 ms per unit and intercept 10.
            double slope = Math.abs(det) > 1e-12 ? (count * sxy - sx * sy) / det : 0.0;
            double intercept = (sy - slope * sx) / count;

            double[] misfit = new double[n];
            double[] sorted = new double[count];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (!picked[i])
                    continue;
                misfit[i] = ensemble.trace(i).geometryErrorData().pickTime - (intercept + slope * offset[i]);
                // sorted holds only the picked misfits, in trace order, so k ends equal to count;
                // median sorts a copy, not this array.
                sorted[k++] = misfit[i];
            }
            double median = median(sorted);
            // Reuses sorted for the absolute deviations from the median, so the next median call
            // yields the median absolute deviation.
            for (int i = 0; i < count; i++)
                sorted[i] = Math.abs(sorted[i] - median);
            // Example: a deviation of 1 ms gives a bound of 5 × 1.4826 ≈ 7.4 ms. With a deviation
            // of 0 (all picks on the line) the bound falls back to minTolerance, 5 ms.
            double tolerance = Math.max(minTolerance, madFactor * 1.4826 * median(sorted));

            int removed = 0;
            for (int i = 0; i < n; i++) {
                // The test is against the median misfit, not against 0, so a constant bias shared
                // by all misfits removes no picks.
                if (picked[i] && Math.abs(misfit[i] - median) > tolerance) {
                    ensemble.trace(i).geometryErrorData().pickTime = 0.0f;
                    removed++;
                }
            }
            return removed;
        } catch (Exception e) {
            // Any failure is recorded and reported as 0 removed, whatever picks were cleared
            // before it.
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Median of a copy, so the caller's order is kept. For an even length it is the mean of the
     * two middle values: {4, 1, 3, 2} gives 2.5. It needs at least one value.
     */
    protected static double median(double[] values) {
        double[] v = values.clone();
        Arrays.sort(v);
        int m = v.length / 2;
        return (v.length % 2 == 1) ? v[m] : 0.5 * (v[m - 1] + v[m]);
    }
}
