/*
 * Turns a typed key into a row of the shot or receiver table and broadcasts that row as the
 * selection. showDialog chooses the table and asks for one number per key column. findRow then
 * scans every row for the smallest squared distance to the key, and select records the row and
 * sends the Messenger message. keyColumns and findRow are static and can be used without a dialog.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.InputFormDialog;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;

import javax.swing.JOptionPane;

/**
 * Selects the shot or receiver whose picks are shown, by a key typed in: coordinates, FFID, FFID and point number,
 * a combined line-point number (the station number) or line and point number. The key is looked up in the project's
 * shot table (or receiver table); the station found is selected for every picking window (Messenger shot /
 * receiver selection).
 */
public class PickSelectionDialog {

    /** how the station is named */
    public enum Mode {
        FFIDPointNumber, FFID, Coords, CombinedLinePoint, LinePoint
    }

    /** columns of the shot and receiver tables that the keys are looked up in */
    public static final String X_COLUMN = RefractionSession.STATION_COLUMNS[1];
    public static final String Y_COLUMN = RefractionSession.STATION_COLUMNS[2];
    public static final String STATION_COLUMN = RefractionSession.STATION_COLUMNS[0];
    /**
     * Looked up by these literal names. A table without them makes findRow return -1 for every
     * mode that needs them.
     */
    public static final String FFID_COLUMN = "ffid";
    public static final String LINE_COLUMN = "line";
    public static final String POINT_COLUMN = "point";

    protected final boolean receivers;
    protected final Mode mode;
    protected final boolean nearest;
    /** the row of the station selected by the last showDialog(), -1 when none */
    public int selectedRow = -1;

    /**
     * @param receivers look up receivers (else shots)
     * @param mode      the kind of key
     * @param nearest   without an exact match take the nearest station (else report that there is none)
     */
    public PickSelectionDialog(boolean receivers, Mode mode, boolean nearest) {
        this.receivers = receivers;
        this.mode = mode;
        this.nearest = nearest;
    }

    /** the columns that the key of the mode is compared with */
    public static String[] keyColumns(Mode mode) {
        // CombinedLinePoint falls through to the default and is compared with the station column
        // alone.
        switch (mode) {
            case Coords:
                return new String[]{X_COLUMN, Y_COLUMN};
            case FFID:
                return new String[]{FFID_COLUMN};
            case FFIDPointNumber:
                return new String[]{FFID_COLUMN, POINT_COLUMN};
            case LinePoint:
                return new String[]{LINE_COLUMN, POINT_COLUMN};
            default:
                return new String[]{STATION_COLUMN};
        }
    }

    /**
     * The row of table whose key columns equal key, or with nearest the row closest to it (Euclidean distance of the
     * key values); -1 when the table lacks a key column or no row matches.
     */
    public static int findRow(Table_Abstract table, Mode mode, double[] key, boolean nearest) throws Exception {
        // Every key column must exist. One missing column ends the search with -1, even when
        // nearest is set.
        String[] columns = keyColumns(mode);
        int[] indices = new int[columns.length];
        for (int c = 0; c < columns.length; c++) {
            if (!table.column_exists(columns[c]))
                return -1;
            indices[c] = table.column_indexOfColumn(columns[c]);
        }
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        // Linear scan over all rows. Only a strictly smaller distance replaces the best, so ties
        // keep the first row. Example: a Coords key of (100, 200) against a row at (103, 204)
        // scores 9 + 16 = 25.
        for (int row = 0; row < table.row_count(); row++) {
            double distance = 0;
            for (int c = 0; c < indices.length; c++) {
                double d = table.getDouble(row, indices[c]) - key[c];
                distance += d * d;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = row;
            }
        }
        // bestDistance is squared. Without nearest, a row counts as exact only when it lies within
        // about 1e-6 of the key. An empty table leaves best at -1 in either case.
        if (best >= 0 && !nearest && bestDistance > 1e-12)
            return -1;
        return best;
    }

    /** asks for the key, looks it up and selects the station found; true when one was selected */
    public boolean showDialog() {
        try {
            // Reset first, so a cancelled or failed dialog leaves no stale row behind.
            selectedRow = -1;
            RefractionSession session = RefractionSession.getInstance();
            Table_Abstract table = receivers ? session.receiverTable() : session.shotTable();
            if (table == null) {
                JOptionPane.showMessageDialog(null, "No project is open.", "Select picks", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            String[] columns = keyColumns(mode);
            // The form's fields are labelled with the key column names, in the order findRow
            // expects the key values.
            InputFormDialog form = new InputFormDialog(null, (receivers ? "Receiver" : "Shot") + " by " + mode.name(), columns);
            form.setModal(true);
            form.showWithButtonText("Select");
            if (!form.confirmed)
                return false;
            double[] key = new double[columns.length];
            for (int c = 0; c < columns.length; c++)
                key[c] = form.getFieldDouble(c, 0.0, -1.0e30, 1.0e30);
            int row = findRow(table, mode, key, nearest);
            if (row < 0) {
                JOptionPane.showMessageDialog(null, "No " + (receivers ? "receiver" : "shot") + " has that key.",
                        "Select picks", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            select(row);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /** selects the station in the given row of the table for the picking windows */
    public void select(int row) {
        // Stored before the broadcast, so selectedRow already holds the row while listeners run.
        // The value sent is a table row index, which StationGatherComponent.handleMessenger turns
        // into a station number with stationOfRow.
        selectedRow = row;
        if (receivers)
            Messenger.broadcastReceiverSelected(this, row);
        else
            Messenger.broadcastShotSelected(this, row);
    }
}
