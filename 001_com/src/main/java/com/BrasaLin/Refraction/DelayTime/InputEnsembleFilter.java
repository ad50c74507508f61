/*
 * Decides for each trace whether it takes part in a delay time analysis, and marks the traces that
 * do not. accepts is the single test: the trace must be okay, its pick strictly above minPick and
 * not above maxPick, and its horizontal source-receiver distance within [minOffset, maxOffset].
 * update only counts the passing traces and stores the count for activeCount. filter applies the
 * same test and zeroes the pick of each failing trace, so that trace fails any later test while
 * minPick is not below 0. The window fields are public and live on the one shared instance, so a
 * change reaches every caller.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Selects the traces of an ensemble that enter a delay time analysis: live traces with a first break pick inside
 * the pick window whose source-receiver distance lies inside the offset window. {@link #update} works out which
 * traces qualify (from the geometry error data the analysis filled), {@link #activeCount} tells how many did, and
 * {@link #filter} takes the pick off the others so the analysis skips them.
 */
public class InputEnsembleFilter {

    /**
     * Single shared instance, created on the first getInstance call; windows set on it are seen by
     * every caller.
     */
    protected static InputEnsembleFilter instance = null;

    /** offset window (same unit as the coordinates) */
    public double minOffset = 0.0;
    public double maxOffset = Double.MAX_VALUE;
    /** pick window (ms); picks at or below the lower bound count as missing */
    public float minPick = 0.1f;
    public float maxPick = Float.MAX_VALUE;

    protected int active = 0;

    protected InputEnsembleFilter() {
    }

    public static synchronized InputEnsembleFilter getInstance() {
        if (instance == null)
            instance = new InputEnsembleFilter();
        return instance;
    }

    /** whether the trace enters the analysis */
    public boolean accepts(EnsembleTrace trace) {
        if (!trace.traceOkay())
            return false;
        EnsembleTrace.GeometryError gerr = trace.geometryErrorData();
        // Written as a negated greater-than so that a NaN pick is rejected too. With the defaults,
        // picks of 0.05 and 0.1 both fail because neither is above 0.1, while 0.2 passes.
        if (!(gerr.pickTime > minPick) || gerr.pickTime > maxPick)
            return false;
        double dx = gerr.receiverX - gerr.sourceX;
        double dy = gerr.receiverY - gerr.sourceY;
        // Horizontal offset only; elevations play no part. Example: source (0, 0) and receiver
        // (300, 400) give 500.
        double offset = Math.sqrt(dx * dx + dy * dy);
        return offset >= minOffset && offset <= maxOffset;
    }

    /**
     * Counts the traces of the ensemble that enter the analysis; the count is kept for {@link #activeCount}.
     */
    public int update(Ensemble ensemble) {
        int count = 0;
        try {
            if (ensemble != null)
                for (int i = 0; i < ensemble.traceCount(); i++)
                    if (accepts(ensemble.trace(i)))
                        count++;
        } catch (Exception e) {
            // A failure part-way through is recorded, and the traces counted up to it are still
            // stored as the active count.
            ExceptionMonitor.add(e);
        }
        active = count;
        return count;
    }

    /** number of traces that qualified at the last {@link #update} */
    public int activeCount() {
        return active;
    }

    /**
     * Removes the pick (sets it to 0) of every trace that does not enter the analysis; returns the traces kept.
     */
    public int filter(Ensemble ensemble) {
        int kept = 0;
        try {
            if (ensemble == null)
                return 0;
            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                // A rejected trace gets pick 0, which accepts treats as missing, so a later update
                // over the same ensemble will not count it. The old pick value is lost.
                if (accepts(trace))
                    kept++;
                else
                    trace.geometryErrorData().pickTime = 0.0f;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return kept;
    }
}
