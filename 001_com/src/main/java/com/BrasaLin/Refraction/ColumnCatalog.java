/*
 * Looks up the column names for a chooser's table kind. The trace table comes through the
 * session's trace data, a named project table through the session's database, and anything else
 * through RefractionUtils.getStringList. Lookups that throw are logged and fall back to that same
 * list.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/**
 * The columns of the open project by kind of table, for the choosers that let the user pick a column: the trace
 * table (kind {@link RefractionSession#TRACE_FOLDER}), the shot or receiver table (kind = its name), any other
 * table of the project database (kind = its name), or, for any other kind, the columns of both station tables.
 */
public class ColumnCatalog {

    protected final RefractionSession session;

    public ColumnCatalog(RefractionSession session) {
        this.session = session;
    }

    public ArrayList<String> getColumns(String kind) {
        try {
            if (kind != null && kind.equalsIgnoreCase(RefractionSession.TRACE_FOLDER)) {
                ITraceTable_Wrapper traces = session.getTraceData();
                // When no trace data is open the result is an empty list, not the fallback.
                return traces == null ? new ArrayList<String>() : traces.traceTable().columns();
            }
            // The kind is compared ignoring case, and a null kind counts as a station kind.
            boolean station = kind == null || kind.equalsIgnoreCase(RefractionSession.SHOT_TABLE)
                    || kind.equalsIgnoreCase(RefractionSession.RECEIVER_TABLE);
            if (!station && session.getDatabase() != null && session.getDatabase().hasTable(kind))
                return session.getDatabase().getColumnNames(kind);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return RefractionUtils.getStringList(kind);
    }
}
