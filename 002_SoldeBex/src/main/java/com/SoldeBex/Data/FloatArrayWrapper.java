/*
 * Holds a trace's samples in a reusable float array whose first length entries are valid, together
 * with the sample interval, the polarity and a first-sample time made of a set coordinate plus
 * accumulated shifts. Samples enter through the constructor or insertArray. They leave through
 * copyToArray, cloneData, fillShortArray or indexed get/put, while setPolarity and the statistics
 * work on the same array. Failures while copying are passed to ExceptionMonitor.add instead of
 * being thrown.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.Arrays;

/**
 * The samples of one trace with their time axis: the samples, the interval between samples and the coordinate
 * (time) of the first sample. The first sample coordinate has two parts: the initial coordinate the trace was
 * recorded/loaded with and the sum of the time shifts applied afterwards (statics, moveout...). Shifting moves the
 * trace on the time axis without touching the samples.
 */
public class FloatArrayWrapper {

    /**
     * Backing storage that may be longer than length, because insertArray reuses it when it is
     * large enough. Only the first length entries are samples.
     */
    protected float[] values;
    protected int length = 0;
    protected float sampleInterval = 1.0f;
    protected float firstSampleCoord = 0.0f;
    /**
     * Sum of the shifts since the last setFirstSampleCoord. It is kept apart from firstSampleCoord
     * so the initial coordinate stays readable.
     */
    protected float firstSampleShifts = 0.0f;
    /**
     * Always 1 or -1, since setPolarity stores only the normalised sign. The samples in values
     * already carry this sign, because each change negates them.
     */
    protected int polarity = 1;

    public FloatArrayWrapper() {
        values = new float[0];
    }

    /**
     * @param capacity number of samples to reserve memory for (the wrapper starts empty)
     */
    public FloatArrayWrapper(int capacity) {
        // A negative capacity gives an empty array instead of an exception.
        values = new float[Math.max(0, capacity)];
    }

    /**
     * @param samples initial samples (copied)
     * @param sampleInterval interval between samples
     * @param firstSampleCoord coordinate of the first sample
     */
    public FloatArrayWrapper(float[] samples, float sampleInterval, float firstSampleCoord) {
        values = new float[0];
        // samples.length is read here, outside insertArray's try block, so a null array throws
        // from the constructor instead of being recorded.
        insertArray(samples, samples.length);
        this.sampleInterval = sampleInterval;
        this.firstSampleCoord = firstSampleCoord;
    }

    //===============================================================================================================
    //  Samples

    /**
     * @return the number of samples
     */
    public int length() {
        return length;
    }

