/*
 * Low-pass amplitude for ButterworthFilter.
 */
package com.BrasaLin.Math.Filter;

/**
 * Butterworth low-pass design: amplitude 1 / sqrt(1 + (f / cutoff)^(2 order)).
 */
public class FilterStage implements FrequencyResponse {

    private double cutoff = 35;
    private int order = 4;

    public void setCutoff(float cutoff) {
        this.cutoff = Math.abs(cutoff);
    }

    public void setOrder(int order) {
        this.order = Math.max(1, order);
    }

    @Override
    public double response(double f) {
        // At the cutoff the amplitude is about 0.707 for every order; at twice a 35 Hz cutoff,
        // order 4, it is 1/sqrt(257), about 0.062. A zero cutoff passes nothing.
        if (cutoff <= 0) return 0.0;
        return 1.0 / Math.sqrt(1.0 + Math.pow(Math.abs(f) / cutoff, 2.0 * order));
    }

    @Override
    public double[] settings() {
        return new double[] { cutoff, order };
    }
}
