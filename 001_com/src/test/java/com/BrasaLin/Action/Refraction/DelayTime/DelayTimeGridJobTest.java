/*
 * Builds a synthetic two-layer project, writes its first-break picks to the project's trace
 * folder, stores a one-layer delay-time setting, then loads the delay-time state and runs
 * DelayTimeGridBuilder as the tools entry does. The order matters: station tables go into the
 * database and the session is refreshed before the picks are written, clearOutputs follows the
 * write, and DelayTimeState.load must succeed before the builder runs on the state it prepared.
 * The result is read back from the receiver table, where every station's layer-1 velocity must lie
 * within 1 percent of 2000 m/s.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The tools entry "refractor velocity grid": on a project whose first breaks (the earlier of direct and
 * refracted arrival) follow a flat two-layer model (41 receivers 25 m apart, shots every fifth station from ten
 * stations before the first receiver to ten after the last, refractor 2000 m/s at 240 m under a 600 m/s layer,
 * surface rising from 242 to 262 m), the state is prepared from the project and {@link DelayTimeGridBuilder} grids
 * the refractor velocity (the inverse slope of time against offset in each midpoint bin) and writes it, station by
 * station, into the receiver table.
 */
class DelayTimeGridJobTest {

    /**
     * Station spacing in metres, refractor and overburden velocities in m/s, and the refractor's
     * elevation in metres.
     */
    static final double SPACING = 25.0, V1 = 2000.0, V0 = 600.0, REFRACTOR = 240.0;

    /**
     * The surface rises linearly with station number: station 1 is at 242 m, station 31 at 252 m
     * and station 61 at 262 m.
     */
    static double surface(int station) {
        return 242.0 + 20.0 * (station - 1) / 60.0;
    }

    /** the delay (ms) of a station: its layer's thickness times cos(critical angle) / V0 */
    static double delay(int station) {
        // Station 31: thickness 12 m, sqrt(1 − 0.09) ≈ 0.954, so 1000 × 12 × 0.954 / 600 ≈ 19.1
        // ms.
        return 1000.0 * (surface(station) - REFRACTOR) * Math.sqrt(1 - V0 * V0 / (V1 * V1)) / V0;
    }

    @Test
    void gridBuilderWritesTheRefractorVelocityOfEveryStation() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("dt_grid_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("grid_two_layer"));
        DatabaseConnection database = session.getDatabase();
        // Receivers are every station from 11 to 51 and shots every fifth station from 1 to 61, so
        // the shots reach ten stations beyond each end of the spread.
        for (Table_Memory table : new Table_Memory[] { stations(RefractionSession.RECEIVER_TABLE, 11, 51, 1),
                stations(RefractionSession.SHOT_TABLE, 1, 61, 5) }) {
            // Any table of the same name is dropped first, so the project's tables hold exactly
            // these rows.
            database.dropTable(table.name());
            database.createTable(table);
            database.exportRows(table, 0);
        }
        session.refresh();

        Table_Memory picks = new Table_Memory();
        picks.column_append(DelayTimeSettings.DEFAULT_SHOT_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        picks.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        for (int shot = 1; shot <= 61; shot += 5)
            for (int receiver = 11; receiver <= 51; receiver++) {
                // Shot 1 to receiver 11: offset 250 m, direct 416.7 ms, refracted 3.2 + 8.5 + 125
                // ≈ 136.7 ms, so the refracted time is the pick there.
                double offset = Math.abs(receiver - shot) * SPACING;
                double direct = 1000.0 * offset / V0;
                double refracted = delay(shot) + delay(receiver) + 1000.0 * offset / V1;
                int row = picks.row_increment();
                picks.putInt(row, 0, shot);
                picks.putInt(row, 1, receiver);
                picks.putFloat(row, 2, (float) offset);
                // The earlier arrival is kept, so the shortest offsets carry the direct wave at
                // 600 m/s instead of the refraction.
                picks.putFloat(row, 3, (float) Math.min(direct, refracted));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        // The pick table gives both the column layout and the rows; appending and then
        // finishedAppending, in that order, leave a complete trace file for the session.
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();

        DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
        DelayTimeList layers = new DelayTimeList();
        // A single layer, so the state loaded from these settings reports layerCount 1.
        layers.addLayer(75, 2000, 2000);
        settings.setDelayTimeList(layers);
        // Saved before DelayTimeState.load, which is then expected to find this one layer.
        settings.save();

        // what the tools entry does (DelayTimeState.run), without the progress dialog
        assertTrue(DelayTimeState.load(session));
        assertEquals(1, DelayTimeState.layerCount);
        DelayTimeGridBuilder builder = new DelayTimeGridBuilder();
        assertTrue(builder.execute(new Monitor()), "grid builder: " + builder.failureReason);

        // the refractor's velocity, not the apparent offset/time that includes the intercept time
        Table_Abstract table = session.receiverTable();
        // Column 0 of STATION_COLUMNS is the station number, as stations() writes it.
        int station = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        int velocity = table.column_indexOfColumn(Pecos.getColNameVel(1));
        assertTrue(velocity >= 0, "velocity column in " + table.name());
        // Every receiver row is held to the 1 percent tolerance (20 m/s), end stations included.
        for (int row = 0; row < table.row_count(); row++)
            assertEquals(V1, table.getDouble(row, velocity), 0.01 * V1, "at station " + table.getInt(row, station));
    }

    /**
     * Writes station as Int, then x = station × 25 m, y = 0 and the surface elevation in the next
     * Double columns, for stations first to last by step.
     */
    static Table_Memory stations(String name, int first, int last, int step) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
        for (int i = 1; i < RefractionSession.STATION_COLUMNS.length; i++)
            table.column_append(RefractionSession.STATION_COLUMNS[i], DataType.Double);
        for (int station = first; station <= last; station += step) {
            int row = table.row_increment();
            table.putInt(row, 0, station);
            table.putDouble(row, 1, station * SPACING);
            table.putDouble(row, 2, 0);
            table.putDouble(row, 3, surface(station));
        }
        return table;
    }

    /**
     * Progress sink that discards every update, standing in for the progress dialog.
     */
    static class Monitor implements IProgressMonitor {
        public void setPercentDone(double percent) {
        }

        public void setDescription(String text) {
        }

        public void setMessage_Level1(String text) {
        }

        public void setMessage_Level2(String text) {
        }
    }
}
