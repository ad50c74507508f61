/*
 * Builds a gridded near-surface slowness model and answers lookups on it. fromGli averages the
 * valid layered models into mean boundary depths, places depth nodes reaching past one and a half
 * times the deepest model base, and sizes a grid one cell beyond the station extent. It then fills
 * each cell with the nearest station's elevation and with inverse-squared-distance weighted
 * slownesses. selectCell and computeAt replace the public axis, velocity and slowness arrays and
 * the source coordinates with new arrays on every call, and evaluate builds on computeAt, so these
 * public fields only ever hold the output of the latest call.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import java.util.ArrayList;

import com.BrasaLin.Refraction.GLI.GliModel;

/**
 * The near-surface velocity model of the VNS tomography: a grid of cells (rows along y, columns along x), each with
 * a datum (surface elevation) and a velocity function sampled at fixed depth offsets below that datum. The layered
 * GLI models of the project give the functions: each cell takes the inverse-distance weighted slowness of the
 * valid GLI models at its centre; the datums come from the station elevations.
 * <p>
 * {@link #selectCell(int, int)} and {@link #computeAt(double, double, boolean, boolean, boolean, boolean)} fill the
 * vertical function of a cell or of any location ({@link #axis} = elevations of the depth nodes, {@link #velocity},
 * {@link #slowness}); {@link #evaluate(double, double, double, boolean, boolean)} gives the slowness at a point
 * in {@link #travelTime}. Slowness is in ms per unit length (1000 / velocity).
 */
public class RefractionModel {

    /** a location with a value (station elevations) */
    public static class Station {
        public final double x, y, elevation;

        public Station(double x, double y, double elevation) {
            this.x = x;
            this.y = y;
            this.elevation = elevation;
        }
    }

    /**
     * A cell at (row, column) spans one cellSize square from originX + column × cellSize and
     * originY + row × cellSize; cellX and cellY give its centre.
     */
    protected double originX, originY, cellSize;
    protected int rows, columns;
    /**
     * Indexed [row][column], and for the two function arrays [row][column][node], where node j
     * lies offsets[j] below the cell datum; fromGli stores in each velocity entry 1000 divided by
     * the matching slowness entry.
     */
    protected float[][] cellDatums = new float[0][0];
    protected float[] offsets = new float[0];
    protected float[][][] velocityCells = new float[0][0][0];
    protected float[][][] slownessCells = new float[0][0][0];
    /**
     * Only fromGli sets this; a model made by the constructor alone keeps it empty, and
     * verticalTime in the tomography then returns 0 for it.
     */
    protected float[] boundaries = new float[0];

    /** location of the selected cell centre or of the last {@link #computeAt} */
    public double sourceX, sourceY;
    /** elevations of the depth nodes of the selected function (datum − offset) */
    public float[] axis = new float[0];
    /**
     * Same node order as axis; either array is left empty by computeAt when it was not asked for.
     */
    public float[] velocity = new float[0];
    public float[] slowness = new float[0];
    /** slowness (ms per unit length) at the point of the last {@link #evaluate} */
    public double travelTime;

    /** an empty grid: rows × columns cells of the given size from the origin (lower-left corner) */
    public RefractionModel(double originX, double originY, double cellSize, int rows, int columns, float[] offsets) {
        this.originX = originX;
        this.originY = originY;
        this.cellSize = cellSize;
        this.rows = rows;
        this.columns = columns;
        // The caller's array is cloned, so changing it later does not move the nodes; getOffsets,
        // however, hands out this internal copy.
        this.offsets = offsets.clone();
        // Every cell starts at datum 0 with zero slowness until fromGli or a caller writes into
        // the arrays returned by the getters.
        cellDatums = new float[rows][columns];
        velocityCells = new float[rows][columns][offsets.length];
        slownessCells = new float[rows][columns][offsets.length];
    }

