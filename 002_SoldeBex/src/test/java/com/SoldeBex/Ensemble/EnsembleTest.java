/*
 * Runs one Ensemble through header values stored by dictionary index, Tools_Ensemble header
 * generation and geometry, child ensembles chosen by a header value, and the removal of killed
 * traces.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.DataType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EnsembleTest {

    @Test
    void headersThroughTheDictionaryChildrenAndKills() throws Exception {
        Ensemble ensemble = new Ensemble(); // shot at the origin, receivers at (30 + 10k, 40), stations 1, 2, 1, 2
        EnsembleHeaderDictionary d = ensemble.dictionary();
        int rx = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.xName, DataType.Double);
        int ry = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.yName, DataType.Double);
        int sx = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.xName, DataType.Double);
        int sy = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.yName, DataType.Double);
        int station = d.addEntry("RECEIVER", "STATION", DataType.Int);
        for (int k = 0; k < 4; k++) {
            EnsembleTrace trace = ensemble.addTrace();
            trace.header().putDouble(rx, 30.0 + 10 * k);
            trace.header().putDouble(ry, 40.0);
            trace.header().putDouble(sx, 0.0);
            trace.header().putDouble(sy, 0.0);
            trace.header().putInt(station, 1 + k % 2);
            trace.data().insertArray(new float[]{k}, 1);
        }
        // Trace 3 has station 1 + 3 % 2 = 2, and here it is looked up by lowercase names.
        assertEquals(2, ensemble.trace(3).header().getInt(d.getEntryIndex("receiver", "station")));

        Tools_Ensemble.setHeaderLong(ensemble, "TRACE", "ID", 1, 5_000_000_000L, 2L);
        assertEquals(5_000_000_004L, ensemble.trace(3).header().getLong(d.getEntryIndex("TRACE", "ID")));
        // The receiver of trace 0 is at (30, 40) from a shot at the origin, so its offset is
        // sqrt(30² + 40²) = 50.
        assertTrue(Tools_Ensemble.computeAzimuthAndOffset(ensemble));
        assertEquals(50.0, ensemble.trace(0).header().getDouble(d.getEntryIndex(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName)), 1e-9);

        assertEquals(List.of(1, 2), Tools_Ensemble.getUniqueHeaderArray(ensemble, "RECEIVER", "STATION"));
        // Station 2 is held by traces 1 and 3, so the child ensemble has 2 traces.
        Ensemble twos = Tools_Ensemble.createChildEnsemble(ensemble, "RECEIVER", "STATION", 2);
        assertEquals(2, twos.traceCount());
        twos.trace(0).header().putInt(station, 99); // children hold copies
        assertEquals(2, ensemble.trace(1).header().getInt(station));

        // Kills come from two sources, the Bool kill header on trace 1 and the killed field on
        // trace 2; removing them leaves traces 0 and 3, so the new trace 1 holds sample 3.
        int kill = d.addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.killName, DataType.Bool);
        ensemble.trace(1).header().putBool(kill, true);
        ensemble.trace(2).killed = true;
        assertEquals(2, ensemble.removeKilledTraces()); // trace 3 never got a kill value and stays
        assertEquals(3.0f, ensemble.trace(1).data().get(0));
    }
}
