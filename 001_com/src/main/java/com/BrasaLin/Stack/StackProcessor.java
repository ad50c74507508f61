/*
 * Computes a semblance panel for the gather of a shared TraceStack and turns it into output rows.
 * outputSize, getSemblance, peakVelocity, write, fillHva and the axis getters read only the arrays
 * that compute replaces, so they give empty results until compute has run. The setters store
 * values and raise dirty without recomputing, so callers check dirty and call compute themselves.
 * initialize starts a profile, and each later fillHva appends one position to firstAxis. Scaling
 * by gain happens in write and fillHva at call time.
 */
package com.BrasaLin.Stack;

import java.util.ArrayList;

/**
 * Semblance analysis of the gather held by a {@link TraceStack}: for each scanned velocity v and intercept time t0
 * the semblance of the traces along t = t0 + 1000 |x| / v,
 * <pre>  S(t0, v) = sum_w (sum_k a_k)^2 / (N sum_w sum_k a_k^2)</pre>
 * over a window of samples around t0 and the N traces in the offset range. S is 1 where all traces carry the same
 * signal along the line and near 0 for noise.
 * <p>
 * Scanned velocities: the velocity range when it is valid (minimum above 0, maximum above it), else the low-cut
 * range. The low-cut range also weights the result: 1 inside it, falling to 0 over the taper width (m/s) outside
 * it. The semblance is smoothed along the velocity axis over {@code smoothing} steps. Values written or filled
 * are S scaled by gain / 25 and clipped to [0, 1].
 */
public class StackProcessor {

    /** set when parameters change and the results are out of date */
    public boolean dirty = true;

    /**
     * The gather is read through this reference at each compute, so traces added to it or cleared
     * from it later show up in the next compute.
     */
    protected final TraceStack stack;

    /**
     * Zero by default, so scanRange falls back to the low-cut range until setVelocityRange
     * supplies a valid range.
     */
    protected double minVelocity = 0, maxVelocity = 0;
    protected double minLowCut = 1000, maxLowCut = 7000;
    protected int taperWidth = 50;
    protected double minOffset = 100, maxOffset = 2000;
    protected double smoothing = 8;
    protected double gain = 25;

    /** [velocity][sample] of the last compute */
    protected float[][] semblance = new float[0][0];
    protected double[] velocities = new double[0];
    protected double[] times = new double[0];
    protected final ArrayList<Double> positions = new ArrayList<Double>();

    public StackProcessor(TraceStack stack) {
        this.stack = stack;
    }

    public void setVelocityRange(double min, double max) {
        minVelocity = min;
        maxVelocity = max;
        dirty = true;
    }

    public void setLowCutRange(double min, double max) {
        minLowCut = min;
        maxLowCut = max;
        dirty = true;
    }

    public void setTaperWidth(int width) {
        taperWidth = width;
        dirty = true;
    }

    public void setOffsetRange(double min, double max) {
        minOffset = min;
        maxOffset = max;
        dirty = true;
    }

    public void setSmoothing(double steps) {
        smoothing = steps;
        dirty = true;
    }

    public void setGain(double gain) {
        this.gain = gain;
        dirty = true;
    }

    /** starts a profile of rows gathers: the file (when given) is emptied and the rows' positions forgotten */
    public void initialize(int rows, SemblanceFile file) throws Exception {
        positions.clear();
        if (file != null)
            file.reset(rows);
    }

    /** the scanned velocity range {min, max} */
    public double[] scanRange() {
        // Both tests are needed. For example, setVelocityRange(3000, 2000) fails the second test,
        // so the scan uses the low-cut range (1000 to 7000 by default).
        if (minVelocity > 0 && maxVelocity > minVelocity)
            return new double[] { minVelocity, maxVelocity };
        return new double[] { minLowCut, maxLowCut };
    }

    /** weight of a velocity by the low-cut range and its taper */
    public double lowCutWeight(double v) {
        double outside = v < minLowCut ? minLowCut - v : v > maxLowCut ? v - maxLowCut : 0.0;
        if (outside <= 0)
            return 1.0;
        // A zero or negative taper makes the cut hard: every velocity outside the range gets
        // weight 0.
        if (taperWidth <= 0 || outside >= taperWidth)
            return 0.0;
        // Raised-cosine falloff. With the default taper of 50 m/s and a low cut starting at 1000,
        // v = 975 lies 25 outside and gets 0.5 * (1 + cos(pi / 2)) = 0.5.
        return 0.5 * (1.0 + Math.cos(Math.PI * outside / taperWidth));
    }

