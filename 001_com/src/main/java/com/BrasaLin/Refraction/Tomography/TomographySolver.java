/*
 * Builds a velocity grid, computes first-arrival times through it and fits it to picked first
 * breaks. configure or load lays out the grid. solve and rayPath both take travel times from
 * timesFrom, which caches one field per shot position. invert alternates residuals, ray tracing
 * and slowness updates, then passes the leftover residuals to splitDelays, whose station delays
 * commitShots and commitReceivers write out. Every change to the velocities must clear timeCache,
 * or old fields keep being used. The far-offset solve and compute read the velocity grid directly
 * and use no travel times.
 */
package com.BrasaLin.Refraction.Tomography;

import java.util.HashMap;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.WaveEquation.ModelGrid;
import com.BrasaLin.WaveEquation.SweepSolver;

/**
 * Eikonal refraction tomography on a velocity grid.
 * <p>
 * The model is a {@link ModelGrid} (x, y, depth; elevation grows with the depth index) whose
 * {@link SweepSolver#VELOCITY} field holds the velocity in m/s. First-arrival times from a shot come from the
 * eikonal fast-sweeping solver; {@link #invert} fits the grid to picked first breaks by SIRT (residuals spread back
 * along rays traced down the travel-time gradient) and splits what the velocities cannot explain into
 * surface-consistent shot and receiver delays ({@link #shotDelays}, {@link #receiverDelays}, keyed by station).
 * Times are in milliseconds, coordinates in metres.
 */
public class TomographySolver {

    /** Column of the shot and receiver tables that {@link #commitShots()} / {@link #commitReceivers()} write. */
    public static final String DELAY_COLUMN = "tomo_delay";

    /** A station's delay (ms) and the number of picks it rests on. */
    public static class Entry {
        public int station;
        public double delay;
        public int count;

        public Entry(int station) {
            this.station = station;
        }
    }

    /**
     * Only splitDelays fills these maps, and configure and invert empty them, so they hold the
     * delays of the last inversion.
     */
    public final HashMap_Integers<Entry> shotDelays = new HashMap_Integers<>();
    public final HashMap_Integers<Entry> receiverDelays = new HashMap_Integers<>();

    /** Travel time (ms) of the last {@link #solve(double, double, double, double, double, double)}. */
    public double result;

    /** Velocities allowed in the inversion (m/s). */
    public double minVelocity = 200.0, maxVelocity = 8000.0;

    protected final ModelGrid grid = new ModelGrid();
    protected final SweepSolver sweeper = new SweepSolver();
    protected double limit;
    /** travel-time fields by shot position, valid until the velocities change */
    protected final HashMap<String, float[][][]> timeCache = new HashMap<>();

