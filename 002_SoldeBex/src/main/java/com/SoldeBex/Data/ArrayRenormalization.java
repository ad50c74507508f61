/*
 * Rescales a trace's samples in place so that their amplitude is even along the trace, and
 * measures its noise and RMS levels. Each windowed operation first calls prepare, which snapshots
 * the input into original and builds a prefix-sum table in sums. It then reads levels only from
 * that snapshot while it overwrites data, so rescaled samples never feed later windows. mean turns
 * two prefix sums into a window average in constant time, while percentile levels copy the window
 * into the window scratch array and pick a rank with select. The scratch arrays are reused across
 * calls and only ever grow.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Amplitude balancing of trace samples held in a float array: automatic gain control, logarithmic amplification,
 * pre/post window renormalization, RMS normalization and a noise level estimate. All operations work in place on
 * the array and measure levels on the samples as they were before the call. Window lengths are given in samples.
 * <p>
 * An instance keeps scratch arrays between calls, so one instance should not be used by two threads at once.
 */
public class ArrayRenormalization {

    /**
     * Where the AGC window sits relative to the sample it scales.
     */
    public enum AgcMethod {
        /** the window is centred on the sample */
        Center,
        /** the sample is the last (bottom, latest) sample of the window: only earlier samples set its gain */
        Bottom
    }

    /** levels at or below this are treated as a zero level */
    protected static final double tinyLevel = 1.0e-30;

    /**
     * Snapshot of the samples of the current call. It may be longer than the data, so loops are
     * bounded by the data length and never by original.length.
     */
    protected float[] original = new float[0];
    /**
     * Prefix sums with one more entry than there are samples; sums[0] is always 0 so that any
     * window sum is sums[to] - sums[from].
     */
    protected double[] sums = new double[0];
    /**
     * Scratch space for percentile selection, reordered by select on every use.
     */
    protected float[] window = new float[0];

    public ArrayRenormalization() {
    }

    //===============================================================================================================
    //  Helpers

    /**
     * Copies the samples into {@link #original} and fills {@link #sums} with the running sums of the squared
     * (squares = true) or absolute samples: sums[i] holds the sum over samples 0 .. i-1.
     */
    protected void prepare(float[] data, boolean squares) {
        int n = data.length;
        if (this.original.length < n)
            this.original = new float[n];
        System.arraycopy(data, 0, this.original, 0, n);
        // Growing only when too short keeps the arrays from earlier calls. For data 1, -2, 3 with
        // squares, the table becomes 0, 1, 5, 14.
        if (this.sums.length < n + 1)
            this.sums = new double[n + 1];
        this.sums[0] = 0.0;
        for (int i = 0; i < n; i++) {
            double v = data[i];
            // Each square or magnitude is computed and accumulated in double rather than float.
            this.sums[i + 1] = this.sums[i] + (squares ? v * v : Math.abs(v));
        }
    }

    /** mean of the running-sum quantity over samples from .. to-1 (clipped to the array), 0 for an empty range */
    protected double mean(int from, int to, int n) {
        // Example with sums 0, 1, 5, 14 and n = 3: mean(1, 3, 3) needs no clipping and gives (14 -
        // 1) / 2 = 6.5, while mean(-2, 1, 3) clips from to 0 and gives 1.
        from = Math.max(0, from);
        to = Math.min(n, to);
        if (to <= from)
            return 0.0;
        return (this.sums[to] - this.sums[from]) / (to - from);
    }

    /**
     * The p-th percentile (0 < p <= 100) of the absolute values of original[from .. to-1].
     */
    protected double absolutePercentile(int from, int to, double p) {
        // Unlike mean, this method does not clip from and to, so callers must pass indices that
        // lie inside original.
        int count = to - from;
        if (count < 1)
            return 0.0;
        if (this.window.length < count)
            this.window = new float[count];
        for (int i = 0; i < count; i++)
            this.window[i] = Math.abs(this.original[from + i]);
        // Nearest-rank rule. For 5 values, p = 50 gives ceil(2.5) - 1 = 2, the third smallest (the
        // median), and p = 100 gives rank 4, the largest. The clamp that follows keeps a very
        // small p at rank 0.
        int rank = (int) Math.ceil(Math.min(100.0, p) / 100.0 * count) - 1;
        rank = Math.max(0, Math.min(count - 1, rank));
        return select(this.window, count, rank);
    }

