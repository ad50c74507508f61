/*
 * Computes a vertical delay for each shot and receiver station from a RefractionModel and keeps
 * them in two maps keyed by station number. fromModel runs fill once per table, and fill passes
 * each row's x and y to verticalTime, which sums slowness times node spacing from the datum down
 * to the deepest mean boundary. The commit methods count a commit on every item and broadcast a
 * ColumnsModified message. verticalTime overwrites the model's public axis, slowness and source
 * fields, so any earlier selection on that model is lost.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.Messenger;

/**
 * The VNS tomography of the stations: for each shot and receiver station (keyed by station number) its delay, the
 * vertical time (ms) from the station down to the refractor (the deepest layer boundary) through the VNS velocity
 * function at the station. When delays taken from the traces were written into a station table, the model takes
 * them over ({@link #commitShotChanges()}, {@link #commitReceiverChanges()}) and the views are told.
 */
public class TomographyModel {

    /** one station: its delay (ms) and how often a change of it was committed */
    public static class Item {
        public final int station;
        public double delay;
        public int commits;

        public Item(int station, double delay) {
            this.station = station;
            this.delay = delay;
        }
    }

    public final HashMap_Integers<Item> shotItems = new HashMap_Integers<>();
    public final HashMap_Integers<Item> receiverItems = new HashMap_Integers<>();

    /**
     * The delays of the stations of a shot and a receiver table (columns station, x, y, elevation in
     * {@code columns}) through a VNS velocity model.
     */
    public static TomographyModel fromModel(RefractionModel model, Table_Abstract shots, Table_Abstract receivers,
            String[] columns) throws Exception {
        TomographyModel result = new TomographyModel();
        fill(result.shotItems, model, shots, columns);
        fill(result.receiverItems, model, receivers, columns);
        return result;
    }

    protected static void fill(HashMap_Integers<Item> items, RefractionModel model, Table_Abstract table,
            String[] columns) throws Exception {
        // A missing table or model leaves the map empty without error.
        if (table == null || model == null)
            return;
        // Only the first three names are looked up; the elevation column is not read.
        int st = table.column_indexOfColumn(columns[0]), x = table.column_indexOfColumn(columns[1]),
                y = table.column_indexOfColumn(columns[2]);
        // If any of the three columns is missing, no items are added for this table.
        if (st < 0 || x < 0 || y < 0)
            return;
        for (int row = 0; row < table.row_count(); row++) {
            int station = table.getInt(row, st);
            items.put(new Item(station, verticalTime(model, table.getDouble(row, x), table.getDouble(row, y))),
                    station);
        }
    }

    /** vertical time (ms) from the datum down to the deepest layer boundary of the model at (x, y) */
    public static double verticalTime(RefractionModel model, double x, double y) {
        float[] bounds = model.boundaries();
        if (bounds.length == 0)
            return 0.0;
        // The deepest mean boundary below the datum, which the delay is measured down to.
        double bottom = bounds[bounds.length - 1];
        // Interpolated between the four nearest cells, with only the slowness array filled.
        model.computeAt(x, y, true, true, false, true);
        float[] offsets = model.getOffsets();
        double time = 0.0;
        // The loop stops at the first node at or below the bottom, and the last step is cut there:
        // offsets {0, 5, 10, 15}, bottom 12 and slowness {2, 1, 0.5, …} give 5 × 2 + 5 × 1 + 2 ×
        // 0.5 = 16 ms. A bottom past the last node is not reached.
        for (int j = 0; j + 1 < offsets.length && offsets[j] < bottom; j++) {
            double dz = Math.min(offsets[j + 1], bottom) - offsets[j];
            time += dz * model.slowness[j];   // each node's value holds down to the next node
        }
        return time;
    }

    /** the shot delays written into the shot table are the model's now; the views are told */
    public void commitShotChanges() {
        // Every item is counted, whether or not its delay changed.
        for (Item item : shotItems.getValues())
            item.commits++;
        Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
    }

    /** the receiver delays written into the receiver table are the model's now; the views are told */
    public void commitReceiverChanges() {
        for (Item item : receiverItems.getValues())
            item.commits++;
        Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
    }
}