    /**
     * The model over the extent of the stations (one cell margin), with cells of {@code cellSize} and depth nodes
     * every {@code depthStep} down to below the deepest GLI layer boundary; null when no GLI model is valid.
     */
    public static RefractionModel fromGli(ArrayList<GliModel> gliModels, ArrayList<Station> stations, double cellSize,
            double depthStep) {
        // Invalid GLI models take no part in the extent fallback, the boundaries, the node depths
        // or the cell weights.
        ArrayList<GliModel> valid = new ArrayList<>();
        for (GliModel m : gliModels)
            if (m.isValid())
                valid.add(m);
        // A non-positive cell size or depth step would make the node and cell counts below divide
        // by zero, so these also give null.
        if (valid.isEmpty() || cellSize <= 0.0 || depthStep <= 0.0)
            return null;
        // Starting from the opposite extremes lets the first station set all four limits.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // A copy, so the caller's list is never changed; without stations the GLI model positions
        // and datums serve as both the extent and the elevations.
        ArrayList<Station> where = new ArrayList<>(stations);
        if (where.isEmpty())
            for (GliModel m : valid)
                where.add(new Station(m.x, m.y, m.datum));
        for (Station s : where) {
            minX = Math.min(minX, s.x);
            maxX = Math.max(maxX, s.x);
            minY = Math.min(minY, s.y);
            maxY = Math.max(maxY, s.y);
        }
        // the deepest boundary of all models (mean boundaries for the model's layers)
        int layers = 0;
        // The most layers any one model has; a model with fewer layers adds only to its own
        // leading boundary indices.
        for (GliModel m : valid)
            layers = Math.max(layers, m.thicknesses().length);
        float[] bounds = new float[layers];
        int[] counts = new int[layers];
        double deepest = 0.0;
        // Boundary k is averaged only over the models that have it, e.g. thicknesses {5, 10} and
        // {8} give bounds {6.5, 15} and deepest 15.
        for (GliModel m : valid) {
            double[] h = m.thicknesses();
            double depth = 0.0;
            for (int k = 0; k < h.length; k++) {
                depth += h[k];
                bounds[k] += depth;
                counts[k]++;
            }
            deepest = Math.max(deepest, depth);
        }
        for (int k = 0; k < layers; k++)
            bounds[k] = counts[k] > 0 ? bounds[k] / counts[k] : 0f;
        // For deepest 15 and step 5: (22.5 + 5) / 5 = 5.5, ceil 6, plus 2 gives 8 nodes at offsets
        // 0 … 35.
        int nodes = 2 + (int) Math.ceil((deepest * 1.5 + depthStep) / depthStep);
        float[] offs = new float[nodes];
        for (int j = 0; j < nodes; j++)
            offs[j] = (float) (j * depthStep);
        // For an extent of 250 and cell size 100: 3 + 2 = 5 columns; with the origin one cell
        // before minX, the grid covers minX − 100 to minX + 400.
        int cols = 3 + (int) ((maxX - minX) / cellSize);
        int rws = 3 + (int) ((maxY - minY) / cellSize);
        RefractionModel model = new RefractionModel(minX - cellSize, minY - cellSize, cellSize, rws, cols, offs);
        model.boundaries = bounds;
        for (int r = 0; r < rws; r++)
            for (int c = 0; c < cols; c++) {
                double x = model.cellX(c), y = model.cellY(r);
                // The datum is taken from the single nearest station to the cell centre, not
                // interpolated.
                model.cellDatums[r][c] = (float) nearestElevation(where, x, y);
                double[] sum = new double[nodes];
                double weights = 0.0;
                for (GliModel m : valid) {
                    double d = Math.hypot(m.x - x, m.y - y);
                    // The 1e-6 floor keeps a model sitting on the cell centre from dividing by
                    // zero; it then gets weight 1e6 and dominates the cell.
                    double w = 1.0 / Math.max(d * d, 1e-6);
                    for (int j = 0; j < nodes; j++)
                        sum[j] += w * 1000.0 / layerVelocity(m, offs[j]);
                    weights += w;
                }
                for (int j = 0; j < nodes; j++) {
                    float s = (float) (sum[j] / weights);
                    model.slownessCells[r][c][j] = s;
                    // The velocity is the reciprocal of the averaged slowness, so both arrays
                    // describe the same function.
                    model.velocityCells[r][c][j] = 1000f / s;
                }
            }
        return model;
    }

    /** velocity of a layered GLI model at a depth below its surface */
    public static double layerVelocity(GliModel m, double depth) {
        double[] v = m.velocities();
        double[] h = m.thicknesses();
        double top = 0.0;
        // Layer k covers depths from the sum of the thicknesses above it up to, but not including,
        // its own bottom, so a depth on a boundary takes the layer below. With thicknesses {5, 10}
        // and velocities {500, 1500, 3000}, depth 4 gives 500, depth 5 gives 1500, and depth 20,
        // past every thickness, gives the last velocity, 3000.
        for (int k = 0; k < h.length; k++) {
            top += h[k];
            if (depth < top)
                return v[k];
        }
        return v[v.length - 1];
    }

    /**
     * Linear scan; strict less-than keeps the first of equally near stations, and an empty list
     * gives 0.
     */
    protected static double nearestElevation(ArrayList<Station> stations, double x, double y) {
        double best = Double.MAX_VALUE, value = 0.0;
        for (Station s : stations) {
            double d = Math.hypot(s.x - x, s.y - y);
            if (d < best) {
                best = d;
                value = s.elevation;
            }
        }
        return value;
    }

    /**
     * Column 0's centre is half a cell right of the origin; computeAt inverts this by subtracting
     * 0.5 after dividing by the cell size.
     */
    public double cellX(int column) {
        return originX + (column + 0.5) * cellSize;
    }

    public double cellY(int row) {
        return originY + (row + 0.5) * cellSize;
    }

    public int rowCount() {
        return rows;
    }

    public int columnCount() {
        return columns;
    }

    /**
     * These return the model's own arrays, so writing into them changes the model.
     */
    public float[][][] getSlownessCells() {
        return slownessCells;
    }

    public float[][][] getVelocityCells() {
        return velocityCells;
    }

    public float[][] getCellDatums() {
        return cellDatums;
    }

    /** depths of the function nodes below the datum */
    public float[] getOffsets() {
        return offsets;
    }

