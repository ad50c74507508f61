/*
 * Drives the FFT wrappers with synthetic sines and noise and compares the results with known
 * answers. The 2D wrapper runs forward, filter and inverse on one stored grid, and the
 * short-window analysis runs insert, resample and compute before its spectra are read.
 */
package com.SoldeBex.FFT;

import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** FFT round trips, phase rotation, spike removal, the f-k filter and the short-window spectra. */
class FFTWrapperTest {

    /**
     * Returns sin(2π f i + phase) with f in cycles per sample, so 8 / 256 puts exactly 8 cycles in
     * the trace.
     */
    static float[] sine(int n, double cyclesPerSample, double phase) {
        float[] s = new float[n];
        for (int i = 0; i < n; i++) s[i] = (float) Math.sin(2 * Math.PI * cyclesPerSample * i + phase);
        return s;
    }

    @Test
    void phaseRotationAndSpikes() {
        int n = 256;
        FFT_1D_Wrapper fft = new FFT_1D_Wrapper(32);   // re-plans for the trace length
        float[] x = sine(n, 8.0 / n, 0.3);
        float[] y = x.clone();
        fft.rotatePhase(0f, y);                         // round trip
        for (int i = 0; i < n; i++) assertEquals(x[i], y[i], 1e-5);
        fft.rotatePhase((float) (Math.PI / 2), y);      // quadrature of sin is -cos
        float[] expected = sine(n, 8.0 / n, 0.3 - Math.PI / 2);
        for (int i = 0; i < n; i++) assertEquals(expected[i], y[i], 1e-4);
        fft.rotatePhase((float) (Math.PI / 2), y);      // twice: -x
        for (int i = 0; i < n; i++) assertEquals(-x[i], y[i], 1e-4);

        // A fixed seed gives the same noise, and so the same spike ratio, on every run.
        Random random = new Random(7);
        float[] noise = new float[n];
        for (int i = 0; i < n; i++) noise[i] = (float) random.nextGaussian();
        float[] noisy = noise.clone();
        float[] tone = sine(n, 40.0 / n, 0);
        // Adds a tone of amplitude 20 at bin 40 to unit noise; the tone energy is 400 times the
        // sum of the tone squared.
        for (int i = 0; i < n; i++) noisy[i] += 20 * tone[i];
        assertTrue(fft.computeFrequencySpike(noisy) > 10 * fft.computeFrequencySpike(noise));
        fft.removeFrequencySpikes(noisy, 5f);
        // What is left after removal must differ from the pure noise by less than 1% of the tone's
        // energy.
        double residual = 0, toneEnergy = 0;
        for (int i = 0; i < n; i++) { residual += (noisy[i] - noise[i]) * (noisy[i] - noise[i]); toneEnergy += 400 * tone[i] * tone[i]; }
        assertTrue(residual < 0.01 * toneEnergy);
    }

    @Test
    void wavenumberFilterKeepsCoherentEnergy() {
        int samples = 64, traces = 16;
        FFT_2D_Wrapper fk = new FFT_2D_Wrapper();
        fk.setExternalDimensions(samples, traces);
        // All 16 traces share this wavelet, so its energy sits at wavenumber 0, and each filtered
        // trace must match it within 1e-4.
        float[] wavelet = sine(samples, 5.0 / samples, 0);
        for (int t = 0; t < traces; t++) {
            float[] trace = wavelet.clone();
            for (int i = 0; i < samples; i++) trace[i] += (t % 2 == 0 ? 1 : -1) * 0.5f;   // Nyquist wavenumber noise
            fk.insertColumn_Float(t, trace);
        }
        fk.forward();
        fk.filter(0.2, 0.2);
        fk.inverse();
        float[] out = new float[samples];
        for (int t = 0; t < traces; t++) {
            fk.getColumn_Float(t, out);
            for (int i = 0; i < samples; i++) assertEquals(wavelet[i], out[i], 1e-4);
        }
    }

    @Test
    void shortWindowSpectraPeakAtTheTone() {
        FFT_ShortWindowAnalysis analysis = new FFT_ShortWindowAnalysis();
        float dt = 2f;                    // ms
        // 50 Hz at 2 ms is 50 * 2 / 1000 = 0.1 cycles per sample, and 500 samples span 1 s.
        float[] trace = sine(500, 50 * dt / 1000.0, 0);   // 50 Hz
        analysis.insertTraceData(trace, 0.0, dt);
        analysis.computeResampledTrace();
        analysis.computeAllData(64f, 12f, true);
        float[][] spectra = analysis.fftAmp();
        // There is one spectrum per input sample.
        assertEquals(500, spectra.length);
        float df = analysis.frequencyIncrement();
        float[] middle = spectra[250];
        // The search skips bin 0 and stops at half the spectrum, and the peak bin times
        // frequencyIncrement must be 50 Hz within one bin.
        int peak = 1;
        for (int k = 1; k <= middle.length / 2; k++) if (middle[k] > middle[peak]) peak = k;
        assertEquals(50.0, peak * df, df);
    }
}
