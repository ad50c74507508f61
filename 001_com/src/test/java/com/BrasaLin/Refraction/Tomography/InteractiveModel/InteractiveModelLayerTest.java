/*
 * Feeds points of a time-distance path to InteractiveModelLayer and checks the velocities and
 * depths that finish derives from the slopes and intercepts of the path's branches, first for two
 * branches and then for three.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The intercept-time rule: a path's branches give the layer velocities and thicknesses. */
class InteractiveModelLayerTest {

    @Test
    void twoBranchesGiveTheRefractorDepth() {
        // 1000 m/s over 3000 m/s at 100 m: intercept 188.56 ms, crossover at 282.84 m
        InteractiveModelLayer layer = new InteractiveModelLayer();
        // The first point lies on the 1000 m/s branch through the origin. The second point, 1000 m
        // farther and 333.33 ms later, gives the 3000 m/s slope.
        layer.addPoint(282.84f, 282.84f);
        layer.addPoint(1282.84f, 282.84f + 1000f / 3f);
        layer.finish();
        assertEquals(2, layer.velocities.length);
        assertEquals(1000.0, layer.velocities[0], 0.5);
        assertEquals(3000.0, layer.velocities[1], 1.0);
        assertEquals(100.0, layer.depths[0], 0.2);

        // a third, faster branch: 5000 m/s with 200 m of the 3000 m/s layer above it; path points at the crossovers
        double t2 = 1000.0 * (2 * 100 * Math.sqrt(1 / 1e6 - 1 / 25e6) + 2 * 200 * Math.sqrt(1 / 9e6 - 1 / 25e6));
        double t1 = 1000.0 * 2 * 100 * Math.sqrt(1 / 1e6 - 1 / 9e6);
        double xb = (t2 - t1) / (1.0 / 3.0 - 1.0 / 5.0);
        // reset clears the two-branch path so finish sees only the three new points.
        layer.reset();
        layer.addPoint(282.84f, 282.84f);
        layer.addPoint((float) xb, (float) (t1 + xb / 3.0));
        layer.addPoint((float) (xb + 1000.0), (float) (t1 + xb / 3.0 + 200.0));
        layer.finish();
        assertEquals(3, layer.velocities.length);
        assertEquals(5000.0, layer.velocities[2], 2.0);
        assertEquals(100.0, layer.depths[0], 0.3);
        assertEquals(300.0, layer.depths[1], 1.0);
    }
}
