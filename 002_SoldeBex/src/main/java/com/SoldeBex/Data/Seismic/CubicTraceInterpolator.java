/*
 * Resamples a regularly sampled trace. prepareInput() copies the samples, first time and interval
 * into a reused buffer. interpolate() maps each requested time to a fractional sample position and
 * evaluates a cubic through the four surrounding samples. The buffer and timing fields are shared
 * by both, so each prepareInput() call replaces what later interpolate() calls see, and an
 * instance serves one input at a time.
 */
package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Resamples a regularly sampled trace with cubic convolution (Catmull-Rom: passes through the samples, continuous
 * first derivative). Values outside the input's time range are zero.
 */
public class CubicTraceInterpolator {

    protected float[] input = new float[0];
    protected int inputLength = 0;
    protected float firstTime = 0.0f;
    protected float interval = 0.0f;

    public CubicTraceInterpolator() {
    }

    /**
     * Keeps a copy of the samples.
     *
     * @param samples        input samples (all of the array is used)
     * @param firstTime      time of the first sample
     * @param sampleInterval time between samples, must be positive
     */
    public void prepareInput(float[] samples, float firstTime, float sampleInterval) {
        prepareInput(samples, samples.length, firstTime, sampleInterval);
    }

    /**
     * Same for the samples of a trace, with its sample interval and first sample time (shifts included).
     */
    public void prepareInput(EnsembleTrace trace) {
        // The trace data is copied into a fresh array here and then copied again into the
        // interpolator's buffer.
        FloatArrayWrapper data = trace.data();
        float[] samples = new float[data.length()];
        data.copyToArray(samples);
        prepareInput(samples, samples.length, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
    }

    protected void prepareInput(float[] samples, int count, float firstTime, float sampleInterval) {
        try {
            count = Math.max(0, Math.min(count, samples.length));
            // The buffer only grows; a shorter input reuses it, and inputLength marks how much of
            // it is valid.
            if (this.input.length < count)
                this.input = new float[count];
            System.arraycopy(samples, 0, this.input, 0, count);
            this.inputLength = count;
            this.firstTime = firstTime;
            this.interval = sampleInterval;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // After a failure the input counts as empty, so interpolate() returns zeros until the
            // next successful prepareInput().
            this.inputLength = 0;
        }
    }

    /**
     * True when there are at least two samples and a positive sample interval.
     */
    public boolean inputValid() {
        return this.inputLength >= 2 && this.interval > 0.0f && Float.isFinite(this.interval);
    }

    /**
     * The interpolated value at a time.
     */
    public float interpolate(float time) {
        if (!inputValid())
            return 0.0f;
        // Example: first time 0, interval 4 and time 10 give position 2.5, so i = 2 and t = 0.5
        // between samples 2 and 3.
        double position = (time - this.firstTime) / (double) this.interval;
        if (position < 0.0 || position > this.inputLength - 1)
            return 0.0f;
        int i = (int) Math.floor(position);
        // Reached only when position equals the last index exactly, where there is no following
        // sample to interpolate toward.
        if (i >= this.inputLength - 1)
            return this.input[this.inputLength - 1];
        double t = position - i;

        double p1 = this.input[i];
        double p2 = this.input[i + 1];
        // the end samples are extended linearly
        double p0 = (i > 0) ? this.input[i - 1] : 2.0 * p1 - p2;
        double p3 = (i + 2 < this.inputLength) ? this.input[i + 2] : 2.0 * p2 - p1;

        // With these coefficients t = 0 gives p1 and t = 1 gives p2; for p0..p3 = 0, 0, 2, 2 and t
        // = 0.5 they are a = -2, b = 3, c = 1, and the result is 1, the midpoint.
        double a = -0.5 * p0 + 1.5 * p1 - 1.5 * p2 + 0.5 * p3;
        double b = p0 - 2.5 * p1 + 2.0 * p2 - 0.5 * p3;
        double c = -0.5 * p0 + 0.5 * p2;
        return (float) (((a * t + b) * t + c) * t + p1);
    }

    /**
     * Fills output with values at startTime, startTime + outputInterval, ...
     */
    public void interpolate(float[] output, float startTime, float outputInterval) {
        // Each time is computed as startTime + k * outputInterval instead of by repeated addition,
        // so rounding does not build up along the output.
        for (int k = 0; k < output.length; k++)
            output[k] = interpolate(startTime + k * outputInterval);
    }
}
