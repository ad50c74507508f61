/*
 * Tests how DelayTimeList.applyTo labels each trace with its refractor layer, stored in an int
 * trace-header entry called "LAYER". Each test builds an Ensemble whose header dictionary holds
 * only the entries it needs, fills the traces, runs applyTo, and reads the labels back through
 * layerEntries. The first test gives only shot and receiver coordinates, so the offset has to come
 * from the distance between them. The second test gives only a signed offset entry.
 */
package com.BrasaLin.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;

import org.junit.jupiter.api.Test;

/**
 * The refractor layer of each trace (PickCriteriaWidget marks the traces of one layer pickable): the layer whose
 * offset window holds the trace's absolute offset, 0 outside every window.
 */
class DelayTimeListApplyTest {

    /**
     * These are two adjacent windows, numbered from 1: offsets 100 to 500 are layer 1 and 500 to
     * 1500 are layer 2. The asserts below show the lower bound is inclusive and the upper bound
     * exclusive. The third argument is the layer velocity, as DelayTimeRulesTest reads it back.
     */
    static DelayTimeList layers() {
        DelayTimeList list = new DelayTimeList();
        list.addLayer(100, 500, 1800);
        list.addLayer(500, 1500, 3500);
        return list;
    }

    static int[] layerEntries(Ensemble ensemble) throws Exception {
        // The entry is looked up by name in the trace table, so this helper only works after
        // applyTo has created "LAYER". The values come back in trace order.
        int entry = ensemble.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, "LAYER");
        int[] values = new int[ensemble.traceCount()];
        for (int k = 0; k < values.length; k++)
            values[k] = ensemble.trace(k).header().getInt(entry);
        return values;
    }

    @Test
    void eachTraceGetsTheLayerOfItsOffsetFromTheCoordinates() throws Exception {
        Ensemble ensemble = new Ensemble();
        // There is no offset entry in this dictionary, so applyTo can only get each offset from
        // the shot and receiver x and y.
        int sx = ensemble.dictionary().addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.xName, DataType.Double);
        int sy = ensemble.dictionary().addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.yName, DataType.Double);
        int rx = ensemble.dictionary().addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.xName, DataType.Double);
        int ry = ensemble.dictionary().addEntry(Tools_Ensemble.receiverTableName, Tools_Ensemble.yName, DataType.Double);
        // receivers on a line through the shot at (1000, 2000): offsets 50, 300, 499, 500, 1200 (west), 1600
        double[] offsets = { 50, 300, 499, 500, -1200, 1600 };
        // Every receiver sits at x = 1000 + offset and y = 2000, so its distance from the shot is
        // the absolute offset; -1200 puts it at x = -200.
        for (double offset : offsets) {
            EnsembleTrace trace = ensemble.addTrace();
            trace.header().putDouble(sx, 1000);
            trace.header().putDouble(sy, 2000);
            trace.header().putDouble(rx, 1000 + offset);
            trace.header().putDouble(ry, 2000);
        }
        layers().applyTo(ensemble, "LAYER");
        // 50 lies below 100, so it gets 0. 300 and 499 lie in layer 1. 500 is on the shared bound
        // and goes to layer 2, because the lower bound is inclusive. 1200 is layer 2, and 1600
        // lies past 1500, so it gets 0.
        assertArrayEquals(new int[] { 0, 1, 1, 2, 2, 0 }, layerEntries(ensemble));
    }

    @Test
    void withoutCoordinatesTheSignedOffsetEntryIsUsed() throws Exception {
        Ensemble ensemble = new Ensemble();
        // Only the signed trace-table offset exists here, and its absolute value is what gets
        // matched.
        int offsetEntry = ensemble.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName,
                DataType.Double);
        for (double offset : new double[] { -250, 250, -700, 2000 })
            ensemble.addTrace().header().putDouble(offsetEntry, offset);
        layers().applyTo(ensemble, "LAYER");
        // The values -250 and 250 both give 250, which is layer 1. -700 gives layer 2. 2000 lies
        // beyond every window and gets 0.
        assertArrayEquals(new int[] { 1, 1, 2, 0 }, layerEntries(ensemble));
    }
}
