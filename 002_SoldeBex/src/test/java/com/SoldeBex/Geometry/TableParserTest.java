/*
 * Feeds an ensemble to TableParser, which builds one RECEIVER row per distinct ID from the trace
 * headers and counts traces that disagree with the row already held. A marine-mode parser instead
 * derives its keys from x in fixed cells and writes them back to the traces.
 */
package com.SoldeBex.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TableParserTest {

    @Test
    void oneRowPerKeyAndConflictsCounted() throws Exception {
        Table_Memory receivers = new Table_Memory();
        receivers.setName("RECEIVER");
        TableParser parser = new TableParser(receivers);

        Ensemble ensemble = new Ensemble();
        int id = ensemble.dictionary().addEntry("RECEIVER", "ID", DataType.Int);
        int x = ensemble.dictionary().addEntry("RECEIVER", "X", DataType.Double);
        ensemble.dictionary().addEntry("RECEIVER", "Y", DataType.Double);
        ensemble.dictionary().addEntry("SHOT", "ID", DataType.Int);
        int[] ids = {5, 6, 5, 7, 6};
        double[] xs = {50, 60, 50, 70, 61};
        for (int k = 0; k < ids.length; k++) {
            EnsembleTrace trace = ensemble.addTrace();
            trace.header().putInt(id, ids[k]);
            trace.header().putDouble(x, xs[k]);
        }
        parser.handleEnsemble(ensemble);

        // IDs 5, 6 and 7 give rows in order of first appearance, so ID 7 (x 70) is row 2; only
        // RECEIVER entries become the 3 columns.
        assertEquals(3, receivers.row_count());
        assertEquals(3, receivers.column_count());
        assertEquals(70.0, receivers.getDouble(2, receivers.column_indexOfColumn("X")));
        // ID 5 repeats with the same x, so the only conflict is the second ID 6 trace, with 61
        // against 60.
        assertEquals(1, parser.totalConflicts());
        TableParserConflict conflict = parser.conflicts().get(6); // the second key 6 trace holds x = 61
        assertEquals(1, conflict.count);
        assertEquals(1, conflict.row);
        assertEquals("X", conflict.columns.get(0).name);
        assertEquals(61.0, conflict.columns.get(0).value);
        assertNull(parser.conflicts().get(5));
        assertEquals(3, parser.createSimpleTable().row_count());

        // marine: keys come from 25 m cells of x (cells 2, 2, 2, 3, 2) and are written back to the traces
        Table_Memory cells = new Table_Memory();
        cells.setName("RECEIVER");
        TableParser marine = new TableParser(cells);
        marine.marineMode = true;
        marine.marineInterval = 25.0;
        // 70 / 25 = 2.8 rounds to cell 3; the IDs written back are 1 for cell 2 and 2 for cell 3.
        marine.handleEnsemble(ensemble);
        assertEquals(2, cells.row_count());
        assertEquals(2, ensemble.trace(3).header().getInt(id));
        assertEquals(1, ensemble.trace(4).header().getInt(id));
        assertEquals(0, marine.totalConflicts());
    }
}
