/*
 * Builds a twelve-trace gather whose picks lie on a straight line in offset. It checks
 * OutputEnsembleFilter, which zeroes picks far from that line and returns how many it removed. It
 * also checks InputEnsembleFilter, which keeps traces within a maximum offset that are alive and
 * picked.
 */
package com.BrasaLin.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;

import org.junit.jupiter.api.Test;

/** The trace selection of the delay-time geometry analysis on a made-up shot gather. */
class DelayTimeFiltersTest {

    /** shot at 0; receivers every 50 m; picks of a refractor at 2000 m/s with 35 ms of delay (20 + 15) */
    static Ensemble gather() {
        Ensemble ensemble = new Ensemble();
        for (int k = 1; k <= 12; k++) {
            EnsembleTrace.GeometryError g = ensemble.addTrace().geometryErrorData();
            g.sourceX = 0;
            g.sourceY = 0;
            g.receiverX = 50.0 * k;
            g.receiverY = 0;
            // Receiver k at 50·k m gets 35 + 0.5·offset ms; for example, trace index 3 (receiver
            // 4, 200 m) gets 135 ms.
            g.pickTime = (float) (35.0 + 1000.0 * g.receiverX / 2000.0);
        }
        return ensemble;
    }

    @Test
    void outlyingPickIsTakenOffTheFit() {
        Ensemble ensemble = gather();
        ensemble.trace(7).geometryErrorData().pickTime += 80.0f;   // a cycle skip
        ensemble.trace(3).geometryErrorData().pickTime += 2.0f;    // within tolerance

        // Only trace 7 is taken off and its pick set to 0.0; trace 3 keeps its pick shifted by 2
        // ms, 137 ms.
        assertEquals(1, OutputEnsembleFilter.getInstance().filter(ensemble));
        assertEquals(0.0f, ensemble.trace(7).geometryErrorData().pickTime);
        assertEquals(37.0f + 100.0f, ensemble.trace(3).geometryErrorData().pickTime, 1e-3f);
        assertEquals(0, OutputEnsembleFilter.getInstance().filter(ensemble), "a clean gather stays as it is");
    }

    @Test
    void inputSelectionFollowsOffsetWindowAndLiveTraces() {
        Ensemble ensemble = gather();
        ensemble.trace(0).geometryErrorData().pickTime = 0.0f;     // no pick
        ensemble.trace(1).killed = true;
        InputEnsembleFilter input = InputEnsembleFilter.getInstance();
        // maxOffset is a field of the shared instance, so the finally block restores
        // Double.MAX_VALUE for every later use.
        input.maxOffset = 500.0;
        try {
            // Trace 0 has no pick, trace 1 is killed and traces 10 and 11 lie at 550 m and 600 m,
            // beyond 500 m; that leaves indices 2..9, eight traces.
            assertEquals(8, input.update(ensemble));                 // receivers 3 .. 10
            assertEquals(8, input.activeCount());
            assertEquals(8, input.filter(ensemble));
            // Filtering zeroes the picks of traces outside the selection, such as trace 11, and
            // keeps those inside it, such as trace 9.
            assertEquals(0.0f, ensemble.trace(11).geometryErrorData().pickTime);
            assertTrue(ensemble.trace(9).geometryErrorData().pickTime > 0.0f);
        } finally {
            input.maxOffset = Double.MAX_VALUE;
        }
    }
}