    /** mean depths of the layer boundaries below the datum, top to bottom */
    public float[] boundaries() {
        return boundaries;
    }

    /** makes a cell's function the current one ({@link #axis}, {@link #velocity}, {@link #slowness}) */
    public void selectCell(int row, int column) {
        sourceX = cellX(column);
        sourceY = cellY(row);
        float datum = cellDatums[row][column];
        // Elevations fall with the node index, e.g. datum 120 and offsets {0, 5, 10} give {120,
        // 115, 110}; evaluate relies on that descending order.
        axis = new float[offsets.length];
        for (int j = 0; j < offsets.length; j++)
            axis[j] = datum - offsets[j];
        // Clones, so a caller editing velocity or slowness leaves the cell unchanged.
        velocity = velocityCells[row][column].clone();
        slowness = slownessCells[row][column].clone();
    }

    /**
     * The function at a location: with {@code interpolate} bilinear between the four nearest cell centres, else the
     * cell holding it; {@code clamp} keeps locations outside the grid on its edge cells (else the result is taken
     * from the nearest cell anyway, the grid has no values outside). {@code withVelocity}/{@code withSlowness}
     * choose which arrays are filled ({@link #axis} always).
     */
    public void computeAt(double x, double y, boolean interpolate, boolean clamp, boolean withVelocity,
            boolean withSlowness) {
        sourceX = x;
        sourceY = y;
        int n = offsets.length;
        float[] s = new float[n];
        double datum = 0.0;
        // Fractional column and row with the cell centres at whole numbers: origin 0, cell size
        // 100 and x = 250 give fc = 2.0, the centre of column 2.
        double fc = (x - originX) / cellSize - 0.5, fr = (y - originY) / cellSize - 0.5;
        if (!interpolate) {
            // Rounding snaps to the nearest centre, so tc and tr become 0 and only the first
            // weight is non-zero; rint rounds exact halves to the even index.
            fc = Math.rint(fc);
            fr = Math.rint(fr);
        }
        // Locations outside the grid are pulled onto the edge cells here whatever the clamp flag
        // says.
        fc = Math.max(0.0, Math.min(columns - 1, fc));
        fr = Math.max(0.0, Math.min(rows - 1, fr));
        int c0 = (int) Math.floor(fc), r0 = (int) Math.floor(fr);
        // On the last column or row the neighbour index stays in bounds; its weight is 0 there
        // because the fraction is 0.
        int c1 = Math.min(columns - 1, c0 + 1), r1 = Math.min(rows - 1, r0 + 1);
        double tc = fc - c0, tr = fr - r0;
        // Bilinear weights summing to 1, e.g. tc = 0.25 and tr = 0.5 give 0.375, 0.125, 0.375,
        // 0.125.
        double[] w = { (1 - tc) * (1 - tr), tc * (1 - tr), (1 - tc) * tr, tc * tr };
        int[][] cells = { { r0, c0 }, { r0, c1 }, { r1, c0 }, { r1, c1 } };
        for (int k = 0; k < 4; k++) {
            if (w[k] == 0.0)
                continue;
            int r = cells[k][0], c = cells[k][1];
            datum += w[k] * cellDatums[r][c];
            for (int j = 0; j < n; j++)
                s[j] += (float) (w[k] * slownessCells[r][c][j]);
        }
        axis = new float[n];
        // The datum is blended with the same weights as the slowness, so axis follows the
        // interpolated surface.
        for (int j = 0; j < n; j++)
            axis[j] = (float) (datum - offsets[j]);
        slowness = withSlowness ? s : new float[0];
        if (withVelocity) {
            velocity = new float[n];
            for (int j = 0; j < n; j++)
                velocity[j] = 1000f / s[j];
        } else {
            velocity = new float[0];
        }
    }

    /**
     * The slowness at (x, y, z) into {@link #travelTime}: the function at (x, y) read at the elevation z (above the
     * datum the top value, below the last node the last value); with {@code interpolate} linear between nodes.
     */
    public void evaluate(double x, double y, double z, boolean interpolate, boolean clamp) {
        // Only slowness is requested, so velocity is left empty after evaluate.
        computeAt(x, y, interpolate, clamp, false, true);
        int n = axis.length;
        // axis is empty only when the model has no offsets.
        if (n == 0) {
            travelTime = 0.0;
            return;
        }
        // axis descends, so a point at or above the datum takes the top node's value.
        if (z >= axis[0]) {
            travelTime = slowness[0];
            return;
        }
        for (int j = 0; j < n - 1; j++)
            if (z <= axis[j] && z >= axis[j + 1]) {
                // t runs from 0 at node j to 1 at node j + 1: with axis {120, 115, 110} and z =
                // 118, t = 0.4, giving 0.6 × slowness[0] + 0.4 × slowness[1], or slowness[0]
                // without interpolation.
                double t = (axis[j] - z) / (axis[j] - axis[j + 1]);
                travelTime = interpolate ? (1 - t) * slowness[j] + t * slowness[j + 1]
                        : slowness[t < 0.5 ? j : j + 1];
                return;
            }
        // Below the last node the last value holds.
        travelTime = slowness[n - 1];
    }
}
