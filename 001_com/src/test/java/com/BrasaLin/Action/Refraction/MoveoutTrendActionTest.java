/*
 * Builds a project of 60 shots and 60 receivers on one line, writes a full grid of first-break
 * picks to the trace folder, and runs MoveoutTrendAction's steps one at a time:
 * PickDataV1.prepare, accumulateBins, then weightBins repeated with a velocity guess per offset
 * step. Between the steps the test sets the fields that execute would otherwise set: which bins
 * are active, their stack arrays and the velocities array. It checks the counts of three bins and
 * the center bin's largest offset, that each well-filled offset step stacks to the mean pick of
 * that step, and that the slope between steps 1 and 8 gives 4000 m/s.
 */
package com.BrasaLin.Action.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Moveout trend from the picks (MoveoutTrendAction): a line of 60 shots (x = -25 s) and 60 receivers
 * (x = 25 r) with first breaks of a 4000 m/s arrival after 20 ms. The picks are binned by midpoint (1000 m bins)
 * and stacked per 300 m offset step with robust weights. (The action's own run stops at its hidden progress
 * format text, so the test runs its steps.)
 */
class MoveoutTrendActionTest {

    /**
     * Sets the single layout and assigns itself to instance before the session is used.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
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

    static float firstBreak(double offset) {
        // An offset of 1000 m gives 20 + 250 = 270 ms.
        return (float) (20 + 1000 * Math.abs(offset) / 4000);
    }

    /**
     * Station n sits at x = step × n, so shots lie at −25 to −1500 m and receivers at 25 to 1500
     * m.
     */
    static Table_Memory stations(String name, double step) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
        table.column_append(RefractionSession.STATION_COLUMNS[1], DataType.Double);
        table.column_append(RefractionSession.STATION_COLUMNS[2], DataType.Double);
        for (int station = 1; station <= 60; station++) {
            int row = table.row_increment();
            table.putInt(row, 0, station);
            table.putDouble(row, 1, step * station);
            table.putDouble(row, 2, 0.0);
        }
        return table;
    }

    @Test
    void picksBinnedByMidpointStackToTheVelocityOfTheFirstBreaks() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("moveout_trend").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("trend"));
        DatabaseConnection database = session.getDatabase();
        for (Table_Memory table : new Table_Memory[] { stations(RefractionSession.SHOT_TABLE, -25),
                stations(RefractionSession.RECEIVER_TABLE, 25) }) {
            database.dropTable(table.name());
            database.createTable(table);
            database.exportRows(table, 0);
        }
        session.refresh();
        Table_Memory traces = new Table_Memory();
        traces.column_append(DelayTimeSettings.DEFAULT_SHOT_COLUMN, DataType.Int);
        traces.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        traces.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        traces.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        for (int shot = 1; shot <= 60; shot++)
            for (int receiver = 1; receiver <= 60; receiver++) {
                int row = traces.row_increment();
                // Shot s at −25 s and receiver r at 25 r are 25 (s + r) apart: 50 m for shot 1 to
                // receiver 1 and 3000 m for shot 60 to receiver 60.
                double offset = 25.0 * (shot + receiver);
                traces.putInt(row, 0, shot);
                traces.putInt(row, 1, receiver);
                traces.putFloat(row, 2, (float) -offset); // signed offsets: the binning uses their size
                traces.putFloat(row, 3, firstBreak(offset));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, traces, 8);
        writer.appendTable(traces);
        writer.finishedAppending(null);
        session.clearOutputs();

        MoveoutTrendAction action = new MoveoutTrendAction();
        action.columnName = DelayTimeSettings.DEFAULT_PICK_COLUMN;
        action.binSize = 1000;
        action.offsetStep = 300;
        assertTrue(PickDataV1.prepare(session));
        assertTrue(action.accumulateBins(new Monitor()));

        // midpoints 12.5 (r - s) rounded to bins of 1000 m: -40 <= r - s < 40 falls in the bin at x = 0
        MoveoutTrendAction.Bin center = action.getBin(0, 0);
        // d = r − s from −40 to 39 gives 60 + 2 × (59 + … + 21) + 20 = 3200 pairs; d = 40 to 59
        // gives 20 + … + 1 = 210 at +1000 m, and d = −59 to −41 gives 190 at −1000 m.
        assertEquals(3200, center.count);
        assertEquals(210, action.getBin(1000, 0).count);
        assertEquals(190, action.getBin(-1000, 0).count);
        // The largest offset in the center bin is shot 60 to receiver 60, 25 × 120 = 3000 m.
        assertEquals(3000, center.maxDistance, 1e-3);
        // the mean pick of each 300 m offset step of that bin
        double[] sum = new double[12], count = new double[12];
        for (int shot = 1; shot <= 60; shot++)
            for (int receiver = 1; receiver <= 60; receiver++)
                if (receiver - shot >= -40 && receiver - shot < 40) {
                    double offset = 25.0 * (shot + receiver);
                    sum[(int) (offset / 300)] += firstBreak(offset);
                    count[(int) (offset / 300)]++;
                }

        // the steps of execute(): only the full bin is stacked, first with flat weights, then with robust ones
        int steps = 2 + (int) (center.maxDistance / action.offsetStep);
        for (MoveoutTrendAction.Bin bin : action.bins.getValues()) {
            // At least 3000 picks are needed, so only the center bin, with 3200, is active.
            bin.active = bin.count >= 3000;
            bin.allocate(steps);
        }
        action.velocities = new double[steps];
        for (int iteration = 1; iteration <= 5; iteration++) {
            for (int index = 0; index < steps; index++)
                action.velocities[index] = iteration == 1 ? 1e7 : 30.0 + (index + 1) * (500.0 / iteration) / steps;
            assertTrue(action.weightBins(new Monitor()));
        }
        // offset steps 1 .. 8 (300 .. 2700 m) are well filled: their stacks lie on the first-break line
        for (int index = 1; index <= 8; index++)
            assertEquals(sum[index] / count[index], center.stack[index], 2.0, "offset step " + index);
        // Steps 1 and 8 are 7 × 300 = 2100 m apart, so 1000 × 2100 over their stack difference in
        // ms gives the velocity: 2100 m / 525 ms = 4000 m/s.
        double velocity = 1000 * 7 * 300 / (center.stack[8] - center.stack[1]);
        assertEquals(4000, velocity, 100);
    }
}
