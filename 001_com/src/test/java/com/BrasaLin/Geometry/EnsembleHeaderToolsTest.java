/*
 * Sets up a project in a temporary home and takes its EnsembleHeaderTools. It computes geometry
 * headers by name on a two-trace gather with one shot and two receivers. It checks offset and
 * azimuth, the keep flag that leaves an existing header alone, and the second midpoint coordinate.
 * It also checks that an unknown name, a null name and tools built on null all throw.
 */
package com.BrasaLin.Geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The session's header tools (GeometryOptimizer's header step) compute geometry headers by name. */
class EnsembleHeaderToolsTest {

    /** shot at (0, 0); receivers at (300, 400) and (0, -100) */
    static Ensemble gather() throws Exception {
        Ensemble e = new Ensemble();
        EnsembleHeaderDictionary d = e.dictionary();
        // Shot positions go in the shot table's x and y entries and receiver positions in the
        // receiver table's. The computed headers land in the trace table.
        int sx = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.xName, DataType.Double);
        int sy = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.yName, DataType.Double);
        int rx = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.xName, DataType.Double);
        int ry = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.yName, DataType.Double);
        double[][] receivers = { { 300, 400 }, { 0, -100 } };
        for (double[] r : receivers) {
            EnsembleTrace t = e.addTrace();
            t.header().putDouble(sx, 0);
            t.header().putDouble(sy, 0);
            t.header().putDouble(rx, r[0]);
            t.header().putDouble(ry, r[1]);
        }
        return e;
    }

    @Test
    void offsetAzimuthAndMidpointFollowThePositions() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("r8_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("headers8"));
        EnsembleHeaderTools tools = session.headerTools();

        Ensemble e = gather();
        tools.computeHeader(e, Tools_Ensemble.offsetName, false);
        int offset = e.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName);
        int azimuth = e.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, Tools_Ensemble.azimuthName);
        // For trace 0, a receiver 300 and 400 away from the shot gives √(300² + 400²) = 500. Trace
        // 1's receiver lies straight along −y, so its azimuth is 180. Computing the offset also
        // filled the azimuth entry.
        assertEquals(500.0, e.trace(0).header().getDouble(offset), 1e-9);
        assertEquals(180.0, e.trace(1).header().getDouble(azimuth), 1e-9);

        // the shot moves: kept when asked to keep, computed again otherwise
        int sx = e.dictionary().getEntryIndex(Tools_Ensemble.shotTableName, Tools_Ensemble.xName);
        e.trace(0).header().putDouble(sx, 300);
        // With keep set, the old 500 stays although the shot has moved to (300, 0). Without it,
        // the distance to (300, 400) is 400.
        tools.computeHeader(e, "offset", true);
        assertEquals(500.0, e.trace(0).header().getDouble(offset), 1e-9);
        tools.computeHeader(e, "offset", false);
        assertEquals(400.0, e.trace(0).header().getDouble(offset), 1e-9);

        tools.computeHeader(e, Tools_Ensemble.cmpYName, false);
        int cmpY = e.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpYName);
        // The y midpoints are (0 + 400) / 2 = 200 and (0 − 100) / 2 = −50.
        assertEquals(200.0, e.trace(0).header().getDouble(cmpY), 1e-9);
        assertEquals(-50.0, e.trace(1).header().getDouble(cmpY), 1e-9);

        assertThrows(Exception.class, () -> tools.computeHeader(gather(), "elevation", false));
        assertThrows(Exception.class, () -> tools.computeHeader(gather(), null, false));
        assertThrows(Exception.class, () -> new EnsembleHeaderTools(null).computeHeader(gather(), "CMP_X", false));
        session.closeProject();
    }
}
