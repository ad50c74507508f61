/*
 * Projects each trace's midpoint onto a line direction and assigns it a bin by its distance from
 * the smallest projection. It then records a centre and the trace rows for each bin. fromTraces
 * builds all of this state in three passes over the collected midpoints; the query methods only
 * read it. An empty model (no bins) answers -1, 0.0 or an empty array. binOfDistance is shared by
 * building and querying, so binSize, the direction and firstDistance must stay consistent with the
 * stored bins.
 */
package com.BrasaLin.Math;

import java.util.ArrayList;
import java.util.HashMap;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;

/**
 * The common-midpoint bins of a 2D line: the traces of the project are binned by the position of their
 * source-receiver midpoint along the line (its direction given by an angle, bins of equal size). Each bin has a
 * centre (the mean midpoint of its traces) and the rows of its traces in the trace table, so that a window can
 * show the gather of the bin nearest a map position.
 */
public class VelocityModel {

    protected double binSize;
    /**
     * Unit direction of the line; a position's distance along the line is x cos + y sin.
     */
    protected double cos, sin;
    /**
     * Smallest projected midpoint distance; bin 0 starts here.
     */
    protected double firstDistance;
    protected double[] centreX = new double[0], centreY = new double[0];
    /**
     * Trace-table rows per bin, in trace-table order. centreX, centreY and rows always have one
     * entry per bin.
     */
    protected long[][] rows = new long[0][];

    /**
     * Bins the traces of a trace table (station columns {@code shotColumn}, {@code receiverColumn}) by midpoint;
     * the station positions come from the shot and receiver tables ({@code station}, {@code x}, {@code y}
     * columns). Traces of unknown stations are left out.
     */
    public static VelocityModel fromTraces(ITraceTable traces, String shotColumn, String receiverColumn,
            Table_Abstract shots, Table_Abstract receivers, String[] stationColumns, double binSize, double angle)
            throws Exception {
        VelocityModel model = new VelocityModel();
        // A size of zero or less, or NaN, falls back to 1 so that the bin division is defined.
        model.binSize = binSize > 0.0 ? binSize : 1.0;
        // The angle is in radians, as Math.cos and Math.sin take it.
        model.cos = Math.cos(angle);
        model.sin = Math.sin(angle);
        HashMap<Integer, double[]> shotXY = positions(shots, stationColumns);
        HashMap<Integer, double[]> receiverXY = positions(receivers, stationColumns);
        // Without the two trace columns the model has no bins, although the station maps were
        // already read.
        if (traces == null || !traces.column_exists(shotColumn) || !traces.column_exists(receiverColumn))
            return model;
        int sc = traces.column_indexOfColumn(shotColumn), rc = traces.column_indexOfColumn(receiverColumn);
        long count = traces.rowCount();
        ArrayList<double[]> mids = new ArrayList<>();
        double min = Double.MAX_VALUE;
        for (long row = 0; row < count; row++) {
            // Each element of mids is {midpoint x, midpoint y, distance along the line, row}; the
            // row is held as a double and cast back when the bins are filled.
            double[] s = shotXY.get(traces.getInt(row, sc)), r = receiverXY.get(traces.getInt(row, rc));
            if (s == null || r == null)
                continue;
            double mx = 0.5 * (s[0] + r[0]), my = 0.5 * (s[1] + r[1]);
            double d = mx * model.cos + my * model.sin;
            min = Math.min(min, d);
            mids.add(new double[] { mx, my, d, row });
        }
        if (mids.isEmpty())
            return model;
        model.firstDistance = min;
        int bins = 1;
        // The bin count is one more than the largest bin index. Example: binSize 10 and distances
        // 100 .. 137 give bins 0 .. 3, so 4 bins.
        for (double[] m : mids)
            bins = Math.max(bins, 1 + model.binOfDistance(m[2]));
        int[] counts = new int[bins];
        double[] sx = new double[bins], sy = new double[bins];
        for (double[] m : mids) {
            int b = model.binOfDistance(m[2]);
            counts[b]++;
            sx[b] += m[0];
            sy[b] += m[1];
        }
        model.centreX = new double[bins];
        model.centreY = new double[bins];
        model.rows = new long[bins][];
        // Bins with traces are centred on their mean midpoint. An empty bin gets the point at the
        // middle of its distance range on the line through the origin, so binX and binY still give
        // a position for it.
        for (int b = 0; b < bins; b++) {
            model.rows[b] = new long[counts[b]];
            if (counts[b] > 0) {
                model.centreX[b] = sx[b] / counts[b];
                model.centreY[b] = sy[b] / counts[b];
            } else {
                double d = min + (b + 0.5) * model.binSize;
                model.centreX[b] = d * model.cos;
                model.centreY[b] = d * model.sin;
            }
            // counts is reset here so that the next pass can use it as the fill position of each
            // bin.
            counts[b] = 0;
        }
        for (double[] m : mids) {
            int b = model.binOfDistance(m[2]);
            // The same distances go through binOfDistance again, so each row lands in the bin it
            // was counted in.
            model.rows[b][counts[b]++] = (long) m[3];
        }
        return model;
    }

