/*
 * Aligns the live traces of an ensemble to a pilot trace by cross-correlation, shifting each
 * trace's samples in place. apply takes the first live trace's time axis as the reference. It
 * builds the pilot either by resampling the StackLine trace nearest the ensemble's position onto
 * that axis, or by averaging the ensemble through stack. Each live trace then gets its best lag
 * from bestLag and is moved by shiftSamples. The applied shifts stay available through getShifts
 * until the next apply.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;

/**
 * Residual moveout against a stack: every trace of an ensemble is cross-correlated with a pilot trace and moved by
 * the time shift (within a largest shift) that lines it up with the pilot. The pilot is the stacked trace of the
 * {@link StackLine} at the ensemble's position (mean CMP position of its traces, else the line's selected location)
 * when the line holds stacked traces, otherwise the ensemble's own stack.
 */
public class StackEngine {

    /** the shifts (ms, positive = moved later) applied to the traces by the last {@link #apply}; 0 for skipped traces */
    protected double[] shifts = new double[0];

    public double[] getShifts() {
        // Returns a copy, so callers cannot change the recorded shifts.
        return shifts.clone();
    }

    /**
     * Lines the traces up with the pilot.
     *
     * @param ensemble    the traces, changed in place (samples move inside each trace's time window)
     * @param line        the stack whose stacked trace is the pilot; null or without traces: the ensemble's own stack
     * @param windowStart time (ms) from which the traces are compared with the pilot
     * @param maxShift    largest shift (ms) either way
     * @return false when the ensemble has no live trace with samples
     */
    public boolean apply(Ensemble ensemble, StackLine line, float windowStart, double maxShift) throws Exception {
        int count = ensemble.traceCount();
        // Reset before the live-trace check, so after a false return getShifts gives zeros, one
        // per trace.
        shifts = new double[count];
        int reference = -1;
        for (int k = 0; k < count && reference < 0; k++)
            if (isLive(ensemble.trace(k)))
                reference = k;
        if (reference < 0)
            return false;

        FloatArrayWrapper axis = ensemble.trace(reference).data();
        // Only the reference trace's first sample time, interval and length shape the pilot; every
        // other trace is compared with it index by index.
        float first = axis.getFirstSampleCoord_WithShifts();
        float interval = axis.getSampleInterval();
        int samples = axis.length();

        float[] pilot = null;
        if (line != null && line.hasTraces() && line.getSampleCount() > 0) {
            double[] position = position(ensemble, line);
            // The stored trace is moved onto the reference axis, so pilot[i] and trace[i] refer to
            // the same time.
            if (position != null)
                pilot = StackLine.resample(line.traceAt(position[0], position[1]), line.getSampleStart(),
                        line.getSampleInterval(), first, interval, samples);
        }
        if (pilot == null)
            pilot = stack(ensemble);

        // Gives the first sample index at or after the window start. Example: first 0 ms, interval
        // 4 ms and windowStart 10 ms give ceil(2.5) = 3; a start before the first sample gives 0.
        int windowFirst = Math.max(0, (int) Math.ceil((windowStart - first) / interval));
        // Example: maxShift 20 ms at 4 ms gives 5 samples either way; a maxShift under half an
        // interval gives 0, so only the zero lag is tried.
        int maxLag = Math.max(0, (int) Math.round(maxShift / interval));
        for (int k = 0; k < count; k++) {
            EnsembleTrace trace = ensemble.trace(k);
            if (!isLive(trace))
                continue;
            FloatArrayWrapper data = trace.data();
            double lag = bestLag(data.cloneData(), pilot, windowFirst, maxLag);
            if (lag == 0.0)
                continue;
            // A lag L means trace[i + L] best matches pilot[i], so the trace is L samples late and
            // is moved by -L intervals. Example: lag 2 at 4 ms gives -8 ms, which moves the
            // samples 8 ms earlier.
            shifts[k] = -lag * data.getSampleInterval();
            shiftSamples(data, shifts[k]);
        }
        return true;
    }

    protected static boolean isLive(EnsembleTrace trace) {
        // Traces without data, traces flagged killed or dead, and empty traces are skipped
        // everywhere, including the choice of the reference.
        return trace.hasData() && !trace.killed && !trace.dead && trace.data().length() > 0;
    }

