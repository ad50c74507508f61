/*
 * Collects traces as copied float arrays together with their absolute offsets, either one at a
 * time or from the live traces of an ensemble. It serves them to velocity analysis by time:
 * valueAt interpolates a trace at any time, inRange selects traces by offset, and stack averages
 * the moved-out traces. The first trace added to an empty stack fixes the sample interval, start
 * time and length for all later ones. The two lists grow in step, so index k names the same trace
 * in both.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;

import java.util.ArrayList;

/**
 * The traces of one gather, kept with their source-receiver offsets, for velocity analysis of refracted arrivals:
 * an arrival travelling at velocity v reaches offset x at t = t0 + 1000 |x| / v (ms, x in m, v in m/s). The stack
 * at v sums the traces along that line, giving a trace over the intercept time t0.
 */
public class TraceStack {

    protected final ArrayList<float[]> samples = new ArrayList<float[]>();
    protected final ArrayList<Double> offsets = new ArrayList<Double>();
    /** ms between samples and time of the first sample, taken from the first trace added */
    protected float sampleInterval = 0f;
    protected float startTime = 0f;
    protected int sampleCount = 0;

    /**
     * Adds the live traces of an ensemble that have samples and an offset (the trace table's offset, or worked out
     * from the shot and receiver coordinates).
     *
     * @param replace drop the traces added before
     * @return the number of traces added
     */
    public int add(Ensemble ensemble, boolean replace) throws Exception {
        if (replace)
            clear();
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        int offsetIndex = dictionary.getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName);
        // When the trace table has no offset entry, computeAzimuthAndOffset is asked to add one
        // and the lookup is repeated. If it still fails, the ensemble adds nothing.
        if (offsetIndex < 0 && Tools_Ensemble.computeAzimuthAndOffset(ensemble))
            offsetIndex = dictionary.getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName);
        if (offsetIndex < 0)
            return 0;
        int added = 0;
        for (int k = 0; k < ensemble.traceCount(); k++) {
            EnsembleTrace trace = ensemble.trace(k);
            // Killed, dead and empty traces are skipped without counting, so the result can be
            // smaller than traceCount().
            if (trace.killed || trace.dead || !trace.hasData())
                continue;
            Column_Abstract header = trace.header();
            add(trace.data(), header.getDouble(offsetIndex));
            added++;
        }
        return added;
    }

    /** adds one trace; the first trace sets the sample interval, start time and length of the stack */
    public void add(FloatArrayWrapper data, double offset) {
        // Only the first trace sets the geometry. Later traces are cut or zero-padded to
        // sampleCount, with no check of their own interval or start time.
        if (samples.isEmpty()) {
            sampleInterval = data.getSampleInterval();
            startTime = data.getFirstSampleCoord_WithShifts();
            sampleCount = data.length();
        }
        // A new array is filled, so later changes to the ensemble's data do not reach the stack.
        float[] values = new float[sampleCount];
        for (int i = 0; i < Math.min(sampleCount, data.length()); i++)
            values[i] = data.get(i);
        samples.add(values);
        offsets.add(Math.abs(offset));
    }

    public void clear() {
        samples.clear();
        offsets.clear();
        // sampleInterval and startTime keep their old values, but the next add overwrites them
        // because samples is empty again.
        sampleCount = 0;
    }

    public int size() {
        return samples.size();
    }

    public double getOffset(int trace) {
        return offsets.get(trace);
    }

    public float getSampleInterval() {
        return sampleInterval;
    }

    public float getStartTime() {
        return startTime;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /** the sample of a trace at a time (ms), interpolated linearly; 0 outside the trace */
    public float valueAt(int trace, double time) {
        // The negated test also catches NaN, so a stack with no trace added yet or a zero interval
        // returns 0 before dividing.
        if (!(sampleInterval > 0))
            return 0f;
        double position = (time - startTime) / sampleInterval;
        int i = (int) Math.floor(position);
        // Sample i + 1 must exist for the interpolation, so the last sample itself reads as 0.
        // With 100 samples at 4 ms from 0, time 396 gives i = 99 and returns 0, while time 395
        // gives i = 98 and f = 0.75.
        if (i < 0 || i + 1 >= sampleCount)
            return 0f;
        double f = position - i;
        float[] s = samples.get(trace);
        return (float) ((1.0 - f) * s[i] + f * s[i + 1]);
    }

    /** true when the trace's offset lies in [minOffset, maxOffset] */
    public boolean inRange(int trace, double minOffset, double maxOffset) {
        double x = offsets.get(trace);
        return x >= minOffset && x <= maxOffset;
    }

    /**
     * The mean of the traces whose offset lies in [minOffset, maxOffset], each moved up by 1000 |x| / velocity ms:
     * an arrival at that velocity lines up at its intercept time. Sample i of the result is at startTime + i *
     * sampleInterval. All zeros when no trace is in range.
     */
    public float[] stack(double velocity, double minOffset, double maxOffset) {
        float[] out = new float[sampleCount];
        int used = 0;
        for (int k = 0; k < size(); k++) {
            if (!inRange(k, minOffset, maxOffset))
                continue;
            // Sample i of the result reads the trace at t0 + shift; offset 1500 m at 3000 m/s
            // reads 500 ms later.
            double shift = 1000.0 * offsets.get(k) / velocity;
            for (int i = 0; i < sampleCount; i++)
                out[i] += valueAt(k, startTime + i * sampleInterval + shift);
            used++;
        }
        if (used > 0)
            for (int i = 0; i < sampleCount; i++)
                out[i] /= used;
        return out;
    }
}
