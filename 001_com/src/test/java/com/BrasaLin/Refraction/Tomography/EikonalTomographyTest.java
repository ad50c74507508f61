/*
 * Compares the eikonal solvers with closed-form times and the tomography loop with synthetic
 * picks. The first test fills a cube of 31 nodes a side at 10 m with 2000 m/s, sources it at the
 * centre, and checks node times against distance over velocity before stepping the wave field. The
 * second puts a 3000 m/s layer under 60 m of 1000 m/s and expects the lesser of the direct and
 * head-wave times. The third inverts picks from a gradient model carrying one 8 ms shot delay. The
 * last saves a model and reads the same time back through EikonalTraveltimes.
 */
package com.BrasaLin.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.BrasaLin.WaveEquation.ModelGrid;
import com.BrasaLin.WaveEquation.SweepSolver;

/** Eikonal travel times against analytic ones, and the tomography fit to picks. */
public class EikonalTomographyTest {

    @Test
    public void constantVelocityTimesAreStraightRayTimes() throws Exception {
        ModelGrid grid = new ModelGrid();
        grid.setSize(31, 31, 31);
        grid.setSpacing(10.0);
        grid.setOrigin(0.0, 0.0, 0.0);
        grid.fill(SweepSolver.VELOCITY, 2000.0f);
        SweepSolver solver = new SweepSolver();
        solver.initWeights(grid, 0, 0.5);
        solver.setSource(grid, 150.0, 150.0, 150.0, 0.25);
        float[][][] times = grid.getField(SweepSolver.TRAVEL_TIME);
        double[][] points = { { 300, 150, 150 }, { 0, 0, 150 }, { 300, 300, 300 }, { 50, 250, 200 } };
        for (double[] p : points) {
            double r = Math.sqrt(Math.pow(p[0] - 150, 2) + Math.pow(p[1] - 150, 2) + Math.pow(p[2] - 150, 2));
            // The points lie on nodes, so dividing by the 10 m spacing gives the index. For
            // example, (50, 250, 200) maps to [5][25][20], which is sqrt(100² + 100² + 50²) = 150
            // m from the source, for an expected 0.075 s.
            double t = times[(int) (p[0] / 10)][(int) (p[1] / 10)][(int) (p[2] / 10)];
            // first-order upwind scheme: a few per cent slow along the grid diagonals
            assertEquals(r / 2000.0, t, 0.06 * r / 2000.0, "time at " + p[0] + "," + p[1] + "," + p[2]);
        }
        // the wave field follows the times: zero before the first arrival, the pulse after it
        solver.simulate(grid, 50.0);
        grid.setPosition(300.0, 150.0, 150.0, false);
        assertEquals(0.0f, grid.value(SweepSolver.WAVEFIELD), 0.0f);
        solver.simulate(grid, 95.0);
        grid.setPosition(300.0, 150.0, 150.0, false);
        assertTrue(Math.abs(grid.value(SweepSolver.WAVEFIELD)) > 0.0f);
    }

    @Test
    public void twoLayerTimesAreDirectOrHeadWaveTimes() {
        double v1 = 1000.0, v2 = 3000.0, thickness = 60.0, top = 200.0;
        TomographySolver tomo = new TomographySolver();
        tomo.configure(0.0, 1500.0, 0.0, 0.0, 0.0, top, 5.0, v1, 0.0);
        float[][][] velocity = tomo.getGrid().getField(SweepSolver.VELOCITY);
        for (int i = 0; i < velocity.length; i++)
            for (int k = 0; k < velocity[0][0].length; k++)
                if (k * 5.0 < top - thickness) velocity[i][0][k] = (float) v2;
        tomo.velocitiesChanged();
        // The head-wave delay is 2 · 60 · sqrt(1 − 1/9) / 1000 ≈ 0.113 s, so the crossover is near
        // 170 m. At 100 m the direct 100 ms wins. At 1400 m the head wave wins: 1000 · (1400/3000
        // + 0.113) ≈ 580 ms.
        double cosIc = Math.sqrt(1.0 - (v1 / v2) * (v1 / v2));
        for (double x = 100.0; x <= 1400.0; x += 100.0) {
            double direct = x / v1;
            double head = x / v2 + 2.0 * thickness * cosIc / v1;
            double expected = 1000.0 * Math.min(direct, head);
            // Source and receiver both sit at the top elevation of 200 m, so only the offset
            // changes.
            double t = tomo.solve(0.0, 0.0, top, x, 0.0, top);
            assertEquals(expected, t, 0.05 * expected, "first arrival at offset " + x);
        }
    }

