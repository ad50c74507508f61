package com.BrasaLin.Math.Filter;

/**
 * Amplitude response of a filter design, which {@link ButterworthFilter} turns into a zero-phase FIR kernel.
 */
interface FrequencyResponse {

    /** Amplitude (0 to 1) the filter passes at a frequency in Hz. */
    double response(double frequency);

    /** The design's settings; a change of them makes the kernel be built again. */
    double[] settings();
}