    /**
     * Computes the semblance of the stack's gather.
     *
     * @param velocityCount number of velocities scanned, evenly over the scan range
     * @param halfWindow the window runs from halfWindow samples before to halfWindow samples after t0
     */
    public void compute(int velocityCount, int halfWindow) {
        double[] range = scanRange();
        // At least two velocities, so n - 1 below is never zero. With a scan range of 1000 to 7000
        // and n = 7, the velocities are 1000, 2000, ..., 7000.
        int n = Math.max(velocityCount, 2);
        velocities = new double[n];
        for (int v = 0; v < n; v++)
            velocities[v] = range[0] + (range[1] - range[0]) * v / (n - 1);
        int samples = stack.getSampleCount();
        times = new double[samples];
        for (int i = 0; i < samples; i++)
            times[i] = stack.getStartTime() + i * stack.getSampleInterval();

        // The traces are chosen once, so every velocity sums the same N traces and N in the
        // denominator stays constant.
        ArrayList<Integer> traces = new ArrayList<Integer>();
        for (int k = 0; k < stack.size(); k++)
            if (stack.inRange(k, minOffset, maxOffset))
                traces.add(k);

        float[][] raw = new float[n][samples];
        // With no trace in range or no samples, raw stays all zero, and the panel comes out zero
        // but still sized n by samples.
        if (!traces.isEmpty() && samples > 0) {
            double[] sum = new double[samples];
            double[] energy = new double[samples];
            for (int v = 0; v < n; v++) {
                java.util.Arrays.fill(sum, 0);
                java.util.Arrays.fill(energy, 0);
                for (int k : traces) {
                    // TraceStack stores offsets as absolute values, so the shift is never
                    // negative; 2000 m at 4000 m/s gives 500 ms.
                    double shift = 1000.0 * stack.getOffset(k) / velocities[v];
                    for (int i = 0; i < samples; i++) {
                        double a = stack.valueAt(k, times[i] + shift);
                        sum[i] += a;
                        energy[i] += a * a;
                    }
                }
                for (int i = 0; i < samples; i++) {
                    double num = 0, den = 0;
                    // The window is cut at the trace ends rather than padded, so the first and
                    // last samples sum fewer terms. halfWindow 0 gives the plain single-sample
                    // ratio.
                    for (int j = Math.max(0, i - halfWindow); j <= Math.min(samples - 1, i + halfWindow); j++) {
                        num += sum[j] * sum[j];
                        den += energy[j];
                    }
                    // Dividing by the trace count makes identical traces give 1: N traces of
                    // amplitude a give (N a)^2 / (N * N a^2) = 1.
                    raw[v][i] = den > 0 ? (float) (num / (traces.size() * den)) : 0f;
                }
            }
        }

        // smoothing is rounded and then halved, so 8 gives half = 4 and a window of up to 9
        // velocities, while 1 gives half = 0 and no smoothing.
        int half = Math.max(0, (int) Math.round(smoothing) / 2);
        semblance = new float[n][samples];
        for (int v = 0; v < n; v++) {
            double weight = lowCutWeight(velocities[v]);
            for (int i = 0; i < samples; i++) {
                double total = 0;
                int count = 0;
                // The window is cut at the ends of the velocity axis and divided by its real
                // count, so edge velocities average fewer neighbours.
                for (int u = Math.max(0, v - half); u <= Math.min(n - 1, v + half); u++) {
                    total += raw[u][i];
                    count++;
                }
                // The low-cut weight is applied after smoothing, so a velocity beyond the taper is
                // zeroed even when its smoothed neighbours are not.
                semblance[v][i] = (float) (weight * total / count);
            }
        }
        dirty = false;
    }

    /** the number of velocities of the last compute (the length of a row filled by {@link #fillHva}) */
    public int outputSize() {
        return velocities.length;
    }

    /** the semblance of the last compute, [velocity][sample], unscaled */
    public float[][] getSemblance() {
        return semblance;
    }

    protected float scaled(double s) {
        // The default gain of 25 leaves S unchanged; gain 50 doubles it, so S = 0.6 is written as
        // 1.
        return (float) Math.max(0.0, Math.min(1.0, s * gain / 25.0));
    }

    /** the velocity (m/s) with the highest semblance over all intercept times; 0 before compute */
    public double peakVelocity() {
        // Semblance is never negative, so the first sample always beats -1. Ties keep the lower
        // velocity index.
        double best = -1, bestV = 0;
        for (int v = 0; v < velocities.length; v++)
            for (float s : semblance[v])
                if (s > best) {
                    best = s;
                    bestV = velocities[v];
                }
        return bestV;
    }

    /** writes the scaled semblance panel (velocity by velocity, each over time) as one row of the file */
    public void write(int row, SemblanceFile file) throws Exception {
        int samples = times.length;
        // The row is velocity-major: entry v * samples + i holds velocity v at intercept time i,
        // giving outputSize() * times.length values.
        float[] values = new float[velocities.length * samples];
        for (int v = 0; v < velocities.length; v++)
            for (int i = 0; i < samples; i++)
                values[v * samples + i] = scaled(semblance[v][i]);
        file.writeRow(row, values);
    }

    /**
     * Fills one row of the horizontal velocity analysis: for each velocity the largest scaled semblance over the
     * intercept times; the row's position along the profile is kept for {@link #firstAxis()}.
     */
    public void fillHva(double position, float[] row) {
        positions.add(position);
        // A row shorter than the velocity count is filled only up to its length; a longer row
        // keeps its extra entries unchanged.
        for (int v = 0; v < Math.min(row.length, velocities.length); v++) {
            float best = 0f;
            for (float s : semblance[v])
                best = Math.max(best, s);
            row[v] = scaled(best);
        }
    }

    /** positions along the profile of the rows filled since {@link #initialize} */
    public double[] firstAxis() {
        double[] out = new double[positions.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = positions.get(i);
        return out;
    }

    /** the scanned velocities (m/s) */
    public double[] secondAxis() {
        // Returns copies, so callers cannot change the axes that write and fillHva use.
        return velocities.clone();
    }

    /** the intercept times (ms) of the semblance samples */
    public double[] getTimes() {
        return times.clone();
    }
}
