/*
 * Transforms one trace at a time to its full complex spectrum, edits the spectrum and transforms
 * it back. Each public method calls forward, which replans when the trace length differs from the
 * last one. The method then works on the shared spectrum buffer and, where the trace changes,
 * calls inverse. Because the spectrum and the plan are fields, one instance must not process two
 * traces at the same time.
 */
package com.SoldeBex.FFT;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * One-dimensional FFT tools for single traces, on JTransforms: the size of a spectral spike, removal of spikes
 * (monochromatic noise) and constant phase rotation. The transform follows the length of the trace it is given; the
 * size passed to the constructor is the length it is planned for first.
 */
public class FFT_1D_Wrapper {

    private int length;
    private FloatFFT_1D fft;
    /**
     * Holds 2n floats: n complex values interleaved as re, im, with bin k at index 2k.
     */
    private float[] spectrum;

    public FFT_1D_Wrapper(int n) {
        // A size below 1 is raised to 1 so that the first plan is valid.
        plan(Math.max(1, n));
    }

    private void plan(int n) {
        // Keeps the plan and buffer when the length is unchanged, so repeated traces of one length
        // allocate nothing.
        if (fft != null && n == length) return;
        length = n;
        fft = new FloatFFT_1D(n);
        spectrum = new float[2 * n];
    }

    /** Full complex spectrum of a real trace into {@link #spectrum} (interleaved re, im). */
    private void forward(float[] trace) {
        plan(trace.length);
        // Zeroing first matters because realForwardFull takes its real input from the first n
        // entries of the 2n buffer.
        Arrays.fill(spectrum, 0f);
        System.arraycopy(trace, 0, spectrum, 0, trace.length);
        fft.realForwardFull(spectrum);
    }

    /** Real part of the inverse of {@link #spectrum} into the trace. */
    private void inverse(float[] trace) {
        // The inverse is scaled, so an unchanged spectrum gives the original trace back in the
        // real parts.
        fft.complexInverse(spectrum, true);
        for (int i = 0; i < trace.length; i++)
            trace[i] = spectrum[2 * i];
    }

    /** Amplitudes of the positive frequencies 0..n/2. */
    private float[] amplitudes() {
        int half = length / 2;
        float[] amplitude = new float[half + 1];
        for (int k = 0; k <= half; k++)
            amplitude[k] = (float) Math.hypot(spectrum[2 * k], spectrum[2 * k + 1]);
        return amplitude;
    }

    private static float median(float[] values, int from) {
        float[] sorted = Arrays.copyOfRange(values, from, values.length);
        Arrays.sort(sorted);
        if (sorted.length == 0) return 0f;
        // Returns the upper median for even counts: of four sorted values, the third is returned.
        return sorted[sorted.length / 2];
    }

    /**
     * Size of the strongest spectral spike of a trace: the largest amplitude of a non-zero frequency divided by the
     * median amplitude of all non-zero frequencies (1 for a flat spectrum, large for monochromatic noise).
     * The trace is not changed.
     */
    public float computeFrequencySpike(float[] trace) {
        // Traces shorter than four samples report no spike.
        if (trace.length < 4) return 0f;
        forward(trace);
        float[] amplitude = amplitudes();
        // Bin 0 (the mean) is left out of the median, just as it is left out of the maximum.
        float median = median(amplitude, 1);
        float max = 0f;
        for (int k = 1; k < amplitude.length; k++)
            max = Math.max(max, amplitude[k]);
        // A zero median combined with any energy counts as an unbounded spike.
        if (median <= 0f) return (max > 0f) ? Float.MAX_VALUE : 0f;
        return max / median;
    }

    /**
     * Removes spectral spikes in place: every non-zero frequency whose amplitude exceeds threshold times the median
     * amplitude is brought down to the median, keeping its phase.
     */
    public void removeFrequencySpikes(float[] trace, float threshold) {
        if (trace.length < 4) return;
        forward(trace);
        float[] amplitude = amplitudes();
        float median = median(amplitude, 1);
        float limit = threshold * median;
        for (int k = 1; k < amplitude.length; k++) {
            // Bins at or below the limit are kept. With threshold 3 and median 2, amplitudes up to
            // 6 are left alone, while a bin of 10 is scaled by 0.2 down to 2.
            if (amplitude[k] <= limit || amplitude[k] <= 0f) continue;
            float scale = median / amplitude[k];
            scaleBin(k, scale);
            // The mirror bin n - k is scaled too, so the spectrum stays conjugate-symmetric and
            // the inverse stays real. At the Nyquist bin of an even length, k equals its mirror
            // and is scaled only once.
            int mirror = length - k;
            if (mirror != k) scaleBin(mirror, scale);
        }
        inverse(trace);
    }

    private void scaleBin(int k, float scale) {
        spectrum[2 * k] *= scale;
        spectrum[2 * k + 1] *= scale;
    }

    /**
     * Rotates the phase of a trace in place by a constant angle: x cos(a) + H(x) sin(a), H the Hilbert transform.
     * An angle of pi/2 gives the quadrature trace.
     */
    public void rotatePhase(float radians, float[] trace) {
        if (trace.length < 2) return;
        forward(trace);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        for (int k = 0; k < length; k++) {
            float re = spectrum[2 * k], im = spectrum[2 * k + 1];
            // DC and Nyquist have no Hilbert part, so they are only scaled by cos; at pi/2 they
            // become zero.
            boolean zeroOrNyquist = (k == 0) || (2 * k == length);
            if (zeroOrNyquist) {
                spectrum[2 * k] = re * cos;
                spectrum[2 * k + 1] = im * cos;
            } else {
                // positive frequencies are multiplied by exp(-i a), negative ones by exp(+i a)
                float s = (2 * k < length) ? -sin : sin;
                spectrum[2 * k] = re * cos - im * s;
                spectrum[2 * k + 1] = re * s + im * cos;
            }
        }
        inverse(trace);
    }
}
