/*
 * Makes synthetic uphole stations with exact or slightly noisy two-layer times and checks four
 * things: the per-station inversion into layers, the cap on layer count, the estimates and grid
 * map that UpholeModel interpolates between enabled stations, and the save, load and export of the
 * model files. buildSteps runs the inversion over all stations and must be called before layers,
 * estimates or the grid are read.
 */
package com.BrasaLin.Refraction.Uphole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Math.GridModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Uphole analysis: the inversion of uphole times into a layered model (what the analysis panel runs on
 * its model), the map of the stations' values and the model files.
 */
class UpholeInversionTest {

    /** one-way vertical times (ms) down a hole through a layer of v1 down to depth h over a half-space of v2 */
    static UpholeStation twoLayerHole(String name, double x, double y, double v1, double h, double v2, double noise) {
        UpholeStation s = new UpholeStation(name, x, y, 100.0);
        // Depths run from 2 to 40 m in 2 m steps, giving the 20 picks the round-trip test counts.
        // For example, with 600 m/s to 10 m over 1800 m/s, z = 20 gives 16.67 + 5.56 ≈ 22.2 ms.
        for (double z = 2.0; z <= 40.0; z += 2.0) {
            double t = 1000.0 * (Math.min(z, h) / v1 + Math.max(0.0, z - h) / v2);
            // The noise is a fixed sine of depth, not random, so the noisy station gives the same
            // picks on every run.
            s.addPick(z, t + noise * Math.sin(7.0 * z));
        }
        return s;
    }

    @Test
    void inversionRecoversTwoLayers() {
        UpholeModel model = new UpholeModel();
        model.stations.add(twoLayerHole("A", 0, 0, 600.0, 10.0, 1800.0, 0.0));
        model.stations.add(twoLayerHole("B", 500, 0, 800.0, 13.0, 2000.0, 0.02));
        model.reset();
        model.buildSteps(150, 20.0);

        UpholeStation a = model.stations.get(0);
        assertEquals(2, a.layerCount());
        assertEquals(600.0, a.layerVelocities[0], 1e-6);
        assertEquals(1800.0, a.layerVelocities[1], 1e-6);
        assertEquals(10.0, a.layerTops[1], 1e-6);
        // The station's value equals its first-layer velocity, 600 m/s.
        assertEquals(600.0, a.value, 1e-6);

        // boundary between picks and slightly noisy times: still two layers near the true ones
        UpholeStation b = model.stations.get(1);
        assertEquals(2, b.layerCount());
        assertEquals(800.0, b.layerVelocities[0], 10.0);
        assertEquals(2000.0, b.layerVelocities[1], 40.0);
        assertEquals(13.0, b.layerTops[1], 0.5);
        // The time to 30 m through the fitted layers must match 16.25 + 8.5 = 24.75 ms within 0.1
        // ms.
        assertEquals(b.timeAt(30.0), 1000.0 * (13.0 / 800.0 + 17.0 / 2000.0), 0.1);
        assertTrue(model.grid != null);
    }

    @Test
    void layerCountIsCapped() {
        UpholeStation s = twoLayerHole("C", 0, 0, 500.0, 8.0, 1500.0, 0.0);
        // The first argument caps the fit at one layer. The single layer then starts at the top,
        // depth 0.
        s.invert(1, 20.0);
        assertEquals(1, s.layerCount());
        assertEquals(0.0, s.layerTops[0], 0.0);
    }

    @Test
    void mapInterpolatesBetweenStations() {
        UpholeModel model = new UpholeModel();
        model.stations.add(twoLayerHole("A", 0, 0, 600.0, 10.0, 1800.0, 0.0));
        model.stations.add(twoLayerHole("B", 1000, 0, 1000.0, 10.0, 1800.0, 0.0));
        model.buildSteps(150, 20.0);

        // Halfway between the stations, the grid estimate is the linear mean of 600 and 1000 m/s,
        // 800. At x = 100 the station estimate takes the nearer station A's 600.
        model.evaluate(500, 0, 0.0, true, 10.0);
        assertEquals(800.0, model.gridEstimate, 1e-6);
        model.evaluate(100, 0, 0.0, true, 10.0);
        assertEquals(600.0, model.stationEstimate, 1e-6);
        model.evaluate(400, 0, 50.0, true, 10.0);
        // With the third argument at 50 the grid and station estimates must agree exactly.
        assertEquals(model.gridEstimate, model.stationEstimate, 1e-9);

        // A disabled station drops out of the interpolation, so x = 500 takes A's 600 alone.
        model.stations.get(1).enabled = false;
        model.evaluate(500, 0, 0.0, true, 10.0);
        assertEquals(600.0, model.gridEstimate, 1e-6);

        // the result map of the panel (cells of the nearest station)
        model.stations.get(1).enabled = true;
        // On the 100 m map each station's cell holds that station's own value.
        GridModel grid = new GridModel(model, 100.0, true, 0.0);
        assertEquals(600.0, grid.valueAt(0, 0), 1e-6);
        assertEquals(1000.0, grid.valueAt(1000, 0), 1e-6);
    }

    @Test
    void modelFilesRoundTrip() throws Exception {
        Path dir = Files.createTempDirectory("uphole");
        UpholeModel model = new UpholeModel();
        model.stations.add(twoLayerHole("A", 10, 20, 600.0, 10.0, 1800.0, 0.0));
        model.buildSteps(150, 20.0);
        String file = dir.resolve("holes.txt").toString();
        // save writes the station with its picks. A new model's load must give back all 20 picks,
        // and its own buildSteps must recover the 1800 m/s layer.
        model.save(file);

        UpholeModel read = new UpholeModel();
        read.load(file);
        assertEquals(1, read.stations.size());
        assertEquals(20, read.stations.get(0).picks.size());
        read.buildSteps(150, 20.0);
        assertEquals(1800.0, read.stations.get(0).layerVelocities[1], 1e-3);

        String table = dir.resolve("layers.txt").toString();
        read.export(table);
        // For this one two-layer station the exported layer table has three lines.
        assertEquals(3, Files.readAllLines(Path.of(table)).size());
    }
}
