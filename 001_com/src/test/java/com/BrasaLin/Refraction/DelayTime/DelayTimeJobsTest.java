/*
 * Builds a refraction project from a known two-layer model and runs the whole delay-time path.
 * Station tables for 41 receivers and 9 shots are written through the session's database, and
 * synthetic first breaks are written as a trace table in the project's trace folder. A
 * single-refractor layer list is saved, and DelayTimeCalculator computes the delay times. After
 * the project is closed and reopened, every station must hold the model's delay time and the
 * refractor velocity. The DelayTimeCorrector window, created by reflection with its text fields
 * filled, must then write the expected static to each of the 369 traces.
 */
package com.BrasaLin.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * On a project whose first breaks follow a known two-layer model: 41 stations 25 m apart, shots at every
 * fifth station, refractor velocity 2500 m/s, a delay time that varies along the line. The delay-time computation
 * the delay-time menu runs recovers the delay times of every station and the refractor velocity.
 */
class DelayTimeJobsTest {

    /**
     * Model constants: station spacing in metres and the two layer velocities in m/s.
     */
    static final double SPACING = 25.0;
    static final double REFRACTOR_VELOCITY = 2500.0;
    static final double WEATHERING_VELOCITY = 800.0;

    static Path home;

    @BeforeAll
    static void homeFolder() throws Exception {
        // A fresh temporary home, set once before any project is created.
        home = Files.createTempDirectory("delay_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
    }

    /** the model's delay time (ms) under station k */
    static double delay(int station) {
        // A slowly varying delay in ms; for example, station 0 gives 12 and station 6 gives 12 +
        // 4·sin 1 + 0.6 ≈ 15.97.
        return 12.0 + 4.0 * Math.sin(station / 6.0) + 0.1 * station;
    }

    @Test
    void delayTimesAndRefractorVelocityAreRecoveredFromThePicks() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("two_layer"));

        // stations: receivers 1..41, shots at 1, 6, 11, .. 41 (the same places as receivers)
        Table_Memory receivers = stationTable(RefractionSession.RECEIVER_TABLE, 1, 41, 1);
        Table_Memory shots = stationTable(RefractionSession.SHOT_TABLE, 1, 41, 5);
        DatabaseConnection database = session.getDatabase();
        // The new project's station tables are dropped and replaced by the model's tables; refresh
        // makes the session read them again, giving 41 receivers and 9 shots at 1, 6, .., 41.
        database.dropTable(RefractionSession.RECEIVER_TABLE);
        database.createTable(receivers);
        database.exportRows(receivers, 0);
        database.dropTable(RefractionSession.SHOT_TABLE);
        database.createTable(shots);
        database.exportRows(shots, 0);
        session.refresh();
        assertEquals(41, session.receiverTable().row_count());
        assertEquals(9, session.shotTable().row_count());

