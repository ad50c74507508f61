/*
 * Labels each trace with the index of the offset window it falls in, using the session's
 * pick-window start, maximum and window length. windowOf does the arithmetic, and execute applies
 * it row by row to the trace table. execute also counts the traces that land in a window and saves
 * the section once at the end.
 */
package com.BrasaLin.Action.TraceTable;

import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

/**
 * Divides the traces of the open project into offset windows for picking: every trace whose absolute offset lies in
 * the session's pick window (from its start to its maximum offset, in windows of the session's width) gets the number
 * of its window (0, 1, ...) in the trace-table column {@link #WINDOW_COLUMN}; the other traces get -1. The offset
 * column is the one the delay-time settings name.
 */
public class PickWindowTraceAction extends BaseAction {

    /** trace-table column that receives the window number of each trace */
    public static final String WINDOW_COLUMN = "PICK_WINDOW";

    /** number of traces that fell into a window in the last run */
    public long windowedTraces;

    public PickWindowTraceAction() {
        modified = true;
        actionName = "Pick-window traces";
        complete = false;
        bufferSize = 512;
    }

    /** the window number of a trace at the given offset, -1 outside the window range */
    public static int windowOf(double offset, double start, double max, double width) {
        // Negative offsets count by their size, so -30 and 30 fall into the same window.
        double distance = Math.abs(offset);
        // Both bounds are inclusive, and a width of zero or less gives -1 for every trace.
        if (distance < start || distance > max || width <= 0)
            return -1;
        // count is the number of windows covering start to max, at least one; the last window may
        // be shorter than width.
        int count = Math.max(1, (int) Math.ceil((max - start) / width));
        // Example: start 0, max 100, width 25 gives count 4. Offset -60 falls in window
        // floor(60/25) = 2. Offset 100 gives floor(4.0) = 4, which the min clamps to the last
        // window, 3.
        return Math.min(count - 1, (int) Math.floor((distance - start) / width));
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            // Any exception while reading the table or its columns ends in the catch below with
            // failed set.
            ITraceTable table = session.getTraceData().traceTable();
            String offsetName = RefractionSession.getDelayTimeSettings().getOffsetColumn();
            if (!table.column_exists(offsetName)) {
                failureReason = "The trace table has no offset column " + offsetName;
                failed = true;
                return false;
            }
            int offsetColumn = table.column_indexOfColumn(offsetName);
            int windowColumn = table.column_append(WINDOW_COLUMN, DataType.Int);
            double start = session.getPickWindowStart();
            double max = session.getPickWindowMax();
            double width = session.getPickWindowLength();
            long rows = table.rowCount();
            windowedTraces = 0;
            for (long row = 0; row < rows; row++) {
                int window = windowOf(table.getDouble(row, offsetColumn), start, max, width);
                table.putInt(row, windowColumn, window);
                if (window >= 0)
                    windowedTraces++;
                // Progress is reported every 100000 rows, starting with row 0.
                if (progressMonitor != null && row % 100000 == 0)
                    progressMonitor.setPercentDone(100.0 * row / Math.max(1, rows));
            }
            // The section is saved once, after all rows are written; if an exception occurs, it is
            // not saved.
            table.saveCurrentSection();
            finishMessage = windowedTraces + " of " + rows + " traces in the pick windows";
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }
    }
}
