/*
 * Works in three steps that must run in order: insertTraceData stores the trace,
 * computeResampledTrace aligns it to the grid, and computeAllData builds the spectra. fftAmp and
 * frequencyIncrement then report those spectra, and they stay as they are until the next
 * computeAllData.
 */
package com.SoldeBex.FFT;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Short-window (time-frequency) spectral analysis of one trace: for every sample the amplitude spectrum of a short
 * window around it. Sample interval and window lengths are in milliseconds, frequencies in Hz.
 */
public class FFT_ShortWindowAnalysis {

    private float[] trace = new float[0];
    private float[] resampled = new float[0];
    private double firstCoordinate;
    private float sampleInterval = 1f;
    private float[][] amplitudes = new float[0][];
    private int fftLength = 1;

    /** Takes a copy of a trace, the time of its first sample and its sample interval. */
    public void insertTraceData(float[] data, double firstCoord, float dt) {
        trace = Arrays.copyOf(data, data.length);
        firstCoordinate = firstCoord;
        // A non-positive interval is replaced by 1 ms.
        sampleInterval = (dt > 0f) ? dt : 1f;
    }

    /**
     * Puts the trace on the regular time grid of its sample interval (first sample at a whole multiple of it), by
     * linear interpolation; a trace that starts on the grid stays as it is.
     */
    public void computeResampledTrace() {
        int n = trace.length;
        resampled = new float[n];
        // Example: with the first sample at 10.3 ms and a 2 ms interval, the grid starts at 10 ms
        // and the offset is -0.15, so output sample i is read at position i - 0.15 of the stored
        // trace.
        double gridStart = Math.rint(firstCoordinate / sampleInterval) * sampleInterval;
        double offset = (gridStart - firstCoordinate) / sampleInterval;
        for (int i = 0; i < n; i++) {
            double position = i + offset;
            int below = (int) Math.floor(position);
            double weight = position - below;
            // Positions beyond the ends read the end samples through the clamp in sample, so a
            // negative position yields trace[0].
            float a = sample(below), b = sample(below + 1);
            resampled[i] = (float) (a + (b - a) * weight);
        }
    }

    private float sample(int index) {
        if (trace.length == 0) return 0f;
        index = Math.max(0, Math.min(trace.length - 1, index));
        return trace[index];
    }

    /**
     * Amplitude spectra of windows of window ms, placed every (window - overlap) ms along the trace; each sample
     * gets the spectrum of the window centred nearest to it.
     *
     * @param taper whether each window is tapered (Hann) before its transform
     */
    public void computeAllData(float window, float overlap, boolean taper) {
        int n = resampled.length;
        // A window has at least four samples; 50 ms at 2 ms gives 25.
        int windowSamples = Math.max(4, Math.round(window / sampleInterval));
        // An overlap equal to or longer than the window still advances one sample. For example, 50
        // ms with a 30 ms overlap at 2 ms gives a step of 10.
        int step = Math.max(1, Math.round((window - overlap) / sampleInterval));
        // Gives the smallest power of two that is at least windowSamples: 25 gives 16 << 1 = 32,
        // and 32 stays 32.
        fftLength = Integer.highestOneBit(windowSamples - 1) << 1;
        FloatFFT_1D fft = new FloatFFT_1D(fftLength);
        amplitudes = new float[n][];
        // Windows are centred at 0, step, 2 step and so on: 101 samples with step 10 give 11
        // windows, the last centred on sample 100. An empty trace gives none.
        int windows = (n <= 0) ? 0 : (n - 1) / step + 1;
        float[][] spectra = new float[windows][];
        float[] buffer = new float[2 * fftLength];
        for (int w = 0; w < windows; w++) {
            int centre = w * step;
            Arrays.fill(buffer, 0f);
            for (int j = 0; j < windowSamples; j++) {
                // The window is centred on centre; its parts outside the trace are zero, and the
                // rest of the buffer is zero padding up to fftLength.
                int index = centre - windowSamples / 2 + j;
                float value = (index >= 0 && index < n) ? resampled[index] : 0f;
                // The Hann weight is taken at half-sample positions, so no weight is exactly zero.
                if (taper) value *= (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * (j + 0.5) / windowSamples));
                buffer[j] = value;
            }
            fft.realForwardFull(buffer);
            float[] amplitude = new float[fftLength];
            for (int k = 0; k < fftLength; k++)
                amplitude[k] = (float) Math.hypot(buffer[2 * k], buffer[2 * k + 1]);
            spectra[w] = amplitude;
        }
        for (int i = 0; i < n; i++)
            amplitudes[i] = spectra[Math.min(windows - 1, (i + step / 2) / step)];
    }

    /** One amplitude spectrum (full FFT length, index k at k times {@link #frequencyIncrement()}) per sample. */
    public float[][] fftAmp() {
        // Each spectrum also holds the mirrored bins above fftLength / 2.
        return amplitudes;
    }

    /** Frequency step of the spectra in Hz. */
    public float frequencyIncrement() {
        // Example: 32 points at 2 ms give 1000 / 64 = 15.625 Hz.
        return 1000f / (fftLength * sampleInterval);
    }
}
