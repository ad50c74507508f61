/*
 * Builds synthetic shot gathers whose first breaks are known exactly and checks EnsemblePicks
 * against them. It covers the onset and peak pickers and the point picker that walks back from one
 * pick header to another. It also covers keeping hand-set picks during an automatic run, clamping
 * to a time range and the constrained pick that removes an outlier. Each pick is read back from
 * the trace header entry named after it.
 */
package com.BrasaLin.Ensemble;

import com.BrasaLin.Refraction.RefractionData;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The automatic first-break picker and the pick rules on an ensemble with first breaks at known times. */
class EnsemblePicksTest {

    static final float DT = 2.0f;          // ms
    static final double VELOCITY = 2.0;    // m/ms
    static final int SAMPLES = 500;

    /** trace k: offset 100 + 100 k, a Ricker-like onset at offset / velocity, weak noise before it */
    static Ensemble shot(int traces) {
        Ensemble ensemble = new Ensemble();
        // A fixed seed makes the noise, and therefore every pick, the same on each run.
        java.util.Random random = new java.util.Random(5);
        for (int k = 0; k < traces; k++) {
            EnsembleTrace trace = ensemble.addTrace();
            double onset = firstBreak(k);
            float[] s = new float[SAMPLES];
            for (int i = 0; i < SAMPLES; i++) {
                // Samples before the onset are noise with standard deviation 0.01. From the onset
                // on, a 40 ms sine decaying over 60 ms is added, so the signal starts exactly at
                // the onset.
                double t = i * DT - onset;
                s[i] = (float) (0.01 * random.nextGaussian());
                if (t >= 0)
                    s[i] += (float) (Math.sin(2 * Math.PI * t / 40.0) * Math.exp(-t / 60.0));
            }
            trace.data().insertArray(s, SAMPLES);
            trace.data().setSampleInterval(DT);
            trace.data().setFirstSampleCoord(0f);
        }
        return ensemble;
    }

    /**
     * Offset over velocity: trace 0 breaks at 100 / 2 = 50 ms and trace 7 at 800 / 2 = 400 ms,
     * well inside the 500 × 2 = 1000 ms trace.
     */
    static double firstBreak(int k) {
        return (100.0 + 100.0 * k) / VELOCITY;
    }

    static float pick(Ensemble e, String name, int k) throws Exception {
        int entry = e.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, name);
        return e.trace(k).header().getFloat(entry);
    }

    @Test
    void onsetPickerFindsTheFirstBreaksWithinASample() throws Exception {
        Ensemble e = shot(8);
        EnsemblePicks.computePicks(e, "FB", RefractionData.Onset, 0.1f, false, 0f, 999f, false, 0, 0);
        for (int k = 0; k < 8; k++)
            assertEquals(firstBreak(k), pick(e, "FB", k), DT, "trace " + k);
        // the peak of the sine lies a quarter period (10 ms) after the onset
        EnsemblePicks.computePicks(e, "PK", RefractionData.Peak, 0.1f, false, 0f, 999f, false, 0, 0);
        for (int k = 0; k < 8; k++)
            assertEquals(firstBreak(k) + 10.0, pick(e, "PK", k), DT, "trace " + k);
        // the point picker goes back from the peaks to their onsets
        EnsemblePicks.computePicks(e, "PK", "ON", 0.05f);
        for (int k = 0; k < 8; k++)
            assertEquals(firstBreak(k), pick(e, "ON", k), 2 * DT, "trace " + k);
    }

    @Test
    void autoPickKeepsManualPicksAndClampRemovesLatePicks() throws Exception {
        Ensemble e = shot(4);
        int entry = EnsemblePicks.pickEntry(e, "FB");
        e.trace(2).header().putFloat(entry, 123f);       // a pick made by hand
        // With the keep flag set, trace 2's value of 123 survives the run, while trace 1 still
        // gets its first break of 100 ms.
        EnsemblePicks.computePicks(e, "FB", RefractionData.Onset, 0.1f, true, 0f, 999f, false, 0, 0);
        assertEquals(123f, pick(e, "FB", 2));
        assertEquals(firstBreak(1), pick(e, "FB", 1), DT);
        // The onsets here are 50, 100, 150 and 200 ms, so only trace 3 falls past 150. The hand
        // pick at 123 lies inside the range and stays.
        EnsemblePicks.clampPicks(e, "FB", 0f, 150f);
        assertEquals(EnsemblePicks.NO_PICK, pick(e, "FB", 3));   // at 200 ms
        assertEquals(123f, pick(e, "FB", 2));
    }

    @Test
    void constrainedPickMasksAnOutlier() throws Exception {
        Ensemble e = shot(9);
        EnsemblePicks.computePicks(e, "FB", RefractionData.Onset, 0.1f, false, 0f, 999f, false, 0, 0);
        int entry = e.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, "FB");
        // Trace 4's first break is at 250 ms; overwriting it with 900 puts it far from that.
        e.trace(4).header().putFloat(entry, 900f);
        EnsemblePicks.addConstrainedPick(e, "FB", 0f, 120f);
        assertEquals(EnsemblePicks.NO_PICK, pick(e, "FB", 4));
        for (int k : new int[]{0, 3, 5, 8})
            assertEquals(firstBreak(k), pick(e, "FB", k), DT);
    }
}