    /** k-th smallest of values[0 .. count-1] (reorders the values) */
    protected static float select(float[] values, int count, int k) {
        // Quickselect with a Hoare-style partition: each pass splits values[low..high] around the
        // middle element and keeps only the side that holds index k, so the whole range is never
        // sorted.
        int low = 0;
        int high = count - 1;
        while (high > low) {
            float pivot = values[(low + high) >>> 1];
            int i = low;
            int j = high;
            while (i <= j) {
                while (values[i] < pivot) i++;
                while (values[j] > pivot) j--;
                if (i <= j) {
                    float t = values[i];
                    values[i] = values[j];
                    values[j] = t;
                    i++;
                    j--;
                }
            }
            // After a partition, everything up to j is <= pivot and everything from i on is >=
            // pivot. A k strictly between j and i is already at its final place and is returned at
            // once.
            if (k <= j) high = j;
            else if (k >= i) low = i;
            else return values[k];
        }
        return values[k];
    }

    //===============================================================================================================
    //  Operations

    /**
     * Automatic gain control: every sample is divided by the amplitude level of the window around it (see
     * {@link AgcMethod}). The level is the RMS of the window, or, for a percentile above 0, that percentile of
     * the window's absolute amplitudes (50 is the median). Samples whose window is silent are left unchanged.
     *
     * @param data          the samples, changed in place
     * @param percentile    0 for the RMS level, otherwise the percentile (up to 100) of the absolute amplitudes
     * @param windowSamples window length in samples (at least 1 is used)
     * @param method        window position
     */
    public void applyAGC(float[] data, float percentile, int windowSamples, AgcMethod method) {
        try {
            int n = data.length;
            if (n < 1)
                return;
            // A windowSamples of 0 or below becomes a one-sample window, whose RMS level is the
            // sample's own magnitude, so each non-silent sample becomes +1 or -1.
            int w = Math.max(1, windowSamples);
            prepare(data, true);
            for (int i = 0; i < n; i++) {
                // With Center and an even length, the window reaches one sample further back: w =
                // 4 at i = 10 covers samples 8 to 11. With Bottom at i = 0 and w = 4, only sample
                // 0 remains after clipping.
                int from = (method == AgcMethod.Bottom) ? i - w + 1 : i - w / 2;
                int to = from + w;
                // Clipping here is needed for absolutePercentile, which indexes original directly;
                // mean would clip on its own.
                from = Math.max(0, from);
                to = Math.min(n, to);
                double level = (percentile > 0.0f) ? absolutePercentile(from, to, percentile)
                        : Math.sqrt(mean(from, to, n));
                if (level > tinyLevel)
                    data[i] = (float) (this.original[i] / level);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so data may be left partly rescaled.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Logarithmic amplification: y = sign(x) * ln(1 + |x| / r), where r is the given fraction of the mean
     * absolute amplitude of the window centred on the sample. Amplitudes well below r are amplified almost
     * linearly, those above are compressed, so weak and strong parts of the trace end up on similar scales.
     *
     * @param data          the samples, changed in place
     * @param level         the fraction r of the local mean absolute amplitude (1e-6 is used for smaller values)
     * @param windowSamples length of the averaging window in samples (at least 1 is used)
     */
    public void applyLogAmp(float[] data, double level, int windowSamples) {
        try {
            int n = data.length;
            if (n < 1)
                return;
            int w = Math.max(1, windowSamples);
            double fraction = Math.max(1.0e-6, level);
            // Mean absolute values, not squares, set the reference for the logarithm.
            prepare(data, false);
            for (int i = 0; i < n; i++) {
                // Same centred window as the Center method of applyAGC. Example: x = 2, window
                // mean absolute value 4 and level 0.5 give reference 2 and y = ln(1 + 1) ≈ 0.693;
                // x = -2 gives -0.693.
                double reference = fraction * mean(i - w / 2, i - w / 2 + w, n);
                double x = this.original[i];
                // Unlike applyAGC, a silent window sets the sample to 0 instead of keeping it.
                if (reference <= tinyLevel) {
                    data[i] = 0.0f;
                    continue;
                }
                double y = Math.log1p(Math.abs(x) / reference);
                data[i] = (float) ((x < 0.0) ? -y : y);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Renormalizes with the RMS level of the window before the sample (pre window, the sample being the last one
     * of it) or, when symmetric, of the pre window together with the window after the sample (post window).
     * Levels are never taken below cutoff times the largest level of the trace, so quiet parts are not blown up.
     * Near the ends the windows are incomplete: with holdEnds the level of the nearest complete window is used
     * there instead, which keeps the ends from being boosted.
     *
     * @param data          the samples, changed in place
     * @param cutoff        smallest level, as a fraction of the largest level (0 .. 1)
     * @param windowSamples length of the pre and of the post window in samples (at least 1 is used)
     * @param holdEnds      use the nearest complete window's level near the ends
     * @param symmetric     use pre and post window instead of the pre window alone
     */
    public void applyPrePost(float[] data, float cutoff, int windowSamples, boolean holdEnds, boolean symmetric) {
        try {
            int n = data.length;
            if (n < 1)
                return;
            int w = Math.max(1, windowSamples);
            prepare(data, true);

            // first and last sample whose window(s) are complete
            int firstFull = w - 1;
            // The pre window of sample k is k-w+1 .. k, which is complete from k = w-1 on. With
            // the post window it ends at k+w-1 and is complete up to k = n-w. Example: n = 10, w =
            // 3, symmetric gives complete windows for samples 2 to 7.
            int lastFull = symmetric ? n - w : n - 1;
            // A trace too short for any complete window keeps its clipped windows even when
            // holdEnds is set.
            boolean hold = holdEnds && firstFull <= lastFull;

            // Levels are stored because the floor depends on the largest level, which is known
            // only after all of them are computed.
            double[] levels = new double[n];
            double largest = 0.0;
            for (int i = 0; i < n; i++) {
                // With hold, samples before firstFull reuse the window of firstFull and samples
                // after lastFull reuse that of lastFull. In the example above, sample 0 takes the
                // level of samples 0 to 4, which is the symmetric window of sample 2.
                int k = hold ? Math.max(firstFull, Math.min(lastFull, i)) : i;
                int from = k - w + 1;
                int to = symmetric ? k + w : k + 1;
                levels[i] = Math.sqrt(mean(from, to, n));
                largest = Math.max(largest, levels[i]);
            }
            // A trace with no energy is left unchanged.
            if (largest <= tinyLevel)
                return;
            // A negative cutoff acts as 0, which means no floor. Example: largest 4 and cutoff
            // 0.25 give a floor of 1, so a level of 0.2 is raised to 1 and that sample is divided
            // by 1 instead of by 0.2.
            double floor = Math.max(0.0, cutoff) * largest;
            for (int i = 0; i < n; i++) {
                double level = Math.max(levels[i], floor);
                if (level > tinyLevel)
                    data[i] = (float) (this.original[i] / level);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Noise level of a trace: the RMS amplitude of its first windowSamples samples (the part before the arrivals)
     * relative to the largest absolute amplitude of the whole array. 0 for a silent array, at most 1.
     *
     * @param data          the samples (not changed)
     * @param windowSamples length of the noise window in samples (clipped to the array)
     */
    public float computeNoiseLevel(float[] data, int windowSamples) {
        try {
            int n = data.length;
            if (n < 1)
                return 0.0f;
            // The window is clipped to 1 .. n, so a windowSamples longer than the trace uses the
            // whole trace.
            int w = Math.max(1, Math.min(n, windowSamples));
            double sum = 0.0;
            for (int i = 0; i < w; i++)
                sum += (double) data[i] * data[i];
            double peak = 0.0;
            for (int i = 0; i < n; i++)
                peak = Math.max(peak, Math.abs(data[i]));
            if (peak <= tinyLevel)
                return 0.0f;
            // The result cannot exceed 1, because the RMS of some samples is never above their
            // largest magnitude. Example: samples 0.1, -0.1, 1 with w = 2 give 0.1 / 1 = 0.1.
            return (float) (Math.sqrt(sum / w) / peak);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0f;
        }
    }

    /**
     * Scales the samples to an RMS amplitude of 1 (a silent array is left as it is).
     *
     * @return the RMS amplitude before scaling
     */
    public float rms(float[] data) {
        try {
            int n = data.length;
            if (n < 1)
                return 0.0f;
            double sum = 0.0;
            for (float v : data)
                sum += (double) v * v;
            double level = Math.sqrt(sum / n);
            if (level > tinyLevel) {
                for (int i = 0; i < n; i++)
                    data[i] = (float) (data[i] / level);
            }
            // Because the level before scaling is returned, multiplying by it restores the
            // original amplitudes. A silent array is untouched and returns its near-zero level.
            return (float) level;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0f;
        }
    }
}
