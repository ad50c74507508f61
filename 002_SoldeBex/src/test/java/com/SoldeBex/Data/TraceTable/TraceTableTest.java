/*
 * Writes a sectioned trace table to disk with TraceTable_Huge from ensembles and reads it back
 * through TraceTable and TraceTable_Huge. Writing runs in a fixed order: create the writer with
 * the first ensemble, call appendEnsemble for each block, then call finishedAppending before the
 * folder is reopened. The second test reopens a table, adds a column, copies a row range into
 * memory, and appends again after createAppender and seekToEnd.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Ensemble.Ensemble;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TraceTableTest {

    @Test
    void appendReopenPopulateAndMerge(@TempDir Path dir) throws Exception {
        // 3000 rows over several 1024 row sections: SHOT = row / 100, OFFSET = row / 2
        Ensemble ensemble = new Ensemble();
        int shot = ensemble.dictionary().addEntry("TRACE", "SHOT", DataType.Int);
        int offset = ensemble.dictionary().addEntry("TRACE", "OFFSET", DataType.Double);
        ensemble.dictionary().addEntry("RECEIVER", "X", DataType.Double);
        TraceTable_Huge writer = null;
        // There are three blocks of 1000 rows, and the writer is created only once, from the first
        // block.
        for (int block = 0; block < 3; block++) {
            ensemble.clearTraces(false);
            for (int row = block * 1000; row < block * 1000 + 1000; row++) {
                ensemble.addTrace().header().putInt(shot, row / 100);
                ensemble.trace(ensemble.traceCount() - 1).header().putDouble(offset, row * 0.5);
            }
            if (writer == null)
                writer = new TraceTable_Huge(dir.toString(), "TRACE", ensemble, 0);
            assertEquals(1000, writer.appendEnsemble(ensemble));
        }
        writer.finishedAppending(null);

        TraceTable table = new TraceTable(dir.toString(), "TRACE");
        assertEquals(3000, table.rowCount());
        // Only TRACE entries become columns, so RECEIVER X is left out.
        assertEquals(List.of("SHOT", "OFFSET"), table.columns());
        // Row 2469 holds an offset of 2469 * 0.5 = 1234.5, and the column name matches ignoring
        // case.
        assertEquals(1234.5, table.getDouble(2469, table.column_indexOfColumn("offset")));
        assertThrows(Exception.class, () -> table.getInt(3000, 0));

        Ensemble shots = new Ensemble();
        // Shots 12 and 13 are rows 1200 to 1399, which makes 200 traces, and the first offset is
        // 1200 * 0.5 = 600.
        table.populateEnsemble(shots, "SHOT", 12, 13);
        assertEquals(200, shots.traceCount());
        int entry = shots.dictionary().getEntryIndex("TRACE", "OFFSET");
        assertEquals(600.0, shots.trace(0).header().getDouble(entry));
        Ensemble both = new Ensemble();
        // Both ranges must hold: every row passes shot 0 to 29, but only rows 19 to 22 pass the
        // offset range.
        table.populateEnsemble(both, "SHOT", 0, 29, "OFFSET", 10, 11);
        assertEquals(4, both.traceCount()); // offsets 9.5 .. 11 round into [10, 11]

        for (int k = 0; k < shots.traceCount(); k++)
            shots.trace(k).header().putDouble(entry, -1.0);
        table.mergeHeaderValue(shots, "OFFSET");
        // The section is saved before reopening, and the new reader then sees the merged -1 on row
        // 1399 and the untouched 700 on row 1400.
        table.saveCurrentSection();
        TraceTable_Huge reopened = new TraceTable_Huge(dir.toString(), "TRACE");
        assertEquals(-1.0, reopened.getDouble(1399, 1));
        assertEquals(700.0, reopened.getDouble(1400, 1));
    }

    @Test
    void addColumnsCopyRowsAndAppendAgain(@TempDir Path dir) throws Exception {
        Ensemble ensemble = new Ensemble();
        int shot = ensemble.dictionary().addEntry("TRACE", "SHOT", DataType.Int);
        for (int row = 0; row < 5; row++)
            ensemble.addTrace().header().putInt(shot, row);
        TraceTable_Huge table = new TraceTable_Huge(dir.toString(), "TRACE", ensemble, 0);
        table.appendEnsemble(ensemble);
        table.finishedAppending(null);

        TraceTable_Huge opened = new TraceTable_Huge(dir.toString(), "TRACE");
        // A second append of pick with another type returns index 1 again, because names match
        // ignoring case.
        assertEquals(1, opened.column_append("PICK", DataType.Float));
        assertEquals(1, opened.column_append("pick", DataType.Int)); // exists already
        opened.setColumnValue(1, -9999.0f);
        assertFalse(opened.needToExpandTableMemory(DataType.Double));
        Table_Memory copy = new Table_Memory("TRACE");
        // Rows 3 to 10 are asked for, but only rows 3 and 4 exist, so 2 rows are copied.
        assertEquals(2, opened.populateTable(copy, 3, 10)); // rows 3 and 4
        assertEquals(4, copy.getInt(1, copy.column_indexOfColumn("SHOT")));
        assertEquals(-9999.0, copy.getDouble(0, copy.column_indexOfColumn("PICK")));

        opened.createAppender();
        // seekToEnd reports the 5 rows already stored, so the next append starts at row 5.
        assertEquals(5, opened.seekToEnd());
        opened.appendEnsemble(ensemble); // the ensemble has no PICK: appended rows get the missing value
        opened.finishedAppending(null);
        TraceTable reopened = new TraceTable(dir.toString(), "TRACE");
        assertEquals(10, reopened.rowCount());
        assertEquals(-9999.0f, reopened.getFloat(4, 1));
        assertEquals(TraceTable_Huge.missingValue, reopened.getFloat(9, 1));
        // Rows 5 to 9 come from the second append; row 7 is its third trace, which holds SHOT 2.
        assertEquals(2, reopened.getInt(7, 0));
    }
}
