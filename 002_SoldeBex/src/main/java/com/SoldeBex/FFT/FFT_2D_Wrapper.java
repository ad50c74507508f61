/*
 * Holds one complex panel that is filled trace by trace, transformed, filtered across traces and
 * transformed back. The calls go in the order setExternalDimensions, insertColumn_Float for each
 * trace, forward, filter, inverse, then getColumn_Float. The panel and the plan are reused for
 * later panels of the same size.
 */
package com.SoldeBex.FFT;

import org.jtransforms.fft.FloatFFT_2D;

/**
 * Two-dimensional (frequency-wavenumber) FFT of a panel of traces, on JTransforms. The traces are the columns and the
 * samples the rows. {@link #filter(double, double)} keeps the low wavenumbers (energy that is coherent from trace to
 * trace) and takes away the rest, the incoherent noise.
 */
public class FFT_2D_Wrapper {

    private int rows;
    private int columns;
    /** Complex panel: row r holds columns interleaved (re, im). */
    private float[][] panel;
    private FloatFFT_2D fft;

    /** Size of the panel: samples per trace and number of traces (at least 2 each; a single one is padded with zeros). */
    public void setExternalDimensions(int samples, int traces) {
        samples = Math.max(2, samples);
        traces = Math.max(2, traces);
        // Reallocates only when the size changes; otherwise it zeroes the panel, so columns not
        // filled for this panel stay zero.
        if (panel == null || samples != rows || traces != columns) {
            rows = samples;
            columns = traces;
            panel = new float[rows][2 * columns];
            fft = new FloatFFT_2D(rows, columns);
        } else {
            for (float[] row : panel) java.util.Arrays.fill(row, 0f);
        }
    }

    /** Puts a trace into column index (samples beyond the panel are left out, missing ones are zero). */
    public void insertColumn_Float(int index, float[] trace) {
        int count = Math.min(rows, trace.length);
        for (int r = 0; r < rows; r++) {
            panel[r][2 * index] = (r < count) ? trace[r] : 0f;
            // The imaginary part is cleared because the trace is real.
            panel[r][2 * index + 1] = 0f;
        }
    }

    /** Copies column index (its real part) into the trace. */
    public void getColumn_Float(int index, float[] trace) {
        int count = Math.min(rows, trace.length);
        for (int r = 0; r < count; r++)
            trace[r] = panel[r][2 * index];
    }

    public void forward() {
        fft.complexForward(panel);
    }

    public void inverse() {
        // The inverse is scaled, so forward followed by inverse returns the panel.
        fft.complexInverse(panel, true);
    }

    /**
     * Wavenumber filter of the transformed panel: wavenumbers up to pass times the Nyquist wavenumber are kept,
     * the next taper times Nyquist fall off with a cosine, the rest is removed. All frequencies are treated alike.
     */
    public void filter(double pass, double taper) {
        double nyquist = columns / 2.0;
        for (int c = 0; c < columns; c++) {
            // Folds negative wavenumbers onto positive ones: with 8 traces, column 5 gets k = 3.
            int k = (c <= columns / 2) ? c : columns - c;
            double fraction = (nyquist > 0) ? k / nyquist : 0.0;
            double weight;
            // Example with 8 traces (Nyquist 4): k = 3 gives a fraction of 0.75, and pass 0.5 with
            // taper 0.5 gives weight 0.5 (1 + cos(pi/2)) = 0.5. With no taper, everything past
            // pass is removed.
            if (fraction <= pass) weight = 1.0;
            else if (taper > 0 && fraction < pass + taper)
                weight = 0.5 * (1.0 + Math.cos(Math.PI * (fraction - pass) / taper));
            else weight = 0.0;
            // Fully kept columns are skipped and left untouched.
            if (weight == 1.0) continue;
            for (int r = 0; r < rows; r++) {
                panel[r][2 * c] *= (float) weight;
                panel[r][2 * c + 1] *= (float) weight;
            }
        }
    }
}
