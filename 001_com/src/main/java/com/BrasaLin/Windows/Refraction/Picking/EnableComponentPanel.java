/*
 * Shot-gather picking window whose pick column can be overridden. pickColumn() reads the
 * application's display text lazily and uses it when the trace table has a column of that name.
 * Otherwise it falls back to the configured pick column. Drawing, auto-picking and saving all read
 * the column through pickColumn(), so the override covers all three.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

/**
 * Picking on shot gathers in the mode the picking menu chose before opening it (the application's display text:
 * the pick the window opens and saves). A mode that names no column of the trace table keeps the project's pick
 * column.
 */
public class EnableComponentPanel extends StationGatherComponent {

    protected String mode;

    public EnableComponentPanel() {
        super();
    }

    @Override
    public String pickColumn() {
        try {
            // Read only while mode is still null, so the first non-null display text is kept even
            // if it later changes. A null display text is read again on the next call.
            if (mode == null)
                mode = SharedApplicationData.singleton().displayText;
            RefractionSession session = RefractionSession.getInstance();
            if (mode != null && !mode.isEmpty() && session.getTraceData() != null
                    && session.getTraceData().traceTable().column_exists(mode))
                return mode;
        } catch (Exception e) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
        // Reached on an empty or unknown mode, with no trace data, or after an exception.
        return super.pickColumn();
    }

    @Override
    protected com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane() {
        return com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Shot;
    }

    @Override
    protected Table_Abstract stationTable() {
        return RefractionSession.getInstance().shotTable();
    }

    @Override
    protected void loadGather(int station) throws Exception {
        RefractionSession.getInstance().ensemble_Shot(ensemble, station, true);
    }

    @Override
    public String getTitle() {
        return "Picks";
    }
}
