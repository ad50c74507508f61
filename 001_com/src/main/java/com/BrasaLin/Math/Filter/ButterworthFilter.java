/*
 * Builds a zero-phase FIR kernel from whichever FrequencyResponse was set last and convolves
 * traces with it. kernel() caches the kernel and rebuilds it only when the odd length, the sample
 * interval or the design's settings values change, so apply() can be called trace after trace
 * without redoing the design.
 */
package com.BrasaLin.Math.Filter;

import java.util.Arrays;

/**
 * Zero-phase FIR filter of a trace. The amplitude response comes from the design last given
 * ({@link #setDesigner band-pass}, {@link #setSmoothingFilter notch} or {@link #setStage Butterworth low-pass});
 * the kernel is that response sampled finely, transformed to a symmetric impulse response, cut to the filter length
 * and tapered (Hann). Sample intervals are in milliseconds.
 */
public class ButterworthFilter {

    private FrequencyResponse design = new FilterStage();
    private int length = 21;
    private float sampleInterval = 1f;

    private float[] kernel;
    private double[] kernelSettings;
    private int kernelLength;
    private float kernelInterval;

    public void setDesigner(FilterDesigner designer) {
        design = designer;
    }

    public void setSmoothingFilter(SmoothingFilter smoothing) {
        design = smoothing;
    }

    public void setStage(FilterStage stage) {
        design = stage;
    }

    /** Number of kernel points (made odd, at least 3). */
    public void setLength(int length) {
        this.length = length;
    }

    public void setSampleInterval(float sampleInterval) {
        if (sampleInterval > 0f) this.sampleInterval = sampleInterval;
    }

    /** The kernel for the current design, length and sample interval. */
    public float[] kernel() {
        // Forces an odd count of at least 3: 20 becomes 21, 21 stays, 0 becomes 3.
        int n = Math.max(3, length | 1);
        double[] settings = design.settings();
        // Settings are compared by value, since the designs return a new array on each call.
        if (kernel != null && n == kernelLength && sampleInterval == kernelInterval && Arrays.equals(settings, kernelSettings))
            return kernel;
        int half = n / 2;
        // A power of two above 8 n and at least 1024: n = 21 gives 1024, n = 201 gives 2048.
        int points = Math.max(1024, Integer.highestOneBit(8 * n) << 1);
        // Intervals are in ms, so 2 ms gives a Nyquist of 250 Hz.
        double nyquist = 500.0 / sampleInterval;
        double[] h = new double[half + 1];
        // zero-phase impulse response of the sampled amplitude response (cosine series)
        for (int j = 0; j <= points / 2; j++) {
            double amplitude = design.response(nyquist * j / (points / 2.0));
            if (amplitude == 0.0) continue;
            // The DC and Nyquist bins appear once in the real, even spectrum; every other bin
            // stands for itself and its mirror.
            double weight = (j == 0 || j == points / 2) ? 1.0 : 2.0;
            for (int k = 0; k <= half; k++)
                h[k] += weight * amplitude * Math.cos(2.0 * Math.PI * j * k / points);
        }
        float[] result = new float[n];
        for (int k = -half; k <= half; k++) {
            // Hann over half + 1, so the end points are not zeroed: with half = 10 the outer taper
            // is about 0.02.
            double taper = 0.5 + 0.5 * Math.cos(Math.PI * k / (half + 1));
            result[k + half] = (float) (h[Math.abs(k)] / points * taper);
        }
        // The cached array itself is returned, so a caller that changes it changes later
        // filtering.
        kernel = result;
        kernelSettings = settings;
        kernelLength = n;
        kernelInterval = sampleInterval;
        return kernel;
    }

    /** Filters the first count samples in place (samples beyond the trace count as zero). */
    public void apply(float[] samples, int count) {
        float[] k = kernel();
        int half = k.length / 2;
        count = Math.min(count, samples.length);
        // Reads from a copy, because the output overwrites samples that later sums still need; the
        // count must not be negative.
        float[] input = Arrays.copyOf(samples, count);
        for (int i = 0; i < count; i++) {
            double sum = 0;
            int from = Math.max(-half, -i), to = Math.min(half, count - 1 - i);
            for (int j = from; j <= to; j++)
                sum += k[j + half] * input[i + j];
            samples[i] = (float) sum;
        }
    }
}
