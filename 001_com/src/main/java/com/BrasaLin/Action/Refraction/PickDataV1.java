/*
 * Prepares per-trace geometry for midpoint binning. It maps station numbers of the shot and
 * receiver tables to coordinates and averages each trace's shot and receiver positions into a
 * rounded midpoint. It also copies the absolute offset and writes all three values into newly
 * appended trace-table columns. The table and column indices are kept in static fields shared by
 * all callers, so prepare must succeed before those fields are read; a later call points them at
 * the columns it appended. prepare is synchronized so two callers cannot append columns and
 * overwrite the fields at the same time.
 */
package com.BrasaLin.Action.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;

import java.util.HashMap;

/**
 * The per-trace geometry the moveout-trend binning reads beside the picks (MoveoutTrendAction): a table whose rows
 * are the rows of the project's trace table, with the source-receiver midpoint (whole metres or feet: the bins are
 * keyed by it) and the absolute source-receiver offset of each trace. {@link #prepare(RefractionSession)} fills the
 * fields for the open project; they stay null / -1 until then.
 */
public class PickDataV1
{
    /** trace-table columns written by {@link #prepare(RefractionSession)} */
    public static final String MIDPOINT_X_COLUMN = "MIDPOINT_X";
    public static final String MIDPOINT_Y_COLUMN = "MIDPOINT_Y";
    public static final String DISTANCE_COLUMN = "ABS_OFFSET";
    /** station columns of the shot and receiver tables (station number, easting, northing) */
    public static final String[] STATION_COLUMNS = RefractionSession.STATION_COLUMNS;

    /** the table holding the columns below, row for row with the project's trace table */
    public static ITraceTable headerTable;
    /** int column: easting of the trace's midpoint (first bin key) */
    public static int offsetColumn = -1;
    /** int column: northing of the trace's midpoint (second bin key) */
    public static int timeColumn = -1;
    /** float column: absolute source-receiver offset of the trace (of the delay-time settings' offset column) */
    public static int distanceColumn = -1;

    /**
     * Writes the midpoint and the absolute offset of every trace (from the station positions of its shot and receiver, the trace-table
     * columns the delay-time settings name) into the trace table and points the fields at the columns. Traces whose
     * stations have no position get midpoint 0, 0. Returns false (fields unchanged) when the project has no trace
     * table or the table lacks the shot, receiver or offset column.
     */
    public static synchronized boolean prepare(RefractionSession session) throws Exception
    {
        // Without loaded trace data there is nothing to fill, so the fields keep their previous
        // values.
        ITraceTable_Wrapper data = session.getTraceData();
        if (data == null)
            return false;
        ITraceTable table = data.traceTable();
        DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
        String shotName = settings.getShotColumn();
        String receiverName = settings.getReceiverColumn();
        String offsetName = settings.getOffsetColumn();
        // All three checks run before any column is appended, so a failed check leaves the table
        // unchanged.
        if (!table.column_exists(shotName) || !table.column_exists(receiverName) || !table.column_exists(offsetName))
            return false;
        // Building the lookups once lets the row loop do one hash lookup per trace instead of
        // scanning the station tables.
        HashMap<Integer, double[]> shots = positions(session.shotTable());
        HashMap<Integer, double[]> receivers = positions(session.receiverTable());
        int shot = table.column_indexOfColumn(shotName);
        int receiver = table.column_indexOfColumn(receiverName);
        // The midpoint columns are integers, so the averaged coordinates are rounded to whole
        // units.
        int x = table.column_append(MIDPOINT_X_COLUMN, DataType.Int);
        int y = table.column_append(MIDPOINT_Y_COLUMN, DataType.Int);
        int offset = table.column_indexOfColumn(offsetName);
        int distance = table.column_append(DISTANCE_COLUMN, DataType.Float);
        for (long row = 0; row < table.rowCount(); row++)
        {
            double[] s = shots.get(table.getInt(row, shot));
            double[] r = receivers.get(table.getInt(row, receiver));
            boolean known = s != null && r != null;
            // Example: shot easting 1000.0 and receiver easting 1025.0 give 0.5 * 2025 = 1012.5,
            // which Math.round turns into 1013. If either station is unknown, both midpoint
            // coordinates become 0.
            table.putInt(row, x, known ? (int) Math.round(0.5 * (s[0] + r[0])) : 0);
            table.putInt(row, y, known ? (int) Math.round(0.5 * (s[1] + r[1])) : 0);
            // The offset is copied from the offset column rather than recomputed from positions.
            // It is therefore filled even when the stations are unknown; only its sign is dropped.
            table.putFloat(row, distance, (float) Math.abs(table.getDouble(row, offset)));
        }
        // The fields are assigned only after every row is written, so an exception in the loop
        // leaves the old values in place.
        headerTable = table;
        offsetColumn = x;
        timeColumn = y;
        distanceColumn = distance;
        return true;
    }

    /** station number → {easting, northing} of a shot or receiver table (empty without the columns) */
    protected static HashMap<Integer, double[]> positions(Table_Abstract table)
    {
        HashMap<Integer, double[]> map = new HashMap<>();
        try
        {
            // A missing table gives an empty map, so every trace on that side gets the 0, 0
            // midpoint.
            if (table == null)
                return map;
            int st = table.column_indexOfColumn(STATION_COLUMNS[0]);
            int x = table.column_indexOfColumn(STATION_COLUMNS[1]);
            int y = table.column_indexOfColumn(STATION_COLUMNS[2]);
            if (st < 0 || x < 0 || y < 0)
                return map;
            // If a station number appears twice, the last row's coordinates are kept, because put
            // replaces the earlier entry.
            for (int row = 0; row < table.row_count(); row++)
                map.put(table.getInt(row, st), new double[] { table.getDouble(row, x), table.getDouble(row, y) });
        }
        catch (Exception e)
        {
            // Errors are recorded and the rows read so far are returned, so a partly readable
            // table yields a partial map rather than an exception.
            ExceptionMonitor.add(e);
        }
        return map;
    }
}
