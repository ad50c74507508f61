/*
 * Keeps the working state of the delay-time actions in static fields: the huge trace table, its
 * column indices, the refractor count, the mean ray reach per refractor, the bin grid and the shot
 * and receiver station models. load must succeed before any of these are read. It checks the
 * needed columns first and only then assigns state, fills the refractor, excluded and midpoint
 * columns in one pass over every trace row, and saves the table. run wraps load and a session
 * action, showing a dialog when the project cannot be loaded.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.DelayTime.AnalysisIndexer;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.HashSet;

/**
 * The delay-time solution that the delay-time actions ({@link DelayTimeGridBuilder}, {@link RefractionDelayTimeAction})
 * work on: the project's trace table with the columns they read, the bin grid they smooth on, and the shot and
 * receiver station models. {@link #load(RefractionSession)} prepares it from the open project; the columns the
 * trace table lacks (refractor of each pick, excluded flag, midpoint position) are added and filled.
 */
public class DelayTimeState {
    /** trace-table column of the refractor (1 ..; 0 = none) of each pick */
    public static final String LAYER_COLUMN = "DT_LAYER";
    /** trace-table column: 1 when the pick is left out of the solution (outlier) */
    public static final String EXCLUDED_COLUMN = "DT_EXCLUDED";
    /** trace-table columns of the midpoint between shot and receiver */
    public static final String MIDPOINT_X_COLUMN = "DT_MIDPOINT_X", MIDPOINT_Y_COLUMN = "DT_MIDPOINT_Y";
    /** most refractors the actions handle */
    public static final int MAX_LAYERS = 9;

    /**
     * Assigned by a successful load.
     */
    public static TraceTable_Huge traceTable;
    public static Guard binGrid;
    /**
     * Clamped to 1..MAX_LAYERS by load.
     */
    public static int layerCount = 1;
    /** per refractor (index = refractor): half the mean offset of its picks, the reach of a ray along the line */
    public static double[] layerDistances = new double[MAX_LAYERS + 1];

    /**
     * Column indices below are -1 until a load assigns them.
     */
    public static int offsetColumn = -1;
    /** the line position (station number) of the receiver end of each pick: the receiver station column */
    public static int guardPlusOffsetColumn = -1;
    /** the pick time (ms) */
    public static int delayTimeColumn = -1;
    public static int layerColumn = -1;
    public static int excludedColumn = -1;
    public static int shotStationColumn = -1;
    public static int guardStationColumn = -1;
    /**
     * Indices of the midpoint x and y columns, filled by load.
     */
    public static int xHeader = -1;
    public static int yHeader = -1;

    /**
     * The shot side, rebuilt from the shot table on every load.
     */
    public static StationDelayModel shotModel;
    /** the receivers */
    public static StationDelayModel guardModel;

