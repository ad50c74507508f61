/*
 * Notch amplitude for ButterworthFilter; its settings are the centre frequency and the width.
 */
package com.BrasaLin.Math.Filter;

/**
 * Notch design: removes a band of the given width (Hz) around one frequency (Hz), e.g. power-line noise, with cosine
 * flanks; everything else passes.
 */
public class SmoothingFilter implements FrequencyResponse {

    private double frequency = 60;
    private double bandwidth = 2;

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public void setBandwidth(float bandwidth) {
        this.bandwidth = Math.abs(bandwidth);
    }

    @Override
    public double response(double f) {
        // With 60 Hz and width 2: zero within 59 to 61 Hz, 0.5 at 61.5, full from 62 up; each
        // flank is half the width.
        double distance = Math.abs(Math.abs(f) - frequency);
        // The floor keeps a zero width from dividing by zero.
        double half = Math.max(bandwidth / 2.0, 1e-9);
        if (distance >= 2 * half) return 1.0;
        if (distance <= half) return 0.0;
        return 0.5 - 0.5 * Math.cos(Math.PI * (distance - half) / half);
    }

    @Override
    public double[] settings() {
        return new double[] { frequency, bandwidth };
    }
}
