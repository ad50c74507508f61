/*
 * Supplies the band-pass amplitudes ButterworthFilter samples; settings() hands back the sorted
 * corners, which serve as its cache key.
 */
package com.BrasaLin.Math.Filter;

/**
 * Trapezoid (Ormsby) band-pass design: nothing below the first corner, a cosine rise to the second, full pass to the
 * third and a cosine fall to the fourth corner (Hz).
 */
public class FilterDesigner implements FrequencyResponse {

    private double lowCut = 5, lowPass = 10, highPass = 35, highCut = 45;

    public void setCorners(float corner1, float corner2, float corner3, float corner4) {
        float[] c = { corner1, corner2, corner3, corner4 };
        // Sorted, so the corners may be given in any order.
        java.util.Arrays.sort(c);
        lowCut = c[0];
        lowPass = c[1];
        highPass = c[2];
        highCut = c[3];
    }

    @Override
    public double response(double f) {
        f = Math.abs(f);
        if (f < lowCut || f > highCut) return 0.0;
        // With the defaults 5, 10, 35, 45, f = 7.5 and f = 40 both give 0.5.
        if (f < lowPass) return ramp((f - lowCut) / (lowPass - lowCut));
        if (f <= highPass) return 1.0;
        return ramp((highCut - f) / (highCut - highPass));
    }

    private static double ramp(double x) {
        // NaN input counts as full pass; otherwise x is clamped to 0..1.
        if (Double.isNaN(x)) return 1.0;
        return 0.5 - 0.5 * Math.cos(Math.PI * Math.max(0.0, Math.min(1.0, x)));
    }

    @Override
    public double[] settings() {
        return new double[] { lowCut, lowPass, highPass, highCut };
    }
}
