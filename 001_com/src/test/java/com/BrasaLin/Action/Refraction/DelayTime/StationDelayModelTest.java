/*
 * Fills the running sums of a StationDelayModel by hand and checks what solve, velocityAt,
 * endIteration and setUpholeMethod derive from them. The sums for one station go into entry [2][1]
 * and are read back through delays[2][1] and velocityAt(1, 2), while entry [3][1] gets no sums and
 * must keep its defaults. A second model is built as a receiver model to show that the uphole
 * method changes only shot corrections.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;

import org.junit.jupiter.api.Test;

/** The rules of the station model that RefractionDelayTimeAction refines. */
class StationDelayModelTest {

    /** misfits shift = a + b·offset (s) of one station: delay −500·a ms, slowness −b; stations without picks stay */
    @Test
    void solveTurnsTheRegressionOfTheMisfitsIntoDelayAndVelocity() {
        StationDelayModel model = new StationDelayModel(false, 5, 1);
        double a = 0.004, b = 1.0e-5;
        // Five misfits at offsets 200 to 1000 m lie exactly on a + b·offset, so the regression of
        // the sums gives back a = 0.004 s and b = 1e-5 s/m.
        for (int offset = 200; offset <= 1000; offset += 200) {
            float shift = (float) (a + b * offset);
            model.weightedShiftSums[2][1] += shift;
            model.weightedOffsetShiftSums[2][1] += offset * shift;
            model.weightedOffsetSquareSums[2][1] += (float) offset * offset;
            model.weightedOffsetSums[2][1] += offset;
            model.weightSums[2][1] += 1;
            model.counts[2][1] += 1;
        }
        model.solve();
        // −500 × 0.004 = −2 ms.
        assertEquals(-2.0, model.delays[2][1], 1e-3);
        // The slowness b is taken off the default slowness, so the velocity becomes 1 / (1 /
        // DEFAULT_VELOCITY − 1e-5); 0.5 m/s covers the float sums.
        assertEquals(1.0 / (1.0 / StationDelayModel.DEFAULT_VELOCITY - b), model.velocityAt(1, 2), 0.5);
        assertEquals(StationDelayModel.DEFAULT_VELOCITY, model.velocityAt(1, 3), 1e-6);
        assertEquals(0f, model.delays[3][1]);
        // endIteration must leave the counts at zero for the next pass.
        model.endIteration();
        assertEquals(0, model.counts[2][1]);
    }

    /** a shot's uphole time replaces its first-refractor delay only as the uphole method asks */
    @Test
    void upholeMethodCorrectsTheShotPicksTowardsTheUpholeTime() {
        StationDelayModel shots = new StationDelayModel(false, 3, 1);
        shots.upholeTimes[1] = 15f;
        shots.delays[1][1] = 10f;
        // With JustUseUpholeTime the shot's correction is delay minus uphole time: 10 − 15 = −5.
        shots.setUpholeMethod(DelayTimeModes.UpholeMethod.JustUseUpholeTime);
        assertEquals(-5f, shots.theoreticalCorrections[1][1], 1e-6);
        shots.setUpholeMethod(DelayTimeModes.UpholeMethod.SoftwareDeterminesBest);
        assertEquals(0f, shots.theoreticalCorrections[1][1], 1e-6);
        // Built with true, a model where the same uphole time leaves the correction at 0.
        StationDelayModel receivers = new StationDelayModel(true, 3, 1);
        receivers.upholeTimes[1] = 15f;
        receivers.setUpholeMethod(DelayTimeModes.UpholeMethod.JustUseUpholeTime);
        assertEquals(0f, receivers.theoreticalCorrections[1][1], 1e-6);
    }
}
