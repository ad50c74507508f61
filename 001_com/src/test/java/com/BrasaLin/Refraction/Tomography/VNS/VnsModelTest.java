/*
 * Builds a project with a line of 21 stations and gives the GLI model at 500 m a direct branch and
 * a refracted branch. The refracted branch's intercept matches 30 m of 800 m/s over 2400 m/s. The
 * test then reads the session's current refraction model and the project's tomography model. It
 * checks one boundary at 30 m, layer velocities by depth below a datum at station elevation,
 * slowness at a point, and receiver delays equal to the vertical time through the layer.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.GLI.GliStaticsTest;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModel;

/**
 * Underneath the VNS menu: the VNS velocity model that the session makes from its GLI models (800 m/s weathering, 30 m,
 * over 2400 m/s, on a line of stations 100 m high) gives the layer velocities at depth below each cell's datum,
 * and the slowness at a point (what the VNS exporter and the eikonal grid of RefractionTomography read), and the
 * station delays of the VNS tomography.
 */
public class VnsModelTest {

    static final double V0 = 800.0, V1 = 2400.0, H = 30.0;

    @Test
    public void modelFromGliGivesLayerVelocitiesAndIsExported() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("vns_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("vns_line"));
        GliStaticsTest.stationLine(session, 21, 0.0, 50.0, 100.0);
        GliModel gli = session.getGliModels().selectAt(500.0, 0.0, 0.0, 100.0);
        // The factor 2000 combines the two-way path with seconds to ms: 2000 · 30 · sqrt(1/800² −
        // 1/2400²) ≈ 70.7 ms.
        double intercept = 2000.0 * H * Math.sqrt(1.0 / (V0 * V0) - 1.0 / (V1 * V1));
        // The direct branch has zero intercept and V0. The refracted branch carries the computed
        // intercept and V1.
        gli.getBranches().add(new GliModel.Branch(0.0, V0, 0.0, 100.0));
        gli.getBranches().add(new GliModel.Branch(intercept, V1, 100.0, 1000.0));

        RefractionModel model = session.currentModel();
        assertNotNull(model);
        assertEquals(1, model.boundaries().length);
        assertEquals(H, model.boundaries()[0], 0.1);
        model.computeAt(250.0, 0.0, true, true, true, true);
        assertEquals(100.0, model.axis[0], 1e-3);   // the datum: the station elevation
        float[] offsets = model.getOffsets();
        for (int j = 0; j < offsets.length; j++)
            assertEquals(offsets[j] < H ? V0 : V1, model.velocity[j], 1.0, "velocity at depth " + offsets[j]);
        // At 50 m below the 100 m datum the point lies in the 2400 m/s half-space, so travelTime
        // is 1000 / 2400 ≈ 0.417. At 10 m below the datum it lies in the layer: 1000 / 800 = 1.25.
        model.evaluate(250.0, 0.0, 100.0 - 50.0, true, true);
        assertEquals(1000.0 / V1, model.travelTime, 1e-6);
        model.evaluate(250.0, 0.0, 100.0 - 10.0, true, true);
        assertEquals(1000.0 / V0, model.travelTime, 1e-6);

        // the station delays of the VNS tomography (the header updater's model): vertical time to the refractor
        TomographyModel tomography = com.BrasaLin.Refraction.RefractionProject.getInstance().getModel();
        assertEquals(21, tomography.shotItems.size());
        // The vertical time through the layer is 1000 · 30 / 800 = 37.5 ms.
        assertEquals(1000.0 * H / V0, tomography.receiverItems.get(7).delay, 0.2);
    }
}