    @Test
    public void tomographyReducesPickResiduals() {
        // picks through a true model: 800 m/s at the surface, 1.5 m/s per metre faster with depth, and a shot static
        TomographySolver truth = new TomographySolver();
        truth.configure(0.0, 800.0, 0.0, 0.0, 0.0, 300.0, 10.0, 800.0, 1.5);
        int shots = 5, receivers = 17;
        int n = shots * receivers;
        double[][] s = new double[n][], r = new double[n][];
        int[] sid = new int[n], rid = new int[n];
        double[] picks = new double[n];
        int p = 0;
        for (int a = 0; a < shots; a++)
            for (int b = 0; b < receivers; b++) {
                s[p] = new double[] { 200.0 * a, 0.0, 300.0 };
                r[p] = new double[] { 50.0 * b, 0.0, 300.0 };
                sid[p] = 100 + a;
                rid[p] = 1 + b;
                // Every pick of the third shot, station 102, gets 8 ms added. The inversion must
                // put those 8 ms into that shot's delay, not into the velocities.
                picks[p] = truth.solve(s[p][0], 0.0, 300.0, r[p][0], 0.0, 300.0) + (a == 2 ? 8.0 : 0.0);
                p++;
            }
        TomographySolver tomo = new TomographySolver();
        // The starting model is a uniform 1200 m/s with no gradient, well off the true 800 m/s
        // plus 1.5 per metre.
        tomo.configure(0.0, 800.0, 0.0, 0.0, 0.0, 300.0, 10.0, 1200.0, 0.0);
        // The asserts treat rms[0] as the misfit before any update, rms[10] as the misfit after
        // the ten velocity updates, and rms[11] as the misfit after the delays.
        double[] rms = tomo.invert(s, r, sid, rid, picks, 10);
        assertTrue(rms[10] < 0.5 * rms[0], "velocity update: " + java.util.Arrays.toString(rms));
        assertTrue(rms[11] <= rms[10], "delays");
        assertEquals(800.0, tomo.getLimit(), 1e-9);
        // Only the difference between station 102's delay and station 101's delay is checked,
        // within 3 ms of the 8 added.
        double others = tomo.shotDelays.get(101).delay;
        assertEquals(8.0, tomo.shotDelays.get(102).delay - others, 3.0);
    }

    @Test
    public void savedModelGivesTheSameTimesToTheTimeShiftWorker() throws Exception {
        TomographySolver tomo = new TomographySolver();
        tomo.configure(0.0, 600.0, 0.0, 0.0, 0.0, 200.0, 10.0, 900.0, 3.0);
        String folder = java.nio.file.Files.createTempDirectory("eikonal_model").toString();
        // save writes the model files into the folder. EikonalTraveltimes reads them back, and
        // isValid must report that the read succeeded.
        tomo.save(folder);
        com.BrasaLin.Refraction.Eikonal2D.EikonalTraveltimes times =
                new com.BrasaLin.Refraction.Eikonal2D.EikonalTraveltimes(folder);
        assertTrue(times.isValid());
        times.selectShot(1, 100.0, 0.0, 200.0, 0.0, 600.0);
        // After selectShot places shot 1 at (100, 0, 200), the time to receiver 7 at 450 m must
        // match the solver's own time within 0.001.
        assertEquals(tomo.solve(100.0, 0.0, 200.0, 450.0, 0.0, 200.0), times.traveltime(7, 450.0, 0.0, 200.0), 1e-3);
    }
}
