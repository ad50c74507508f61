/*
 * Receiver-gather picking window. Stations are listed from the receiver table. A gather is built
 * by clearing the ensemble and filling it from the session's trace data, keyed on the receiver
 * column that the delay-time settings name.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;

/**
 * Picking on receiver gathers: the traces of the receiver chosen in the list (the trace-table column of the
 * receiver stations is the one the delay-time settings name).
 */
public class ComponentCPanel extends StationGatherComponent {

    @Override
    protected com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane() {
        return com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Receiver;
    }

    @Override
    protected Table_Abstract stationTable() {
        return RefractionSession.getInstance().receiverTable();
    }

    @Override
    protected void loadGather(int station) throws Exception {
        // Cleared first so that, when no trace data is open, the window shows an empty gather and
        // not the previous one.
        ensemble.clearTraces(true);
        ITraceTable_Wrapper data = RefractionSession.getInstance().getTraceData();
        if (data != null)
            data.populateEnsemble(ensemble, RefractionSession.getDelayTimeSettings().getReceiverColumn(), station,
                    station);
    }

    @Override
    public String getTitle() {
        return "Picking on receiver gathers";
    }
}