    /**
     * Replace the samples by the first count values of source (the wrapper then holds count samples).
     */
    public void insertArray(float[] source, int count) {
        try {
            // Clamping: count 10 with a 4-sample source copies 4, and a negative count copies
            // nothing and leaves the trace empty. A null source throws here; the exception is only
            // recorded and the trace is left unchanged.
            count = Math.max(0, Math.min(count, source.length));
            // The array is replaced only when it is too small. A shorter insert therefore keeps
            // the larger capacity, and the old values past length stay in it.
            if (values.length < count) {
                values = new float[count];
            }
            System.arraycopy(source, 0, values, 0, count);
            length = count;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copy the samples into target. When target is longer than the trace the rest of it is set to zero, when it
     * is shorter only the samples that fit are copied.
     */
    public void copyToArray(float[] target) {
        try {
            int count = Math.min(length, target.length);
            System.arraycopy(values, 0, target, 0, count);
            // Zeroing the tail means no earlier contents of target remain after the copied
            // samples.
            Arrays.fill(target, count, target.length, 0.0f);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * @return a new array holding exactly the samples
     */
    public float[] cloneData() {
        // Copies only the first length entries, not the spare capacity.
        return Arrays.copyOf(values, length);
    }

    /**
     * The index is not compared with length; only the bounds of the backing array throw.
     */
    public float get(int index) {
        return values[index];
    }

    public void put(int index, float value) {
        values[index] = value;
    }

    /**
     * @return the sample as text, "" for rows past the end of the trace (for table views)
     */
    public String getStringValue(int index) {
        if (index < 0 || index >= length) return "";
        return Float.toString(values[index]);
    }

    /**
     * @return the largest magnitude of the samples, 0 for an empty trace
     */
    public float absoluteMax() {
        // Starting at 0 makes an empty trace return 0 and keeps the result non-negative.
        float max = 0.0f;
        for (int i = 0; i < length; i++) {
            max = Math.max(max, Math.abs(values[i]));
        }
        return max;
    }

    /**
     * Set the polarity of the trace: 1 normal, -1 reversed. Changing the polarity reverses the sign of the samples.
     */
    public void setPolarity(int newPolarity) {
        // Any negative value means reversed, and zero or positive means normal. From polarity 1,
        // setPolarity(-5) negates every sample and stores -1; a following setPolarity(-1) then
        // changes nothing.
        int sign = (newPolarity < 0) ? -1 : 1;
        if (sign != polarity) {
            for (int i = 0; i < length; i++) {
                values[i] = -values[i];
            }
            polarity = sign;
        }
    }

    /**
     * Store the samples scaled into 16 bit integers (target[i] * scale gives back sample i).
     *
     * @param target receives min(length, target.length) samples
     * @return the scale; 0 for a trace without signal
     */
    public float fillShortArray(short[] target) {
        // Only the samples that fit into target set the scale, so a larger peak beyond target's
        // length is ignored.
        int count = Math.min(length, target.length);
        float max = 0.0f;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, Math.abs(values[i]));
        }
        // An all-zero trace would give a zero scale to divide by. Its samples are written as zeros
        // and 0 is returned instead.
        if (max <= 0.0f) {
            Arrays.fill(target, 0, count, (short) 0);
            return 0.0f;
        }
        // Worked example: peak 2.0 gives scale 2/32767. A sample of 1.0 becomes round(16383.5) =
        // 16384 and the peak maps to 32767, so no value leaves the short range.
        float scale = max / Short.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            target[i] = (short) Math.round(values[i] / scale);
        }
        return scale;
    }

    /**
     * Noise level of the trace: root mean square of what is left of the samples after removing their running
     * mean over a window of the given number of samples (the part of the signal shorter than the window).
     *
     * @param windowSamples length of the running mean window in samples
     * @return the noise level, 0 for an empty trace
     */
    public float noise(int windowSamples) {
        if (length < 1) return 0.0f;
        // Half window per side: a window of 2 or 3 gives half 1, and 4 gives half 2, so an even
        // window spans one sample more than asked. A window of 0, 1 or a negative value gives half
        // 0; each sample is then its own mean and the result is 0.
        int half = Math.max(0, windowSamples / 2);

        // running sums give the mean of each window in constant time
        double[] prefix = new double[length + 1];
        // prefix[k] is the sum of the first k samples. It is kept in double to limit rounding on
        // long traces.
        for (int i = 0; i < length; i++) {
            prefix[i + 1] = prefix[i] + values[i];
        }
        double sumSquares = 0.0;
        for (int i = 0; i < length; i++) {
            // Windows are clipped at the ends. With 5 samples and half 1, sample 0 averages
            // samples 0 to 1 and sample 4 averages samples 3 to 4; the sum is divided by the
            // clipped count, to - from.
            int from = Math.max(0, i - half);
            int to = Math.min(length, i + half + 1);
            double residual = values[i] - (prefix[to] - prefix[from]) / (to - from);
            sumSquares += residual * residual;
        }
        // Dividing by the number of samples gives the root mean square of the residuals.
        return (float) Math.sqrt(sumSquares / length);
    }

    //===============================================================================================================
    //  Time axis

    public float getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(float interval) {
        sampleInterval = interval;
    }

    /**
     * Set the coordinate of the first sample; shifts applied before are forgotten.
     */
    public void setFirstSampleCoord(float coord) {
        // Setting the coordinate resets the shifts. Set 100, then shift by +4 and -1: the value
        // with shifts is 103, the initial value is 100 and the total shift is 3. A new set drops
        // both shifts.
        firstSampleCoord = coord;
        firstSampleShifts = 0.0f;
    }

    /**
     * Move the trace on the time axis by shift (added to the first sample coordinate)
     */
    public void addShiftToFirstSampleCoord(float shift) {
        firstSampleShifts += shift;
    }

    /**
     * @return the coordinate of the first sample as set, without the shifts
     */
    public float getFirstSampleCoord_Initial() {
        return firstSampleCoord;
    }

    /**
     * @return the coordinate of the first sample including all shifts
     */
    public float getFirstSampleCoord_WithShifts() {
        return firstSampleCoord + firstSampleShifts;
    }

    /**
     * @return the sum of the shifts applied since the first sample coordinate was set
     */
    public float getTotalFirstSampleShifts() {
        return firstSampleShifts;
    }
}