    /**
     * Maps each station number to {x, y}; columns holds the station, x and y column names in that
     * order. A missing table or column gives an empty map, which leaves out every trace. A station
     * number on several rows keeps the last row's position.
     */
    protected static HashMap<Integer, double[]> positions(Table_Abstract table, String[] columns) throws Exception {
        HashMap<Integer, double[]> map = new HashMap<>();
        if (table == null)
            return map;
        int st = table.column_indexOfColumn(columns[0]), x = table.column_indexOfColumn(columns[1]),
                y = table.column_indexOfColumn(columns[2]);
        if (st < 0 || x < 0 || y < 0)
            return map;
        for (int row = 0; row < table.row_count(); row++)
            map.put(table.getInt(row, st), new double[] { table.getDouble(row, x), table.getDouble(row, y) });
        return map;
    }

    protected int binOfDistance(double distance) {
        // Distances before firstDistance clamp to bin 0. Example: firstDistance 100 and binSize 10
        // put distance 125 in bin 2.
        return Math.max(0, (int) Math.floor((distance - firstDistance) / binSize));
    }

    public int binCount() {
        return rows.length;
    }

    /** the bin with traces whose centre is nearest to (x, y); -1 when no bin has traces */
    public int nearestBin(double x, double y) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int b = 0; b < rows.length; b++) {
            if (rows[b].length == 0)
                continue;
            double d = Math.hypot(centreX[b] - x, centreY[b] - y);
            // The strict comparison keeps the lower-numbered bin on ties.
            if (d < bestDistance) {
                bestDistance = d;
                best = b;
            }
        }
        return best;
    }

    public double binX(int bin) {
        return bin >= 0 && bin < centreX.length ? centreX[bin] : 0.0;
    }

    public double binY(int bin) {
        return bin >= 0 && bin < centreY.length ? centreY[bin] : 0.0;
    }

    /** the trace-table rows of the bins from {@code first} to {@code last} (clamped to the bins there are) */
    public long[] rows(int first, int last) {
        // The range is clamped. If first is greater than last, or the model has no bins, the
        // result is an empty array.
        int a = Math.max(0, first), b = Math.min(rows.length - 1, last);
        int n = 0;
        // The first pass only sizes the result so the array is allocated once; the second pass
        // copies bin by bin in bin order.
        for (int k = a; k <= b; k++)
            n += rows[k].length;
        long[] all = new long[n];
        n = 0;
        for (int k = a; k <= b; k++)
            for (long r : rows[k])
                all[n++] = r;
        return all;
    }


    /** the bin along the line of a position (its projection on the line's direction); 0 before the first bin */
    public int indexAt(double x, double y) {
        // There is no upper clamp, so a position beyond the last bin gives an index of binCount or
        // more; rows clamps such indices.
        return binOfDistance(x * cos + y * sin);
    }

    /** a copy with its own arrays (bins, centres and trace rows) */
    @Override
    public VelocityModel clone() {
        // newInstance lets a subclass get a copy of its own class. Only the fields of this class
        // are copied here.
        VelocityModel copy = newInstance();
        copy.binSize = binSize;
        copy.cos = cos;
        copy.sin = sin;
        copy.firstDistance = firstDistance;
        copy.centreX = centreX.clone();
        copy.centreY = centreY.clone();
        copy.rows = new long[rows.length][];
        for (int b = 0; b < rows.length; b++)
            copy.rows[b] = rows[b].clone();
        return copy;
    }

    /** an empty model of the same kind, for {@link #clone()} */
    protected VelocityModel newInstance() {
        return new VelocityModel();
    }
}
