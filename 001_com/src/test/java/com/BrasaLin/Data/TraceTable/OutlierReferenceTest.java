/*
 * Builds a throwaway project in a temporary home and writes receiver and shot station tables into
 * its database. It then writes a synthetic pick table into the trace folder and probes
 * TraceTableSampler at chosen midpoints and offsets. The picks follow time(offset) exactly except
 * for one shot and receiver pair. The order of setup steps matters: the stations are exported and
 * the session refreshed before the picks are written. Outputs and the moveout trend are cleared
 * only after the trace table is finished.
 */
package com.BrasaLin.Data.TraceTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The reference of the pick outlier check (OutlierMasker, from the pick-table scan dialog): the project's moveout
 * trend sampled at a trace's midpoint and offset. Picks on a straight moveout with one pick 40 ms late: the trend
 * at a good pick's place is that pick within the allowed deviation, the late pick lies outside it; a place away
 * from the picks and an offset beyond the trend's range have no reference and are flagged.
 */
class OutlierReferenceTest {

    static final double SPACING = 25.0, VELOCITY = 2500.0;

    /**
     * Column 0 holds the station number as an int and every other station column is a double. Each
     * row puts station times SPACING in column 1, 0 in column 2 and 300 in column 3, so station 41
     * gets 1025. A step of 1 gives 41 rows; a step of 5 gives stations 1, 6, …, 41, which is nine
     * rows.
     */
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

    /**
     * Straight moveout through 10 at zero offset, symmetric in offset: an offset of 100 gives 10 +
     * 1000 × 100 / 2500 = 50.
     */
    static double time(double offset) {
        return 10.0 + 1000.0 * Math.abs(offset) / VELOCITY;
    }

    @Test
    void latePickLiesOutsideTheTrendsAllowedDeviation() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("outlier_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("outliers"));
        DatabaseConnection database = session.getDatabase();
        for (Table_Memory table : new Table_Memory[] { stations(RefractionSession.RECEIVER_TABLE, 1),
                stations(RefractionSession.SHOT_TABLE, 5) }) {
            // Dropping the table first means it is created fresh from the rows built here.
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
        int lateShot = 21, lateReceiver = 30;
        // Nine shots times 41 receivers make 369 rows. Receivers before the shot get negative
        // offsets, which time() folds back with abs.
        for (int shot = 1; shot <= 41; shot += 5)
            for (int receiver = 1; receiver <= 41; receiver++) {
                double offset = (receiver - shot) * SPACING;
                int row = picks.row_increment();
                picks.putInt(row, 0, shot);
                picks.putInt(row, 1, receiver);
                picks.putFloat(row, 2, (float) offset);
                // Only shot 21 with receiver 30 is 40 ms late; shot 21 is reached by the loop as 1
                // + 4 × 5.
                double late = shot == lateShot && receiver == lateReceiver ? 40.0 : 0.0;
                picks.putFloat(row, 3, (float) (time(offset) + late));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();
        session.clearMoveoutTrend();

        // a good pick: shot 11, receiver 15
        double offset = 4 * SPACING, mid = 0.5 * (11 + 15) * SPACING;
        TraceTableSampler.updatePosition(mid, 0, offset);
        assertTrue(TraceTableSampler.sampleCount > 100, "picks of the midpoint cell and offset bin");
        assertFalse(TraceTableSampler.flagF || TraceTableSampler.flagG);
        assertTrue(Math.abs(TraceTableSampler.sampleValue - time(offset)) < TraceTableSampler.limit());

        // the late pick
        offset = (lateReceiver - lateShot) * SPACING;
        mid = 0.5 * (lateShot + lateReceiver) * SPACING;
        TraceTableSampler.updatePosition(mid, 0, offset);
        assertTrue(Math.abs(TraceTableSampler.sampleValue - (time(offset) + 40.0)) > TraceTableSampler.limit());
        assertTrue(TraceTableSampler.limit() > 0);

        // no reference away from the picks, or beyond the trend's offsets
        TraceTableSampler.updatePosition(1.0e6, 1.0e6, offset);
        assertEquals(0, TraceTableSampler.sampleCount);
        assertTrue(TraceTableSampler.flagF);
        TraceTableSampler.updatePosition(mid, 0, 1.0e6);
        assertEquals(0, TraceTableSampler.sampleCount);
        assertTrue(TraceTableSampler.flagG);
    }
}
