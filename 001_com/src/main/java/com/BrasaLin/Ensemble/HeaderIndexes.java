/*
 * Resolves where each header value needed by a geometry or delay time analysis sits in an
 * ensemble's header dictionary. It keeps those positions as public int fields, so per-trace code
 * can read headers by index instead of by table and column name. load fills every field except
 * pickTime through index, which turns any negative answer from the dictionary into -1; a caller
 * runs load before reading and sets pickTime itself. If a lookup throws, the exception goes to
 * ExceptionMonitor: fields set before it keep their new values and the rest keep their old ones.
 */
package com.BrasaLin.Ensemble;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;

/**
 * Header positions (dictionary indices) of the entries a geometry / delay time analysis reads from each trace of an
 * ensemble: source and receiver coordinates (shot and receiver tables), the trace azimuth (trace table), the
 * first break pick (set by the caller, it depends on the pick chosen) and the delay time of every refractor at the
 * source and at the receiver ({@link Pecos#getColNameDT(int)}). An entry the ensemble lacks has index -1.
 */
public class HeaderIndexes {

    /**
     * All four start at -1, so on a fresh instance a field that load has not reached reads as a
     * missing entry.
     */
    public int sourceX = -1;
    public int sourceY = -1;
    public int receiverX = -1;
    public int receiverY = -1;
    /** source-receiver azimuth of the trace (radians) */
    public int azimuth = -1;
    /** first break pick time (ms); not set by {@link #load} */
    public int pickTime = -1;
    /** delay time (ms) per refractor, index 0 the weathering layer */
    public final int[] sourceStatics = new int[EnsembleTrace.GeometryError.layerCount];
    /**
     * Both arrays have one slot per refractor and are final, so load fills them in place. Unlike
     * the scalar fields, their slots start at 0, not -1, until load sets them.
     */
    public final int[] receiverStatics = new int[EnsembleTrace.GeometryError.layerCount];

    /**
     * Looks the entries up in the ensemble's dictionary. The pick index is left as it was.
     */
    public void load(Ensemble ensemble) {
        try {
            EnsembleHeaderDictionary d = ensemble.dictionary();
            sourceX = index(d, Tools_Ensemble.shotTableName, Tools_Ensemble.xName);
            sourceY = index(d, Tools_Ensemble.shotTableName, Tools_Ensemble.yName);
            receiverX = index(d, Tools_Ensemble.receiverTableName, Tools_Ensemble.xName);
            receiverY = index(d, Tools_Ensemble.receiverTableName, Tools_Ensemble.yName);
            azimuth = index(d, Tools_Ensemble.traceTableName, Tools_Ensemble.azimuthName);
            // Source delay times come from the shot table and receiver delay times from the
            // receiver table, under the same column name Pecos.getColNameDT(i) for refractor i.
            for (int i = 0; i < sourceStatics.length; i++) {
                sourceStatics[i] = index(d, Tools_Ensemble.shotTableName, Pecos.getColNameDT(i));
                receiverStatics[i] = index(d, Tools_Ensemble.receiverTableName, Pecos.getColNameDT(i));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected static int index(EnsembleHeaderDictionary d, String table, String column) throws Exception {
        int index = d.getEntryIndex_ReturnInvalid(table, column);
        // Any negative result is folded to -1, so callers test a single value for a missing entry;
        // for example -3 becomes -1 and 7 stays 7.
        return index < 0 ? -1 : index;
    }
}