    /**
     * The ensemble's stack: the mean of its live traces sample by sample, on the time axis of its first live trace
     * (shorter traces count where they have samples).
     */
    public float[] stack(Ensemble ensemble) {
        int length = 0;
        // The first live trace fixes the stack's length; longer traces are cut to it.
        for (int k = 0; k < ensemble.traceCount() && length == 0; k++)
            if (isLive(ensemble.trace(k)))
                length = ensemble.trace(k).data().length();
        float[] sum = new float[length];
        int[] fold = new int[length];
        for (int k = 0; k < ensemble.traceCount(); k++) {
            EnsembleTrace trace = ensemble.trace(k);
            if (!isLive(trace))
                continue;
            FloatArrayWrapper data = trace.data();
            int n = Math.min(length, data.length());
            for (int i = 0; i < n; i++) {
                sum[i] += data.get(i);
                fold[i]++;
            }
        }
        for (int i = 0; i < length; i++)
            if (fold[i] > 0)
                sum[i] /= fold[i];
        return sum;
    }

    /**
     * Map position of the ensemble: the mean CMP position of its traces (trace table entries of
     * {@link Tools_Ensemble}), else the line's selected location; null when neither is known.
     */
    protected static double[] position(Ensemble ensemble, StackLine line) throws Exception {
        // The CMP average is used only when both header entries resolve to a non-negative index.
        int xIndex = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpXName);
        int yIndex = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpYName);
        if (xIndex >= 0 && yIndex >= 0 && ensemble.traceCount() > 0) {
            double x = 0.0, y = 0.0;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                x += ensemble.trace(k).header().getDouble(xIndex);
                y += ensemble.trace(k).header().getDouble(yIndex);
            }
            // The mean runs over every trace, whether live or not.
            return new double[] { x / ensemble.traceCount(), y / ensemble.traceCount() };
        }
        // line is dereferenced here; apply calls this only with a non-null line.
        if (line.location != null)
            return new double[] { line.location.x, line.location.y };
        return null;
    }

    /**
     * The lag (samples, refined to a fraction by a parabola through the peak) within ±maxLag at which
     * trace[i + lag] matches pilot[i] best over the samples from windowFirst on; 0 when no lag correlates
     * positively.
     */
    public static double bestLag(float[] trace, float[] pilot, int windowFirst, int maxLag) {
        int n = Math.min(trace.length, pilot.length);
        // One slot per lag, at index lag + maxLag; with maxLag 0 only the zero lag is tried.
        double[] correlation = new double[2 * maxLag + 1];
        int best = -1;
        for (int lag = -maxLag; lag <= maxLag; lag++) {
            double sum = 0.0;
            for (int i = windowFirst; i < n; i++) {
                int j = i + lag;
                // Products that would reach past either end of the trace are dropped, so large
                // lags sum over fewer samples.
                if (j >= 0 && j < trace.length)
                    sum += trace[j] * (double) pilot[i];
            }
            correlation[lag + maxLag] = sum;
            // The strict > keeps the earliest, most negative lag among equal sums.
            if (best < 0 || sum > correlation[best])
                best = lag + maxLag;
        }
        if (best < 0 || correlation[best] <= 0.0)
            return 0.0;
        double lag = best - maxLag;
        // The refinement needs a neighbour on both sides, so a peak at ±maxLag stays a whole
        // number.
        if (best > 0 && best < correlation.length - 1) {
            double before = correlation[best - 1], peak = correlation[best], after = correlation[best + 1];
            double curvature = before - 2.0 * peak + after;
            if (curvature < 0.0)
                lag += 0.5 * (before - after) / curvature;
        }
        return lag;
    }

    /**
     * Moves the samples by shift ms (positive = later) inside the trace's time window, interpolating linearly;
     * samples moved in from outside the window are 0.
     */
    public static void shiftSamples(FloatArrayWrapper data, double shift) {
        int n = data.length();
        float[] input = data.cloneData();
        float[] output = new float[n];
        // Example: a shift of 6 ms at 4 ms gives 1.5, so output[i] is halfway between input[i-2]
        // and input[i-1].
        double offsetSamples = shift / data.getSampleInterval();
        for (int i = 0; i < n; i++) {
            double position = i - offsetSamples;
            int below = (int) Math.floor(position);
            double fraction = position - below;
            if (below < 0 || below > n - 1)
                continue;
            if (below == n - 1)
                output[i] = fraction < 1e-9 ? input[below] : 0.0F;
            else
                output[i] = (float) ((1.0 - fraction) * input[below] + fraction * input[below + 1]);
        }
        data.insertArray(output, n);
    }
}
