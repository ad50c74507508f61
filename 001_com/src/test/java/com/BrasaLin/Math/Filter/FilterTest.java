/*
 * Measures the amplitude response of a 151-point ButterworthFilter by filtering unit sines of
 * chosen frequencies. The filter is checked first with a band-pass designer, then with a notch
 * set, then with a low-pass stage set, all on the same filter object.
 */
package com.BrasaLin.Math.Filter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The FIR filters pass and reject the right frequencies. */
class FilterTest {

    static final float DT = 2f;   // ms, Nyquist 250 Hz
    static final int N = 1000;

    /** Gain of the filter for a sine of frequency f, measured in the middle of the trace. */
    static double gain(ButterworthFilter filter, double f) {
        float[] s = new float[N];
        for (int i = 0; i < N; i++) s[i] = (float) Math.sin(2 * Math.PI * f * i * DT / 1000.0);
        filter.apply(s, N);
        double sum = 0;
        for (int i = 300; i < 700; i++) sum += s[i] * s[i];
        return Math.sqrt(sum / 400) * Math.sqrt(2);
    }

    @Test
    void bandpassNotchAndLowPass() {
        ButterworthFilter filter = new ButterworthFilter();
        filter.setSampleInterval(DT);
        filter.setLength(151);

        FilterDesigner band = new FilterDesigner();
        band.setCorners(10, 20, 40, 60);
        filter.setDesigner(band);
        assertEquals(1.0, gain(filter, 30), 0.03);
        assertTrue(gain(filter, 3) < 0.03);
        assertTrue(gain(filter, 100) < 0.03);
        assertEquals(0.5, gain(filter, 50), 0.08);     // half way down the upper flank

        SmoothingFilter notch = new SmoothingFilter();
        notch.setFrequency(60);
        notch.setBandwidth(10);
        filter.setSmoothingFilter(notch);
        assertTrue(gain(filter, 60) < 0.05);
        assertEquals(1.0, gain(filter, 20), 0.03);
        assertEquals(1.0, gain(filter, 120), 0.03);

        FilterStage lowPass = new FilterStage();
        lowPass.setCutoff(40);
        lowPass.setOrder(6);
        filter.setStage(lowPass);
        assertEquals(1.0, gain(filter, 10), 0.03);
        // At the cutoff the expected gain is √0.5 ≈ 0.707.
        assertEquals(Math.sqrt(0.5), gain(filter, 40), 0.05);
        assertTrue(gain(filter, 120) < 0.03);
    }
}
