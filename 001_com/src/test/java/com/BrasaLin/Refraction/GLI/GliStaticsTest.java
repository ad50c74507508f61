/*
 * Builds synthetic first breaks for a weathering layer at 800 m/s over a 2400 m/s refractor. A
 * GliModel is picked for the project, fed the picks and station elevations, and solved. The test
 * checks the two velocities, each station's thickness and shot-receiver time shifts against closed
 * forms. It then saves the model as a GliShiftCalculator, runs it to write station statics, and
 * reloads it by name. Finally it checks that a moved station and a late pick already reach
 * timeShift before any new solve.
 */
package com.BrasaLin.Refraction.GLI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * First breaks of a weathering layer (800 m/s, 24–36 m thick) over a 2400 m/s refractor, stations every
 * 25 m at 100 m elevation, datum 0: GLI recovers both velocities and gives each station its static.
 */
public class GliStaticsTest {

    /**
     * Velocities are in m/s and the elevation in m, with the datum at 0.
     */
    static final double V0 = 800.0, V1 = 2400.0, ELEVATION = 100.0;

    static double thickness(int station) {
        // sin stays within −1 to 1, so thickness ranges from 24 to 36 m. At station 0 it is 30 m.
        return 30.0 + 6.0 * Math.sin(station / 4.0);
    }

    static double delay(int station) {   // seconds
        // For 30 m: 30 × sqrt(1/800² − 1/2400²) ≈ 30 × 1.179e-3 ≈ 0.0354 s.
        return thickness(station) * Math.sqrt(1.0 / (V0 * V0) - 1.0 / (V1 * V1));
    }

    /** surface to datum: through the weathering, then at the refractor velocity */
    static double expectedStatic(double h) {   // seconds
        // For h = 30: 30/800 + 70/2400 ≈ 0.0375 + 0.0292 ≈ 0.0667 s, about 66.7 ms.
        return h / V0 + (ELEVATION - h) / V1;
    }

    /**
     * A line of stations 1..count, at x = firstX + spacing * (station - 1), y = 0 and the given elevation, in both the
     * shot and the receiver table of the open project, which is then refreshed.
     */
    public static void stationLine(RefractionSession session, int count, double firstX, double spacing,
            double elevation) throws Exception {
        // The table name comes only from the two literals here, and both tables get the same
        // stations. The station at index s is at x = 25 × (s − 1) in this test, so station 11 is
        // at 250.
        for (String table : new String[] { "shots", "receivers" })
            try (PreparedStatement insert = session.getDatabase().getConnection()
                    .prepareStatement("INSERT INTO " + table + " (station, x, y, elevation) VALUES (?, ?, 0, ?)")) {
                for (int s = 1; s <= count; s++) {
                    insert.setInt(1, s);
                    insert.setDouble(2, firstX + spacing * (s - 1));
                    insert.setDouble(3, elevation);
                    insert.executeUpdate();
                }
            }
        // The refresh makes the inserted rows visible through the session's tables.
        session.refresh();
    }

    @Test
    public void gliRecoversVelocitiesAndStatics() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("gli_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("gli_line"));
        stationLine(session, 41, 0.0, 25.0, ELEVATION);

        GliModel model = session.getGliModels().selectAt(500.0, 0.0, 0.0, 300.0);
        // Picks are in ms. With a 30 m layer the refracted wave overtakes the direct one once
        // offset × (1/800 − 1/2400) > 2 × 0.0354, which is about 85 m. The shot's own station
        // gives a pick of 0.
        for (int shot = 1; shot <= 41; shot += 5)
            for (int receiver = 1; receiver <= 41; receiver++) {
                double offset = 25.0 * Math.abs(receiver - shot);
                double direct = offset / V0;
                double refracted = offset / V1 + delay(shot) + delay(receiver);
                model.addPick(shot, receiver, offset, 1000.0 * Math.min(direct, refracted));
            }
        for (int s = 1; s <= 41; s++)
            model.setStation(s, ELEVATION);
        model.solve();
        assertTrue(model.isValid());
        double[] v = model.velocities();
        assertEquals(2, v.length);
        // The weathering velocity must come back within 3% and the refractor within 2%.
        assertEquals(V0, v[0], 0.03 * V0);
        assertEquals(V1, v[1], 0.02 * V1);

        for (int s = 1; s <= 41; s += 4)
            assertEquals(thickness(s), model.weatheringThickness(s), 2.0, "thickness at station " + s);
        for (int shot = 1; shot <= 41; shot += 10)
            for (int receiver = 3; receiver <= 41; receiver += 9)
                assertEquals(expectedStatic(thickness(shot)) + expectedStatic(thickness(receiver)),
                        model.timeShift(shot, receiver), 0.0025, "shift " + shot + "-" + receiver);

        // the model saved under a name grids into surfaces and writes the statics of every station
        GliShiftCalculator calculator = new GliShiftCalculator();
        // The name is what load uses to read the model back further down.
        calculator.setName("two_layer");
        session.addShiftCalculator(calculator);
        assertEquals(1, calculator.getSeriesCount());
        calculator.start();
        // The 82 is 41 shot stations plus 41 receiver stations.
        assertEquals(82, calculator.join());
        double meanThickness = model.thicknesses()[0];
        // This is the static from the solved mean thickness and velocities, in ms. The last assert
        // ties it back to the 66.7 ms of a 30 m layer, within 4 ms.
        double expected = 1000.0 * (meanThickness / v[0] + (ELEVATION - meanThickness) / v[1]);
        Table_Abstract shots = session.shotTable();
        int column = shots.column_indexOfColumn(GliShiftCalculator.STATIC_COLUMN);
        assertEquals(expected, shots.getDouble(10, column), 0.5);
        assertEquals(1000.0 * expectedStatic(30.0), expected, 4.0);

        GliShiftCalculator loaded = new GliShiftCalculator();
        loaded.load("two_layer");
        // x = 250 is where stationLine placed station 11.
        assertEquals(expected, loaded.stationStatic(250.0, 0.0, ELEVATION), 0.5);

        // a station moved up, and then a late pick, reach the shifts without a new solve
        double before = model.timeShift(1, 3);
        model.setStation(1, ELEVATION + 24.0);
        // Raising station 1 by 24 m adds exactly 24/V1 s of refractor path to the shift, within
        // 1e-9, without solving again.
        assertEquals(before + 24.0 / model.velocities()[1], model.timeShift(1, 3), 1e-9);
        // This pick is 20 ms late. The shift read right after adding it has to equal the shift
        // after the next solve.
        model.addPick(1, 41, 1000.0, 1000.0 * (1000.0 / V1 + delay(1) + delay(41)) + 20.0);
        double shift = model.timeShift(1, 3);
        model.solve();
        assertEquals(model.timeShift(1, 3), shift, 1e-9);
    }
}