    /**
     * Prepares the state from the open project: the trace table and the settings' columns, the refractor of every
     * pick by the settings' analysis rule, the excluded picks of the last calculation, the midpoints, the bin grid
     * and the station models (with the delays and velocities the station tables hold). False when the project has
     * no trace table or the table lacks one of the settings' columns.
     */
    public static synchronized boolean load(RefractionSession session) throws Exception {
        ITraceTable_Wrapper data = session.getTraceData();
        ITraceTable traces = data == null ? null : data.traceTable();
        // instanceof is also false for null, so a missing project or a table of another kind
        // returns false.
        if (!(traces instanceof TraceTable_Huge))
            return false;
        TraceTable_Huge table = (TraceTable_Huge) traces;
        DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
        String[] names = { settings.getShotColumn(), settings.getReceiverColumn(), settings.getOffsetColumn(),
                settings.getPickColumn() };
        // All checks come before the first assignment, so a failed load leaves the earlier state
        // as it was.
        for (String name : names)
            if (name == null || !table.column_exists(name))
                return false;
        Table_Abstract shots = session.shotTable(), receivers = session.receiverTable();
        if (shots == null || receivers == null)
            return false;

        traceTable = table;
        shotStationColumn = table.column_indexOfColumn(names[0]);
        guardStationColumn = table.column_indexOfColumn(names[1]);
        // The receiver station column doubles as the line position, so both indices point to the
        // same column.
        guardPlusOffsetColumn = guardStationColumn;
        offsetColumn = table.column_indexOfColumn(names[2]);
        delayTimeColumn = table.column_indexOfColumn(names[3]);
        // columnOf appends missing columns as Int, so the midpoints below are stored rounded to
        // whole units.
        layerColumn = columnOf(table, LAYER_COLUMN, DataType.Int);
        excludedColumn = columnOf(table, EXCLUDED_COLUMN, DataType.Int);
        xHeader = columnOf(table, MIDPOINT_X_COLUMN, DataType.Int);
        yHeader = columnOf(table, MIDPOINT_Y_COLUMN, DataType.Int);

        AnalysisIndexer indexer = settings.createIndexer();
        // An indexer reporting 0 refractors gives 1; one reporting 12 gives 9.
        layerCount = Math.max(1, Math.min(MAX_LAYERS, indexer.layerCount()));
        shotModel = StationDelayModel.fromTable(shots, false, layerCount, settings.getStaticsColumn());
        guardModel = StationDelayModel.fromTable(receivers, true, layerCount, settings.getStaticsColumn());

        // The set of the calculator singleton, matched against the trace row index.
        HashSet<Long> excluded = DelayTimeCalculator.getInstance().getExcludedRows();
        double[] offsetSums = new double[MAX_LAYERS + 1];
        long[] pickCounts = new long[MAX_LAYERS + 1];
        for (long row = 0; row < table.rowCount(); row++) {
            float offset = table.getFloat(row, offsetColumn);
            float time = table.getFloat(row, delayTimeColumn);
            // Picks with a time of 0 or less get refractor 0, and so do picks indexed above
            // layerCount (e.g. 11 when 9 are kept). Refractor-0 picks are left out of the
            // distances.
            int layer = time > 0 ? indexer.layerOf(offset, time) : 0;
            if (layer > layerCount)
                layer = 0;
            table.putInt(row, layerColumn, layer);
            table.putInt(row, excludedColumn, excluded.contains(row) ? 1 : 0);
            int shot = table.getInt(row, shotStationColumn), receiver = table.getInt(row, guardStationColumn);
            double[] a = position(shotModel, shot), b = position(guardModel, receiver);
            // Shot at (100, 0) and receiver at (150, 20) give (125, 10). A station missing from
            // its model counts as (0, 0), so the midpoint becomes half the other end.
            table.putInt(row, xHeader, (int) Math.round(0.5 * (a[0] + b[0])));
            table.putInt(row, yHeader, (int) Math.round(0.5 * (a[1] + b[1])));
            if (layer > 0) {
                offsetSums[layer] += Math.abs(offset);
                pickCounts[layer]++;
            }
        }
        // Saves the rows written in the loop to the table.
        table.saveCurrentSection();
        // A fresh array, so refractors above layerCount read 0. Offsets 200 and 400 on refractor 1
        // give mean 300 and a distance of 150.
        layerDistances = new double[MAX_LAYERS + 1];
        for (int layer = 1; layer <= layerCount; layer++)
            layerDistances[layer] = pickCounts[layer] > 0 ? 0.5 * offsetSums[layer] / pickCounts[layer] : 0;
        binGrid = session.createGuard();
        return true;
    }

    /**
     * Returns the column index, appending the column with the given type when absent; table
     * exceptions propagate out of load.
     */
    protected static int columnOf(TraceTable_Huge table, String name, DataType type) throws Exception {
        if (!table.column_exists(name))
            table.column_append(name, type);
        return table.column_indexOfColumn(name);
    }

    /**
     * A station outside the model or absent from its table gives the origin instead of failing.
     */
    protected static double[] position(StationDelayModel model, int station) {
        if (station >= 0 && station < model.stationCount && model.present[station])
            return new double[] { model.x[station], model.y[station] };
        return new double[] { 0, 0 };
    }

    /**
     * Runs a delay-time action on the open project (the main frame's tools entry): prepares the state, then runs
     * the action with the session's progress dialog. False when the project has no usable trace table (a message
     * says so) or the action failed.
     */
    public static boolean run(com.BrasaLin.Action.BaseAction action) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // A failed load shows the message and returns without running the action.
        if (!load(session)) {
            javax.swing.JOptionPane.showMessageDialog(null,
                    "The open project has no trace table with the delay-time columns (shot, receiver, offset, pick).");
            return false;
        }
        return session.runAction(action);
    }
}