    /**
     * Lays out the grid: cells of size {@code spacing} from (minX, minY) to (maxX, maxY) and from {@code bottom}
     * up to {@code top} (elevations); velocity {@code surfaceVelocity} at the top growing by {@code gradient}
     * (1/s) with depth.
     */
    public void configure(double minX, double maxX, double minY, double maxY, double bottom, double top,
                          double spacing, double surfaceVelocity, double gradient) {
        // Each axis gets enough cells to cover its span, plus one node for the far edge. For
        // example, 100 m at 10 m spacing gives 1 + 10 = 11 nodes. A span that is not a multiple of
        // the spacing rounds up, so the grid reaches past the maximum.
        int nx = 1 + (int) Math.ceil((maxX - minX) / spacing);
        int ny = 1 + (int) Math.ceil((maxY - minY) / spacing);
        int nz = 1 + (int) Math.ceil((top - bottom) / spacing);
        grid.setSize(nx, ny, nz);
        grid.setSpacing(spacing);
        grid.setAngle(0.0);
        grid.setOrigin(minX, minY, bottom);
        float[][][] velocity = grid.getField(SweepSolver.VELOCITY);
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    // Index k counts up from the bottom, so depth is measured down from top. With
                    // bottom 0, top 50 and spacing 10, k = 2 lies at elevation 20, depth 30, and
                    // gets surfaceVelocity + 30 · gradient.
                    double depth = top - (bottom + k * spacing);
                    velocity[i][j][k] = (float) (surfaceVelocity + gradient * depth);
                }
        // Cached travel times and station delays belong to the old grid, so both are dropped.
        timeCache.clear();
        shotDelays.clear();
        receiverDelays.clear();
    }

    /** The velocity grid (field {@link SweepSolver#VELOCITY}). */
    public ModelGrid getGrid() {
        return grid;
    }

    /** The velocities were changed from outside: forget the travel-time fields. */
    public void velocitiesChanged() {
        timeCache.clear();
    }

    /** Largest source-receiver offset of the picks used in the last inversion (m). */
    public double getLimit() {
        return limit;
    }

    /** First-arrival time (ms) from a shot to a receiver through the grid; also left in {@link #result}. */
    public double solve(double shotX, double shotY, double shotZ, double receiverX, double receiverY,
                        double receiverZ) {
        // The receiver is turned into fractional grid indices and the shot's field is sampled
        // trilinearly there. The velocity is in m/s and the spacing in m, so the field is in
        // seconds and the factor 1000 gives ms.
        float[][][] times = timesFrom(shotX, shotY, shotZ);
        grid.setPosition(receiverX, receiverY, receiverZ, true);
        double h = grid.getSpacing();
        result = 1000.0 * sample(times, (receiverX - grid.originX()) / h, (receiverY - grid.originY()) / h,
                (receiverZ - grid.originZ()) / h);
        return result;
    }

    protected float[][][] timesFrom(double x, double y, double z) {
        String key = x + "," + y + "," + z;
        float[][][] times = timeCache.get(key);
        if (times == null) {
            double h = grid.getSpacing();
            // Any change to this axis order must also be made in invert, rayPath, the far-offset
            // solve and compute, which read the sizes in the same order.
            times = new float[grid.getSizeX()][grid.getSizeZ()][grid.getSizeY()];
            // The source is passed in fractional grid indices. The round limit and the tolerance
            // come from the sweeper's settings.
            SweepSolver.travelTimes(grid.getField(SweepSolver.VELOCITY), h, (x - grid.originX()) / h,
                    (y - grid.originY()) / h, (z - grid.originZ()) / h, times, sweeper.maxRounds, sweeper.tolerance);
            timeCache.put(key, times);
        }
        return times;
    }

    /**
     * Fits the model to picked first breaks.
     *
     * @param shots      per pick: shot x, y, elevation
     * @param receivers  per pick: receiver x, y, elevation
     * @param shotIds    per pick: shot station
     * @param receiverIds per pick: receiver station
     * @param picks      per pick: first-break time (ms)
     * @param iterations SIRT iterations
     * @return the RMS residual (ms) before the first iteration and after each iteration and the delay split
     *         ({@code iterations + 2} values)
     */
    public double[] invert(double[][] shots, double[][] receivers, int[] shotIds, int[] receiverIds, double[] picks,
                           int iterations) {
        int n = picks.length;
        // Slot 0 holds the starting misfit, slots 1 to iterations hold the misfit after each
        // velocity update, and the last slot holds what is left once station delays are removed.
        double[] rms = new double[iterations + 2];
        limit = 0.0;
        // Only the horizontal distance counts towards the limit, so the elevations of the ends are
        // ignored.
        for (int p = 0; p < n; p++)
            limit = Math.max(limit, Math.hypot(shots[p][0] - receivers[p][0], shots[p][1] - receivers[p][1]));
        shotDelays.clear();
        receiverDelays.clear();
        double[] residual = new double[n];
        // residual is refilled after every update, so each iteration traces its rays against the
        // misfit of the velocities it starts from.
        rms[0] = residuals(shots, receivers, picks, residual);
        float[][][] velocity = grid.getField(SweepSolver.VELOCITY);
        int nx = grid.getSizeX(), ny = grid.getSizeZ(), nz = grid.getSizeY();
        for (int it = 0; it < iterations; it++) {
            double[][][] update = new double[nx][ny][nz];
            double[][][] weight = new double[nx][ny][nz];
            for (int p = 0; p < n; p++) {
                // All rays of one iteration use the same cached fields, and their corrections are
                // only summed here. The grid changes once, after every pick has been traced.
                HashMap<Long, Double> path = rayPath(shots[p], receivers[p]);
                double total = 0.0;
                for (double length : path.values()) total += length * length;
                // A ray with no length, such as a receiver sitting on the shot, adds nothing.
                if (total <= 0.0) continue;
                for (java.util.Map.Entry<Long, Double> cell : path.entrySet()) {
                    int[] ijk = unpack(cell.getKey(), ny, nz);
                    // A cell's slowness change for this pick is L · r / ΣL², so along the ray Σ L
                    // · ΔS gives back the whole residual r. update collects L · ΔS and weight
                    // collects L, so their ratio later is a mean over all rays weighted by length.
                    // Example: one 10 m cell and a 2 ms residual give ΔS = 10 · 0.002 / 100 =
                    // 0.0002 s/m.
                    double length = cell.getValue();
                    // slowness change (s/m) that removes this pick's residual, shared by path length
                    update[ijk[0]][ijk[1]][ijk[2]] += length * (0.001 * residual[p]) * length / total;
                    weight[ijk[0]][ijk[1]][ijk[2]] += length;
                }
            }
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    for (int k = 0; k < nz; k++) {
                        if (weight[i][j][k] <= 0.0) continue;
                        // Continuing the example, 2000 m/s (0.0005 s/m) becomes 0.0007 s/m, about
                        // 1429 m/s. A late pick (positive residual) slows the cells on its ray and
                        // an early one speeds them up. Cells that no ray reaches keep their
                        // velocity.
                        double slowness = 1.0 / velocity[i][j][k] + update[i][j][k] / weight[i][j][k];
                        // A change that drives slowness to zero or below maps to maxVelocity.
                        // Every result is then clamped to the range from minVelocity to
                        // maxVelocity.
                        double v = slowness > 0.0 ? 1.0 / slowness : maxVelocity;
                        velocity[i][j][k] = (float) Math.max(minVelocity, Math.min(maxVelocity, v));
                    }
            // The velocities have just changed, so the fields must be recomputed before the next
            // residuals and rays.
            timeCache.clear();
            rms[it + 1] = residuals(shots, receivers, picks, residual);
        }
        // Delays are split once, from the residuals after the last iteration. With zero iterations
        // they come from the starting model.
        rms[iterations + 1] = splitDelays(shotIds, receiverIds, residual);
        return rms;
    }

    /** pick minus modelled time for every pick; returns their RMS */
    protected double residuals(double[][] shots, double[][] receivers, double[] picks, double[] residual) {
        double sum = 0.0;
        for (int p = 0; p < picks.length; p++) {
            residual[p] = picks[p] - solve(shots[p][0], shots[p][1], shots[p][2], receivers[p][0], receivers[p][1],
                    receivers[p][2]);
            sum += residual[p] * residual[p];
        }
        // An empty pick list gives 0 rather than a division by zero.
        return picks.length > 0 ? Math.sqrt(sum / picks.length) : 0.0;
    }

    /**
     * Splits residuals into shot and receiver delays (alternating means, surface-consistent); returns the RMS of
     * what is left.
     */
    protected double splitDelays(int[] shotIds, int[] receiverIds, double[] residual) {
        int n = residual.length;
        for (int p = 0; p < n; p++) {
            // HashMap_Integers.put is called with the value first and the key second. New entries
            // start with delay 0, which gives the receivers their starting value for the first
            // pass.
            if (shotDelays.get(shotIds[p]) == null) shotDelays.put(new Entry(shotIds[p]), shotIds[p]);
            if (receiverDelays.get(receiverIds[p]) == null)
                receiverDelays.put(new Entry(receiverIds[p]), receiverIds[p]);
        }
        // Each pass sets every shot delay to the mean of residual minus receiver delay over its
        // picks, then every receiver delay the same way using the new shot delays. There are 20
        // passes and no convergence test. Example: one shot and two receivers with residuals 4 and
        // 6 give a shot delay of 5 and receiver delays of −1 and +1, leaving 0. A constant can
        // move between all shots and all receivers without changing the fit, and the zero start
        // decides which split comes out.
        for (int pass = 0; pass < 20; pass++) {
            for (Entry e : shotDelays.getValues()) { e.delay = 0.0; e.count = 0; }
            for (int p = 0; p < n; p++) {
                Entry e = shotDelays.get(shotIds[p]);
                e.delay += residual[p] - receiverDelays.get(receiverIds[p]).delay;
                e.count++;
            }
            for (Entry e : shotDelays.getValues()) if (e.count > 0) e.delay /= e.count;
            for (Entry e : receiverDelays.getValues()) { e.delay = 0.0; e.count = 0; }
            for (int p = 0; p < n; p++) {
                Entry e = receiverDelays.get(receiverIds[p]);
                e.delay += residual[p] - shotDelays.get(shotIds[p]).delay;
                e.count++;
            }
            for (Entry e : receiverDelays.getValues()) if (e.count > 0) e.delay /= e.count;
        }
        double sum = 0.0;
        for (int p = 0; p < n; p++) {
            // The part of each residual that neither the velocities nor the two station delays
            // explain.
            double left = residual[p] - shotDelays.get(shotIds[p]).delay - receiverDelays.get(receiverIds[p]).delay;
            sum += left * left;
        }
        return n > 0 ? Math.sqrt(sum / n) : 0.0;
    }

    /** Cells crossed by the ray from the receiver down the shot's travel-time gradient, with the length in each. */
    protected HashMap<Long, Double> rayPath(double[] shot, double[] receiver) {
        float[][][] times = timesFrom(shot[0], shot[1], shot[2]);
        double h = grid.getSpacing();
        int nx = times.length, ny = times[0].length, nz = times[0][0].length;
        // From here on every position is in fractional grid indices. Lengths are turned back into
        // metres with h when they are stored.
        double x = (receiver[0] - grid.originX()) / h, y = (receiver[1] - grid.originY()) / h;
        double z = (receiver[2] - grid.originZ()) / h;
        double sx = (shot[0] - grid.originX()) / h, sy = (shot[1] - grid.originY()) / h;
        double sz = (shot[2] - grid.originZ()) / h;
        HashMap<Long, Double> path = new HashMap<>();
        // Steps are a quarter of a cell. maxSteps ends the walk even when the field is flat or the
        // ray circles.
        double step = 0.25;
        int maxSteps = 8 * (nx + ny + nz) + 16;
        for (int s = 0; s < maxSteps; s++) {
            double dx = sx - x, dy = sy - y, dz = sz - z;
            double remaining = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Travel time grows away from the shot, so stepping against the gradient walks back
            // towards it.
            double gx = gradient(times, x, y, z, 0), gy = gradient(times, x, y, z, 1), gz = gradient(times, x, y, z, 2);
            double g = Math.sqrt(gx * gx + gy * gy + gz * gz);
            double length = Math.min(step, remaining);
            if (remaining <= 1.0 || g <= 0.0) {
                // close to the shot: go straight there
                gx = -dx; gy = -dy; gz = -dz; g = remaining;
                length = remaining;
            }
            // After the straight-line replacement, g is still 0 only when the point already
            // coincides with the shot, so nothing is left to trace.
            if (g <= 0.0) break;
            // The length is credited to the node nearest the current point, and repeated visits to
            // one cell add up through merge.
            long key = pack(clamp((int) Math.floor(x + 0.5), nx), clamp((int) Math.floor(y + 0.5), ny),
                    clamp((int) Math.floor(z + 0.5), nz), ny, nz);
            path.merge(key, length * h, Double::sum);
            x -= length * gx / g;
            y -= length * gy / g;
            z -= length * gz / g;
            // The position is held inside the grid so that the next gradient and sample read only
            // existing nodes.
            x = Math.max(0, Math.min(nx - 1, x));
            y = Math.max(0, Math.min(ny - 1, y));
            z = Math.max(0, Math.min(nz - 1, z));
            // The straight final leg covers the whole remaining distance, so the walk ends once it
            // has been taken.
            if (length >= remaining) break;
        }
        return path;
    }

    /**
     * Takes a central difference over half a cell either side along one axis, cut back to a
     * one-sided difference at the grid edge. The result is time per grid index, and rayPath uses
     * only its direction. An axis of a single node has no gradient.
     */
    private static double gradient(float[][][] t, double x, double y, double z, int axis) {
        int n = axis == 0 ? t.length : axis == 1 ? t[0].length : t[0][0].length;
        if (n < 2) return 0.0;
        double e = 0.5;
        double[] a = { x, y, z }, b = { x, y, z };
        a[axis] = Math.max(0, a[axis] - e);
        b[axis] = Math.min(n - 1, b[axis] + e);
        if (b[axis] <= a[axis]) return 0.0;
        return (sample(t, b[0], b[1], b[2]) - sample(t, a[0], a[1], a[2])) / (b[axis] - a[axis]);
    }

    /** trilinear sample of a [x][y][depth] field at fractional indices */
    static double sample(float[][][] t, double x, double y, double z) {
        int nx = t.length, ny = t[0].length, nz = t[0][0].length;
        // Points outside the grid take the value at its edge. The upper neighbour is clamped as
        // well, so the last node blends with itself.
        x = Math.max(0, Math.min(nx - 1, x));
        y = Math.max(0, Math.min(ny - 1, y));
        z = Math.max(0, Math.min(nz - 1, z));
        int i0 = Math.min((int) x, nx - 1), j0 = Math.min((int) y, ny - 1), k0 = Math.min((int) z, nz - 1);
        int i1 = Math.min(i0 + 1, nx - 1), j1 = Math.min(j0 + 1, ny - 1), k1 = Math.min(k0 + 1, nz - 1);
        // For example, x = 2.25 blends nodes 2 and 3 with weights 0.75 and 0.25. The four x blends
        // are then combined along y and finally along z.
        double fx = x - i0, fy = y - j0, fz = z - k0;
        double c00 = t[i0][j0][k0] * (1 - fx) + t[i1][j0][k0] * fx;
        double c10 = t[i0][j1][k0] * (1 - fx) + t[i1][j1][k0] * fx;
        double c01 = t[i0][j0][k1] * (1 - fx) + t[i1][j0][k1] * fx;
        double c11 = t[i0][j1][k1] * (1 - fx) + t[i1][j1][k1] * fx;
        return (c00 * (1 - fy) + c10 * fy) * (1 - fz) + (c01 * (1 - fy) + c11 * fy) * fz;
    }

    private static int clamp(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }

    private static long pack(int i, int j, int k, int ny, int nz) {
        // Example with ny = 3 and nz = 4: cell (2, 1, 3) becomes (2 · 3 + 1) · 4 + 3 = 31.
        return ((long) i * ny + j) * nz + k;
    }

    private static int[] unpack(long key, int ny, int nz) {
        // This reverses pack: 31 gives k = 31 % 4 = 3, rest 7, i = 7 / 3 = 2 and j = 7 % 3 = 1.
        int k = (int) (key % nz);
        long rest = key / nz;
        return new int[] { (int) (rest / ny), (int) (rest % ny), k };
    }

    /** File of the velocity grid in a model folder (see {@link #save(String)}). */
    public static final String GRID_FILE = "velocity.grid";

    /** Writes the velocity grid (size, spacing, origin, velocities) into a model folder. */
    public void save(String folder) throws java.io.IOException {
        java.io.File dir = new java.io.File(folder);
        // A missing folder is created, and if that fails the save stops with an exception.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new java.io.IOException("cannot create the folder " + folder);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.io.FileOutputStream(new java.io.File(dir, GRID_FILE))))) {
            float[][][] v = grid.getField(SweepSolver.VELOCITY);
            // The header is three sizes, the spacing and the origin, followed by every velocity
            // with the last index running fastest. load reads exactly this order.
            out.writeInt(v.length);
            out.writeInt(v[0].length);
            out.writeInt(v[0][0].length);
            out.writeDouble(grid.getSpacing());
            out.writeDouble(grid.originX());
            out.writeDouble(grid.originY());
            out.writeDouble(grid.originZ());
            for (float[][] plane : v)
                for (float[] column : plane)
                    for (float value : column)
                        out.writeFloat(value);
        }
    }

    /** Reads a velocity grid written by {@link #save(String)}; false when the folder has none. */
    public boolean load(String folder) throws java.io.IOException {
        java.io.File file = new java.io.File(folder, GRID_FILE);
        if (!file.isFile())
            return false;
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.io.FileInputStream(file)))) {
            // The sizes in the file decide the grid's dimensions, so the grid is resized before
            // the velocities are read into it. Station delays are left as they were.
            int nx = in.readInt(), ny = in.readInt(), nz = in.readInt();
            grid.setSize(nx, ny, nz);
            grid.setSpacing(in.readDouble());
            double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
            grid.setOrigin(x, y, z);
            float[][][] v = grid.getField(SweepSolver.VELOCITY);
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    for (int k = 0; k < nz; k++)
                        v[i][j][k] = in.readFloat();
        }
        // The loaded velocities invalidate every cached travel-time field.
        timeCache.clear();
        return true;
    }

    /** Writes the shot delays into the shot table's {@link #DELAY_COLUMN} and the project database. */
    public void commitShots() throws Exception {
        commit(RefractionSession.getInstance().shotTable(), RefractionSession.SHOT_TABLE, shotDelays);
    }

    /** Writes the receiver delays into the receiver table's {@link #DELAY_COLUMN} and the project database. */
    public void commitReceivers() throws Exception {
        commit(RefractionSession.getInstance().receiverTable(), RefractionSession.RECEIVER_TABLE, receiverDelays);
    }

    protected void commit(Table_Abstract table, String tableName, HashMap_Integers<Entry> delays) throws Exception {
        // With no table open, nothing is written, not even to the database.
        if (table == null) return;
        int column = table.column_indexOfColumn(DELAY_COLUMN);
        // The first commit appends the delay column as Double, then looks up its index again.
        if (column < 0) {
            table.column_append(DELAY_COLUMN, DataType.Double);
            column = table.column_indexOfColumn(DELAY_COLUMN);
        }
        // Rows are matched by the first station column. A row whose station has no delay keeps its
        // old value.
        int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        for (int row = 0; row < table.row_count(); row++) {
            Entry e = delays.get(table.getInt(row, stationColumn));
            if (e != null) table.putDouble(row, column, e.delay);
        }
        // Without a database only the table in memory changes. With one, the column is created
        // there if needed and then the delay column is written.
        DatabaseConnection database = RefractionSession.getInstance().getDatabase();
        if (database != null) {
            database.ensureColumn(tableName, DELAY_COLUMN, DataType.Double);
            database.updateTable(table, DELAY_COLUMN);
        }
    }


    /** a new far-offset state for {@link #solve(TomographyState, double, double, double, double)} */
    public TomographyState getState() {
        // Each call returns a new, empty state, which the far-offset solve fills.
        return new TomographyState();
    }

    /**
     * Fills the state for a shot and a receiver too far apart for the grid's travel-time field: the refractor is
     * the bottom of the grid below their midpoint, with the velocity of the bottom cell there; the overburden
     * velocity is the mean (by slowness) of the cells above it. The elevations of both ends are set afterwards on
     * the state.
     */
    public void solve(TomographyState state, double shotX, double shotY, double receiverX, double receiverY) {
        // The offset is horizontal, and the elevations come in later through the state's setters.
        double offset = Math.hypot(receiverX - shotX, receiverY - shotY);
        float[][][] velocity = grid.getField(SweepSolver.VELOCITY);
        int nx = grid.getSizeX(), ny = grid.getSizeZ(), nz = grid.getSizeY();
        double h = grid.getSpacing();
        // A grid without velocities or a positive spacing gives zero velocities, and the state
        // then reports a time of 0.
        if (velocity == null || nx < 1 || ny < 1 || nz < 1 || !(h > 0.0)) {
            state.setGeometry(offset, 0.0, 0.0, grid.originZ());
            return;
        }
        // The column under the midpoint is found by rounding to the nearest node and clamping to
        // the grid.
        int i = (int) Math.round((0.5 * (shotX + receiverX) - grid.originX()) / h);
        int j = (int) Math.round((0.5 * (shotY + receiverY) - grid.originY()) / h);
        i = Math.max(0, Math.min(nx - 1, i));
        j = Math.max(0, Math.min(ny - 1, j));
        // Index 0 is the lowest layer of cells, whose elevation is the origin's, and it stands for
        // the refractor.
        double refractor = velocity[i][j][0];
        double slowness = 0.0;
        int cells = 0;
        for (int k = 1; k < nz; k++)
            if (velocity[i][j][k] > 0.0f) {
                // Slownesses are summed for a harmonic mean, and cells without a positive velocity
                // are skipped. For 1000 and 2000 m/s it gives 2 / (0.001 + 0.0005) ≈ 1333 m/s,
                // weighted as travel time would be.
                slowness += 1.0 / velocity[i][j][k];
                cells++;
            }
        // A column with no usable cell above the bottom falls back to the refractor velocity.
        double overburden = cells > 0 ? cells / slowness : refractor;
        state.setGeometry(offset, overburden, refractor, grid.originZ());
    }


    /** the value of the last {@link #compute(double, double, boolean, boolean)}: the model's surface elevation (m) */
    public double resultFrequency;

    /**
     * The elevation of the model's surface at (x, y) into {@link #resultFrequency}: the top of the highest cell with
     * a velocity in the grid column there; with {@code interpolate} the mean of the four columns around the point
     * weighted by distance, else the nearest column; {@code clamp} keeps points outside on the grid's edge (else
     * they get the grid's top).
     */
    public double compute(double x, double y, boolean interpolate, boolean clamp) {
        float[][][] velocity = grid.getField(SweepSolver.VELOCITY);
        int nx = grid.getSizeX(), ny = grid.getSizeZ(), nz = grid.getSizeY();
        double h = grid.getSpacing();
        // The fallback is the elevation of the highest node level of the grid.
        double top = grid.originZ() + Math.max(0, nz - 1) * h;
        if (velocity == null || nx < 1 || ny < 1 || nz < 1 || !(h > 0.0)) {
            resultFrequency = top;
            return resultFrequency;
        }
        double fi = (x - grid.originX()) / h, fj = (y - grid.originY()) / h;
        // A point outside the grid gets the grid's top when clamp is false. When clamp is true it
        // is moved onto the nearest edge.
        if (!clamp && (fi < 0 || fj < 0 || fi > nx - 1 || fj > ny - 1)) {
            resultFrequency = top;
            return resultFrequency;
        }
        fi = Math.max(0.0, Math.min(nx - 1, fi));
        fj = Math.max(0.0, Math.min(ny - 1, fj));
        if (!interpolate) {
            // Without interpolation the point takes the column at the nearest node.
            resultFrequency = columnTop(velocity, (int) Math.round(fi), (int) Math.round(fj), nz, h);
            return resultFrequency;
        }
        int i0 = (int) Math.floor(fi), j0 = (int) Math.floor(fj);
        int i1 = Math.min(nx - 1, i0 + 1), j1 = Math.min(ny - 1, j0 + 1);
        double ti = fi - i0, tj = fj - j0;
        // Bilinear weights: with fi = 2.25 and fj = 0.5, columns (2,0), (3,0), (2,1) and (3,1) get
        // 0.375, 0.125, 0.375 and 0.125. On the last row or column i1 or j1 equals i0 or j0, so
        // the weights fall on the edge column.
        resultFrequency = (1 - ti) * (1 - tj) * columnTop(velocity, i0, j0, nz, h)
                + ti * (1 - tj) * columnTop(velocity, i1, j0, nz, h)
                + (1 - ti) * tj * columnTop(velocity, i0, j1, nz, h) + ti * tj * columnTop(velocity, i1, j1, nz, h);
        return resultFrequency;
    }

    protected double columnTop(float[][][] velocity, int i, int j, int nz, double h) {
        // Scans down from the top and returns the elevation of the first node with a positive
        // velocity. An empty column gives the bottom elevation.
        for (int k = nz - 1; k >= 0; k--)
            if (velocity[i][j][k] > 0.0f)
                return grid.originZ() + k * h;
        return grid.originZ();
    }
}
