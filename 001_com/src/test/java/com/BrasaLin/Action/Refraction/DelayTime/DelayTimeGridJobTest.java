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
 * Job 24 (tools entry "refractor velocity grid"): on a project whose first breaks follow a two-layer model (41
 * stations 25 m apart, shots every fifth station, refractor 2500 m/s under an 800 m/s layer, delays 8..20 ms), the
 * state is prepared from the project and {@link DelayTimeGridBuilder} grids the apparent velocity of the refracted
 * picks along the line and writes it, station by station, into the shot and receiver tables.
 */
class DelayTimeGridJobTest {

    static final double SPACING = 25.0, V1 = 2500.0, V0 = 800.0;

    static double delay(int station) {
        return 12.0 + 4.0 * Math.sin(station / 6.0) + 0.1 * station;
    }

    @Test
    void gridBuilderWritesTheApparentRefractorVelocityOfEveryStation() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("dt_grid_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("grid_two_layer"));
        DatabaseConnection database = session.getDatabase();
        for (Table_Memory table : new Table_Memory[] { stations(RefractionSession.RECEIVER_TABLE, 1),
                stations(RefractionSession.SHOT_TABLE, 5) }) {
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
        for (int shot = 1; shot <= 41; shot += 5)
            for (int receiver = 1; receiver <= 41; receiver++) {
                double offset = (receiver - shot) * SPACING;
                double direct = 1000.0 * Math.abs(offset) / V0;
                double refracted = delay(shot) + delay(receiver) + 1000.0 * Math.abs(offset) / V1;
                int row = picks.row_increment();
                picks.putInt(row, 0, shot);
                picks.putInt(row, 1, receiver);
                picks.putFloat(row, 2, (float) offset);
                picks.putFloat(row, 3, (float) Math.min(direct, refracted));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();

        DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
        DelayTimeList layers = new DelayTimeList();
        layers.addLayer(200, 2000, 2000);
        settings.setDelayTimeList(layers);
        settings.save();

        // what the tools entry does (DelayTimeState.run), without the progress dialog
        assertTrue(DelayTimeState.load(session));
        assertEquals(1, DelayTimeState.layerCount);
        DelayTimeGridBuilder builder = new DelayTimeGridBuilder();
        assertTrue(builder.execute(new Monitor()), "grid builder: " + builder.failureReason);

        // every pick of refractor 1 has an apparent velocity offset/time between that of the largest offset
        // (1000 m: 1000/(1000/2500 + 40 ms) ≈ 2270 m/s) and that of the smallest (200 m: ≈ 1500 m/s)
        for (Table_Abstract table : new Table_Abstract[] { session.receiverTable(), session.shotTable() }) {
            int station = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
            int velocity = table.column_indexOfColumn(Pecos.getColNameVel(1));
            assertTrue(velocity >= 0, "velocity column in " + table.name());
            for (int row = 0; row < table.row_count(); row++) {
                double v = table.getDouble(row, velocity);
                assertTrue(v > 1400 && v < 2400, "velocity " + v + " at station " + table.getInt(row, station));
            }
        }
        // midpoints near the line's ends come only from the shorter refracted rays: slower there than in the middle
        StationDelayModel receivers = DelayTimeState.guardModel;
        assertTrue(receivers.velocityAt(1, 21) > receivers.velocityAt(1, 1) + 200);
    }

    static Table_Memory stations(String name, int step) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
        for (int i = 1; i < RefractionSession.STATION_COLUMNS.length; i++)
            table.column_append(RefractionSession.STATION_COLUMNS[i], DataType.Double);
        for (int station = 1; station <= 41; station += step) {
            int row = table.row_increment();
            table.putInt(row, 0, station);
            table.putDouble(row, 1, station * SPACING);
            table.putDouble(row, 2, 0);
            table.putDouble(row, 3, 300);
        }
        return table;
    }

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
