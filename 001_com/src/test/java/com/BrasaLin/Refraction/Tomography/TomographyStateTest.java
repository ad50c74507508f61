/*
 * Configures a 50 m grid, 100 m thick, with a velocity gradient, and reads the state of one
 * long-offset solve. The checks cover the bottom cell as the refractor, a slowness mean of the
 * cells above as the overburden, and a time that grows with each end's depth above the refractor
 * plus the receiver's delay.
 */
package com.BrasaLin.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The far-offset time of the tomography column (TomographyColumn, beyond three times the inversion's reach): the
 * head wave along the bottom of the velocity grid, with the delay of each end above it.
 */
class TomographyStateTest {

    @Test
    void farOffsetTimeIsTheHeadWaveBelowTheOverburden() {
        TomographySolver solver = new TomographySolver();
        // 0..1000 m square, 100 m thick (elevation 0 to 100), 50 m cells: velocity 1000 m/s at the top, +10/s
        solver.configure(0, 1000, 0, 1000, 0, 100, 50, 1000, 10);
        TomographyState state = solver.getState();
        solver.solve(state, 0, 500, 800, 500);
        // bottom cell 100 m deep: 2000 m/s; the cells above: 1500 and 1000 m/s -> mean by slowness 1200 m/s
        assertEquals(2000.0, state.refractorVelocity, 1e-6);
        assertEquals(1200.0, state.overburdenVelocity, 1e-6);
        // With both ends on the refractor the time is the offset over the refractor velocity: 800
        // / 2000 s, or 400 ms.
        assertEquals(1000.0 * 800 / 2000, state.value, 1e-9); // both ends still on the refractor

        state.setShotDepth(100f);
        state.setReceiver(50.0, 2.0f);
        double k = Math.sqrt(1 / (1200.0 * 1200.0) - 1 / (2000.0 * 2000.0));
        // Here k ≈ 6.667e-4 s/m. The expected value is therefore 400 + 1000 · 150 · k + 2 ≈ 502
        // ms: the shot's 100 m and the receiver's 50 m each add depth · k, and the receiver's 2 ms
        // is added as is.
        assertEquals(1000.0 * (800 / 2000.0 + 100 * k + 50 * k) + 2.0, state.value, 1e-9);

        double before = state.value;
        // Taking 10 m off the shot depth removes 10 · k · 1000 ≈ 6.7 ms.
        state.setShotDepth(90f);
        assertTrue(state.value < before, "a lower shot is nearer the refractor");
    }
}