        // first breaks: the direct wave near the shot, the refraction beyond the crossover; written as the text-table
        // import (TableImport) writes a trace table: a template table appended to the project's trace table, whose
        // name is the one the session's trace data opens (TraceTable_Wrapper's table name is hidden text: null)
        Table_Memory picks = new Table_Memory();
        picks.column_append(DelayTimeSettings.DEFAULT_SHOT_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        picks.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        // Each of the 9 × 41 shot-receiver pairs gets the earlier of the direct and refracted
        // arrivals. At zero offset the direct time is 0. For shot 1 to receiver 11 at 250 m, the
        // direct time is 312.5 ms against about 130 ms refracted, so the refraction is taken.
        for (int shot = 1; shot <= 41; shot += 5)
            for (int receiver = 1; receiver <= 41; receiver++) {
                double offset = (receiver - shot) * SPACING;
                double direct = 1000.0 * Math.abs(offset) / WEATHERING_VELOCITY;
                double refracted = delay(shot) + delay(receiver) + 1000.0 * Math.abs(offset) / REFRACTOR_VELOCITY;
                int row = picks.row_increment();
                picks.putInt(row, 0, shot);
                picks.putInt(row, 1, receiver);
                picks.putFloat(row, 2, (float) offset);
                picks.putFloat(row, 3, (float) Math.min(direct, refracted));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        // The writer takes the picks table as its template, then has the same rows appended and is
        // finished before the session's outputs are cleared.
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();

        // one refractor: offsets beyond 200 m (crossover of the model near 100 m)
        DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
        DelayTimeList layers = new DelayTimeList();
        layers.addLayer(200, 2000, 2000);
        settings.setDelayTimeList(layers);
        settings.save();
        // save must write the delay-time file to the path that the settings report.
        assertTrue(Files.isRegularFile(Path.of(settings.getDelayTimeFileName())));

        // what DelayTimeMenu's item runs
        assertTrue(DelayTimeCalculator.getInstance().calculate(2, 1));

        // Layer 1 holds the fitted refractor velocity, expected within 0.5 m/s of 2500.
        assertEquals(REFRACTOR_VELOCITY, DelayTimeCalculator.getInstance().getLayer(1).velocity, 0.5);
        // Closing and reopening shows that the results and the layer list were stored, not just
        // held in memory.
        session.closeProject();
        assertTrue(session.openProject("two_layer"));
        assertEquals(41, session.receiverTable().row_count());
        assertEquals(1, RefractionSession.getDelayTimeSettings().getDelayTimeList().getLayerCount());
        for (Table_Abstract table : new Table_Abstract[] { session.receiverTable(), session.shotTable() }) {
            int station = table.column_indexOfColumn("station");
            // Pecos supplies the column names for layer 1's delay time and velocity; the check dt
            // >= 0 expects a negative index when a column is absent.
            int dt = table.column_indexOfColumn(Pecos.getColNameDT(1));
            int velocity = table.column_indexOfColumn(Pecos.getColNameVel(1));
            assertTrue(dt >= 0 && velocity >= 0, "delay-time columns written to " + table.name());
            for (int row = 0; row < table.row_count(); row++) {
                int k = table.getInt(row, station);
                // Recovered delays must match the model within 0.05 ms at every station, in the
                // shot table as well as the receiver table.
                assertEquals(delay(k), table.getDouble(row, dt), 0.05, "delay time at station " + k);
                assertEquals(REFRACTOR_VELOCITY, table.getDouble(row, velocity), 0.5);
            }
        }

        // the delay-time statics window (DelayTimeMenu's corrector item) applies the statics to the traces
        com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeCorrector corrector =
                (com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeCorrector) Class.forName(
                        com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeCorrector.class.getName())
                        .getDeclaredConstructor().newInstance();
        // The window is built through its no-argument constructor and its private text fields are
        // filled through setField. The datum 250 is entered as text and also kept as a number for
        // the expected values, and apply must report 41 · 9 = 369 corrected traces.
        double datum = 250.0;
        setField(corrector, "datumField", "250");
        setField(corrector, "weatheringField", Double.toString(WEATHERING_VELOCITY));
        setField(corrector, "replacementField", Double.toString(REFRACTOR_VELOCITY));
        assertEquals(41 * 9, corrector.apply(), "every trace is corrected");
        com.SoldeBex.Data.TraceTable.ITraceTable traces = session.getTraceData().traceTable();
        int staticColumn = traces.column_indexOfColumn(RefractionSession.getDelayTimeSettings().getStaticsColumn());
        int shotColumn = traces.column_indexOfColumn(DelayTimeSettings.DEFAULT_SHOT_COLUMN);
        int receiverColumn = traces.column_indexOfColumn(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN);
        // Each trace's static is the sum of its shot station's static and its receiver station's
        // static, compared within 0.1 ms.
        for (long row = 0; row < traces.rowCount(); row++) {
            int shot = traces.getInt(row, shotColumn);
            int receiver = traces.getInt(row, receiverColumn);
            double expected = stationStatic(shot, datum) + stationStatic(receiver, datum);
            assertEquals(expected, traces.getFloat(row, staticColumn), 0.1, "static of trace " + row);
        }
    }

    /** the static of station k in the model: weathering thickness from its delay time, elevation 300 */
    static double stationStatic(int station, double datum) {
        // The thickness is z = t·v0·v1 / √(v1² − v0²), with the delay t in seconds. The static is
        // the negative time in ms through z at v0 plus the rest of the 300 m elevation down to the
        // datum at v1. For example, a 12 ms delay gives z ≈ 10.13 m and a static of about -28.6 ms
        // for a datum of 250.
        double v0 = WEATHERING_VELOCITY, v1 = REFRACTOR_VELOCITY;
        double thickness = 0.001 * delay(station) * v0 * v1 / Math.sqrt(v1 * v1 - v0 * v0);
        return -1000.0 * (thickness / v0 + (300.0 - thickness - datum) / v1);
    }

    /**
     * Reaches a private JTextField of the window by name; a renamed field makes getDeclaredField
     * throw NoSuchFieldException.
     */
    static void setField(Object window, String name, String text) throws Exception {
        java.lang.reflect.Field field = window.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ((javax.swing.JTextField) field.get(window)).setText(text);
    }

    /**
     * Column 0 holds the station number as Int and every further STATION_COLUMNS entry is a
     * Double. Rows fill columns 1 to 3 with station·25 m, 0 and elevation 300, so STATION_COLUMNS
     * needs at least four entries.
     */
    static Table_Memory stationTable(String name, int first, int last, int step) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
        for (int i = 1; i < RefractionSession.STATION_COLUMNS.length; i++)
            table.column_append(RefractionSession.STATION_COLUMNS[i], DataType.Double);
        for (int station = first; station <= last; station += step) {
            int row = table.row_increment();
            table.putInt(row, 0, station);
            table.putDouble(row, 1, station * SPACING);
            table.putDouble(row, 2, 0);
            table.putDouble(row, 3, 300);
        }
        return table;
    }
}
