/*
 * Tests Tools_Ensemble and Ensemble helpers on a three-trace shot gather: telling shot from
 * receiver ensembles, maximum offset, linear moveout as a time-axis shift or as a sample shift,
 * flagging and filtering by header ranges and azimuth, and delay-time indices for refraction
 * analysis. shotGather builds a new fixture for each test.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.Pecos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Tools_EnsembleTest {

    /** shot 7 at the origin; receivers 1, 2, 3 at (100, 0), (200, 0), (0, 300); a spike at 20 ms (dt 4 ms) */
    static Ensemble shotGather() throws Exception {
        Ensemble e = new Ensemble();
        EnsembleHeaderDictionary d = e.dictionary();
        int sx = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.xName, DataType.Double);
        int sy = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.yName, DataType.Double);
        int shot = d.addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.stationName, DataType.Int);
        int rx = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.xName, DataType.Double);
        int ry = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.yName, DataType.Double);
        int receiver = d.addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.stationName, DataType.Int);
        double[][] positions = {{100, 0}, {200, 0}, {0, 300}};
        for (int k = 0; k < 3; k++) {
            EnsembleTrace t = e.addTrace();
            t.header().putDouble(sx, 0);
            t.header().putDouble(sy, 0);
            t.header().putInt(shot, 7);
            t.header().putDouble(rx, positions[k][0]);
            t.header().putDouble(ry, positions[k][1]);
            t.header().putInt(receiver, k + 1);
            float[] samples = new float[10];
            samples[5] = 1.0f;
            t.data().insertArray(samples, 10);
            t.data().setSampleInterval(4.0f);
        }
        return e;
    }

    @Test
    void stationsMoveoutFlagsAndAzimuths() throws Exception {
        Ensemble e = shotGather();
        // All traces share shot station 7, which is returned; the receiver stations differ, which
        // gives -1.
        assertEquals(7, Tools_Ensemble.isShotEnsemble(e));
        assertEquals(-1, Tools_Ensemble.isReceiverEnsemble(e));
        // The offsets are 100, 200 and 300.
        assertEquals(300.0, Tools_Ensemble.maximumOffset(e), 1e-9);

        // The clones are taken first because the moveout changes e in place.
        Ensemble zeroMean = e.clone();
        Ensemble fixed = e.clone();
        assertTrue(Tools_Ensemble.applyLinearMoveout(e, 2000.0)); // -1000 |x| / v ms on the time axis
        // Trace 0 gets -1000 * 100 / 2000 = -50 ms, and trace 2 gets -1000 * 300 / 2000 = -150 ms.
        assertEquals(-50.0f, e.trace(0).data().getFirstSampleCoord_WithShifts(), 1e-4);
        assertEquals(-150.0f, e.trace(2).data().getFirstSampleCoord_WithShifts(), 1e-4);
        assertTrue(Tools_Ensemble.applyLinearMoveout_ZeroMean(zeroMean, 2000.0, false));
        // The zero-mean shifts subtract their mean: -50, -100 and -150 average -100, so trace 0
        // gets +50.
        assertEquals(50.0f, zeroMean.trace(0).data().getFirstSampleCoord_WithShifts(), 1e-4);
        assertTrue(Tools_Ensemble.applyLinearMoveout(fixed, 5000.0, true)); // trace 0: -20 ms = 5 samples earlier
        // With true the samples move instead of the axis: the spike at sample 5 lands on sample 0
        // and the axis stays at 0.
        assertEquals(0.0f, fixed.trace(0).data().getFirstSampleCoord_WithShifts());
        assertEquals(1.0f, fixed.trace(0).data().get(0), 1e-6);
        assertFalse(Tools_Ensemble.applyLinearMoveout(new Ensemble(), 2000.0));

        // Outside 150 to 250 flags the offsets 100 and 300, while trace 1 at 200 is inside.
        assertEquals(2, Tools_Ensemble.flagTracesForInputEnsemble(e, "TRACE.OFFSET", "outside", 150, 250));
        assertTrue(e.trace(0).flagged && !e.trace(1).flagged);
        // The column name works without its table prefix, and spaces around the operator are
        // accepted; only 300 is >= 250.
        assertEquals(1, Tools_Ensemble.flagTracesForInputEnsemble(e, "offset", " >= ", 250, 0));
        assertThrows(Exception.class, () -> Tools_Ensemble.flagTracesForInputEnsemble(e, "OFFSET", "about", 0, 0));

        AzimuthSelector north = new AzimuthSelector(); // 350 +- 15 degrees, wrapping over north; keep only those
        north.setLimits(Math.toRadians(350), Math.toRadians(15), false);
        // Only receiver 3, due north of the shot, falls in the window, so 2 traces are removed and
        // station 3 is left as trace 0.
        assertEquals(2, e.filterAzimuth(north));
        assertEquals(3, e.trace(0).header().getInt(e.dictionary().getEntryIndex("RECEIVER", "STATION")));
        assertEquals(1, e.filter("TRACE", "OFFSET", 0, 100)); // removes the 300 m trace
        assertEquals(0, e.traceCount());
    }

    @Test
    void delayTimeRefractorIsTheFirstArrival() throws Exception {
        // refractor 1: 1000 m/s without delays, refractor 2: 3000 m/s with 20 ms at each end; crossover at 60 m
        Ensemble e = shotGather();
        // Velocity columns for layers 1 and 2 go into both SHOT and RECEIVER.
        for (int layer = 1; layer <= 2; layer++)
            for (String table : new String[]{"SHOT", "RECEIVER"}) {
                int index = e.dictionary().addEntry(table, Pecos.getColNameVel(layer), DataType.Float);
                for (int k = 0; k < e.traceCount(); k++)
                    e.trace(k).header().putFloat(index, layer == 1 ? 1000f : 3000f);
            }
        double[] receiverX = {30, 100, 0};
        for (int k = 0; k < 3; k++) {
            EnsembleTrace.GeometryError g = e.trace(k).geometryErrorData();
            g.receiverX = receiverX[k];
            // receiverX is set to 30, 100 and 0, and index 2 of both statics arrays gets 20 ms.
            g.sourceStatics[2] = g.receiverStatics[2] = 20f;
        }
        e.prepDelayTimeAnalysisIndices();
        // At 30 m refractor 1 arrives at 30 ms and refractor 2 at 10 + 40 = 50 ms, so index 1 is
        // chosen; at 100 m they arrive at 100 and 73.3 ms, so index 2 is chosen.
        assertEquals(1, e.trace(0).geometryErrorData().sourceIndex);
        assertEquals(2, e.trace(1).geometryErrorData().sourceIndex);
        assertEquals(0, e.trace(2).geometryErrorData().sourceIndex); // no offset
        // No velocity column exists for layer 3, and its index reads -1.
        assertEquals(-1, e.sourceVelocityIndices[3]);
    }
}
