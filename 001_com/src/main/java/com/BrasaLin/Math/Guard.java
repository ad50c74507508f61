/*
 * A bin layer with two ways of being filled and one lazily solved surface. addPoint and addSample
 * both accumulate into the shared sums and weights, with different meanings: values and weights
 * for a mean surface, offsets for a velocity fit that only interpolate(radius, fillAll) turns into
 * velocities. Point data set pending, and every reader (interpolate, paint, getMean,
 * expandValueRange) solves before it reads; smooth, filter and clampValues then edit values in
 * place. prepare() sizes the arrays to the grid's range and keeps them while that size holds, and
 * setMode(0) starts over.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A layer of values on a bin grid: one float a bin (inline × crossline) over the grid's range of inline and
 * crossline numbers. The layer either takes values bin by bin ({@link #getValues()} after
 * {@link #setWorldLocation(double, double)}, e.g. a fold count) or grids scattered points: {@link #addPoint}
 * accumulates weighted values in the bins, and {@link #interpolate(double, double)} solves the surface (bins with
 * points take their weighted mean, empty bins are filled from their neighbours outwards, then the surface is
 * smoothed {@link #setSmoothing(int)} times) and reads it bilinearly at a world position.
 * <p>
 * Index space: array index {@code [inlineNumber - inlineMin()][crosslineNumber - crosslineMin()]}, the same as the
 * grid's {@code inlineBinIndex}/{@code crosslineBinIndex}; with increments above one, only every increment-th index
 * holds a bin.
 * <p>
 * The static {@link #abortFlag()}/{@link #activeFlag()} are the control-flow guards of the numeric helpers of this
 * package: the normal path needs abort = 0 and active ≠ 0; {@link #storeFlag(int)} changes neither.
 */
public class Guard extends Grid3D_Conversion implements com.BrasaLin.Windows.Java2D.Paintable {

    /** the value of each bin (the solved surface once points were gridded) */
    protected float[][] values = new float[0][0];
    /** weighted sums and weights of the points added since the last {@link #clear()} */
    protected double[][] sums = new double[0][0];
    /**
     * A bin counts as known when its weight is above zero; addSample reuses these weights for its
     * picks.
     */
    protected double[][] weights = new double[0][0];
    /** number of smoothing passes applied after gap filling */
    protected int smoothing = 0;
    /** true when points were added and the surface must be solved before it is read */
    protected boolean pending = false;

    private static int lastStoredFlag;

    /** guard of the numeric loops: the normal path needs 0 (no abort) */
    public static int abortFlag() {
        return 0;
    }

    /** guard of the numeric loops: the normal path needs a non-zero value */
    public static int activeFlag() {
        return 1;
    }

    /** keeps a flag value from a guard branch; what the getters give does not change */
    public static void storeFlag(int value) {
        lastStoredFlag = value;
    }

    /** a layer on the geometry and the inline/crossline range of the given grid */
    public Guard(Grid3D_Conversion grid) {
        super(grid.originX, grid.originY, grid.inlineAtOrigin, grid.crosslineAtOrigin, grid.inlineIncrement,
                grid.crosslineIncrement, grid.inlineBinSize, grid.crosslineBinSize, grid.inlineAngle);
        // The range is copied as numbers, so later changes to the source grid do not reach this
        // layer.
        this.minInline = grid.inlineMin();
        this.maxInline = grid.inlineMax();
        this.minCrossline = grid.crosslineMin();
        this.maxCrossline = grid.crosslineMax();
        this.numInline = grid.numInline();
        this.numCrossline = grid.numCrossline();
        prepare();
    }

    protected int rowCount() {
        // An inverted range gives no rows. Inlines 100 to 140 give 41 rows; with an increment of 2
        // only indices 0, 2, ..., 40 hold bins.
        return maxInline >= minInline ? maxInline - minInline + 1 : 0;
    }

    protected int columnCount() {
        return maxCrossline >= minCrossline ? maxCrossline - minCrossline + 1 : 0;
    }

    /** sizes the layer to the grid's current inline/crossline range (kept as it is when the size is unchanged) */
    public void prepare() {
        int rows = rowCount();
        int columns = columnCount();
        // An unchanged size keeps values and points; any other size drops both. The velocity sums
        // and the mask are not resized here: addSample and hasMask check their sizes themselves.
        if (values.length == rows && (rows == 0 || values[0].length == columns))
            return;
        values = new float[rows][columns];
        sums = new double[rows][columns];
        weights = new double[rows][columns];
        pending = false;
    }

    /** sets every bin to zero and forgets the points added */
    public void clear() {
        // Clears only values and the point sums; the velocity sums stay, but addSample wipes a bin
        // whose weight is zero before using it.
        for (int i = 0; i < values.length; i++) {
            java.util.Arrays.fill(values[i], 0.0f);
            java.util.Arrays.fill(sums[i], 0.0);
            java.util.Arrays.fill(weights[i], 0.0);
        }
        pending = false;
    }

    /** the bin values, indexed [inline index][crossline index] */
    public float[][] getValues() {
        return values;
    }

    /** number of smoothing passes (3×3 mean) applied to the gridded surface */
    public void setSmoothing(int passes) {
        smoothing = Math.max(0, passes);
        // Marked for a new solve only when there are points, so values set bin by bin through
        // getValues are not rebuilt from empty sums.
        if (hasPoints())
            pending = true;
    }

    /** adds a weighted value at a world position; points outside the grid's range are left out */
    public void addPoint(double x, double y, float value, float weight) {
        try {
            setWorldLocation(x, y);
            int i = inlineBinIndex;
            int j = crosslineBinIndex;
            // setWorldLocation leaves the bin of (x, y) in inlineBinIndex and crosslineBinIndex; a
            // negative, zero or NaN weight is dropped as well.
            if (i < 0 || j < 0 || i >= sums.length || j >= sums[i].length || !(weight > 0))
                return;
            sums[i][j] += (double) weight * value;
            weights[i][j] += weight;
            pending = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean hasPoints() {
        for (double[] row : weights)
            for (double w : row)
                if (w > 0)
                    return true;
        return false;
    }

    /** the surface at a world position: bilinear between the four bins around it, clamped at the grid's edge */
    public float interpolate(double x, double y) {
        try {
            // The surface is solved on the first read after points arrive, not when they are
            // added.
            if (pending)
                solve();
            int rows = values.length;
            int columns = rows == 0 ? 0 : values[0].length;
            if (rows == 0 || columns == 0)
                return 0.0f;
            setWorldLocation(x, y);
            int si = Math.max(1, inlineIncrement);
            int sj = Math.max(1, crosslineIncrement);
            // Fractional bin steps from the first bin. Origin inline 100, increment 2, bin size 25
            // and a distance of 60 give inline 104.8; with minInline 100 that is u = 2.4, between
            // array rows 4 and 6 with weight 0.4 on row 6.
            double u = (inlineAtOrigin + inlineIncrement * inlineDistance / inlineBinSize - minInline) / si;
            double v = (crosslineAtOrigin + crosslineIncrement * crosslineDistance / crosslineBinSize - minCrossline)
                    / sj;
            // Index of the last bin in steps; clamping u and v to it makes points beyond the grid
            // take the edge values.
            int nu = (rows - 1) / si;
            int nv = (columns - 1) / sj;
            u = Math.max(0.0, Math.min(nu, u));
            v = Math.max(0.0, Math.min(nv, v));
            int u0 = (int) Math.floor(u);
            int v0 = (int) Math.floor(v);
            // At the last bin u1 equals u0 and tu is zero, so no row past the end is read.
            int u1 = Math.min(nu, u0 + 1);
            int v1 = Math.min(nv, v0 + 1);
            double tu = u - u0;
            double tv = v - v0;
            double a = values[u0 * si][v0 * sj] * (1 - tv) + values[u0 * si][v1 * sj] * tv;
            double b = values[u1 * si][v0 * sj] * (1 - tv) + values[u1 * si][v1 * sj] * tv;
            return (float) (a * (1 - tu) + b * tu);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0f;
        }
    }

    /**
     * Solves the surface from the points: weighted mean in bins with points, empty bins filled ring by ring with
     * the mean of their already known neighbours, then the smoothing passes.
     */
    protected void solve() {
        pending = false;
        int si = Math.max(1, inlineIncrement);
        int sj = Math.max(1, crosslineIncrement);
        int rows = values.length;
        int columns = rows == 0 ? 0 : values[0].length;
        boolean[][] known = new boolean[rows][columns];
        int unknown = 0;
        // Only bins on the increment stride are solved; the indices between them stay zero
        // throughout.
        for (int i = 0; i < rows; i += si)
            for (int j = 0; j < columns; j += sj) {
                known[i][j] = weights[i][j] > 0;
                values[i][j] = known[i][j] ? (float) (sums[i][j] / weights[i][j]) : 0.0f;
                if (!known[i][j])
                    unknown++;
            }
        // With no limit, filling runs until every bin reachable from a known bin has a value; with
        // no points at all every bin stays 0.
        fillRings(known, unknown, Integer.MAX_VALUE);
        for (int pass = 0; pass < smoothing; pass++) {
            // Each pass writes a new array and reads only the previous pass. The new array
            // replaces values, so an array taken earlier from getValues or velocities no longer
            // follows the layer.
            float[][] smoothed = new float[rows][columns];
            for (int i = 0; i < rows; i += si)
                for (int j = 0; j < columns; j += sj) {
                    double sum = 0;
                    int count = 0;
                    for (int di = -si; di <= si; di += si)
                        for (int dj = -sj; dj <= sj; dj += sj) {
                            int a = i + di, b = j + dj;
                            if (a >= 0 && b >= 0 && a < rows && b < columns) {
                                sum += values[a][b];
                                count++;
                            }
                        }
                    // Edge bins average fewer neighbours: a corner takes 4, an inner bin 9.
                    smoothed[i][j] = (float) (sum / count);
                }
            values = smoothed;
        }
    }

    /**
     * Sets the world x and y ranges covered by the layer: the extent of its four corner bins (centres), widened by
     * the given number of bins on every side.
     */
    public void setRanges(com.SoldeBex.Shared.Range_Double xRange, com.SoldeBex.Shared.Range_Double yRange,
            int marginBins) {
        try {
            xRange.clearRange();
            yRange.clearRange();
            // The margin is counted in bins, so in inline numbers it is multiplied by the
            // increment: inlines 100 to 140, increment 2, margin 1 give 98 to 142.
            double i0 = inlineMin() - (double) marginBins * Math.max(1, inlineIncrement);
            double i1 = inlineMax() + (double) marginBins * Math.max(1, inlineIncrement);
            double c0 = crosslineMin() - (double) marginBins * Math.max(1, crosslineIncrement);
            double c1 = crosslineMax() + (double) marginBins * Math.max(1, crosslineIncrement);
            // All four corners are mapped, because a rotated grid can put any of them at the x or
            // y extreme.
            double[][] corners = { { i0, c0 }, { i1, c0 }, { i0, c1 }, { i1, c1 } };
            for (double[] corner : corners) {
                xRange.expandRange(getWorldX(corner[0], corner[1]));
                yRange.expandRange(getWorldY(corner[0], corner[1]));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** whether {@link #apply(int)} keeps the points it solved from (see {@link #configure}) */
    protected boolean keepPoints = true;
    /** drawn with a frame around each bin (a layer picked out among others) */
    public boolean highlighted = false;
    /** drawn at all (a hidden layer still counts for the extent of the plot) */
    public boolean visible = true;
    /** bins drawn as filled squares; otherwise only their outlines */
    public boolean filled = true;

    /**
     * How the next points are taken: mode 0 starts a new surface (the points and values held are forgotten, the
     * layer sized to the grid's range); any other mode keeps them, so that further points add to the surface.
     */
    public void setMode(int mode) {
        if (mode != 0)
            return;
        // prepare keeps the arrays when their size holds, so clear is still needed to zero them.
        prepare();
        clear();
    }

    /** the smoothing passes of the surface, and whether {@link #apply(int)} keeps the points after solving */
    public void configure(int smoothingPasses, boolean keepPoints) {
        // setSmoothing may mark the points for a new solve at the next read.
        setSmoothing(smoothingPasses);
        this.keepPoints = keepPoints;
    }

    /**
     * Solves the surface from the points added so far, with the given number of smoothing passes; without
     * keepPoints ({@link #configure}) the points are then forgotten, the solved values stay.
     */
    public void apply(int smoothingPasses) {
        smoothing = Math.max(0, smoothingPasses);
        // Solves at once whether or not points are pending.
        solve();
        // With the sums cleared, hasPoints is false, so a later setSmoothing no longer marks the
        // solved values for a rebuild from empty sums.
        if (!keepPoints)
            for (int i = 0; i < sums.length; i++) {
                java.util.Arrays.fill(sums[i], 0.0);
                java.util.Arrays.fill(weights[i], 0.0);
            }
    }

    // Drawn as a layer of a plot: each bin a square (rotated with the grid) in the colour of its value.

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(com.BrasaLin.Windows.Java2D.DrawContext context) {
        // Lets pending points be solved before painting starts.
        if (pending)
            solve();
    }

    @Override
    public void paint(com.BrasaLin.Windows.Java2D.DrawContext context, int layer) {
        try {
            // Only the first pass draws anything.
            if (context.pass != 0 || !visible)
                return;
            if (pending)
                solve();
            java.awt.Graphics2D g = context.graphics;
            com.BrasaLin.Windows.Java2D.ViewTransform t = context.transform;
            int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
            for (int i = 0; i < values.length; i += si)
                for (int j = 0; j < values[i].length; j += sj) {
                    // A renderer may leave some values out; with no renderer every bin is drawn
                    // light grey.
                    if (context.renderer != null && !context.renderer.accepts(values[i][j]))
                        continue;
                    java.awt.Polygon cell = new java.awt.Polygon();
                    double[][] corners = { { -0.5, -0.5 }, { 0.5, -0.5 }, { 0.5, 0.5 }, { -0.5, 0.5 } };
                    for (double[] c : corners) {
                        // The inline number is minInline plus the array index; each corner lies
                        // half a bin step off the centre, so a rotated grid gives rotated squares.
                        double il = minInline + i + c[0] * si, xl = minCrossline + j + c[1] * sj;
                        cell.addPoint(t.toPixelX(getWorldX(il, xl)), t.toPixelY(getWorldY(il, xl)));
                    }
                    g.setColor(context.renderer != null ? context.renderer.getColor(values[i][j]) : java.awt.Color.lightGray);
                    if (filled)
                        g.fillPolygon(cell);
                    else
                        g.drawPolygon(cell);
                    // The black outline is drawn over the fill, so a highlighted layer shows its
                    // bin borders.
                    if (highlighted) {
                        g.setColor(java.awt.Color.black);
                        g.drawPolygon(cell);
                    }
                }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(com.SoldeBex.Shared.Range_Double xRange, com.SoldeBex.Shared.Range_Double yRange, int layer) {
        for (int i = 0; i < values.length; i += Math.max(1, inlineIncrement))
            for (int j = 0; j < values[i].length; j += Math.max(1, crosslineIncrement)) {
                // Only bin centres widen the bounds, so half of each outer bin lies beyond the
                // bounds reported.
                xRange.expandRange(getWorldX(minInline + i, minCrossline + j));
                yRange.expandRange(getWorldY(minInline + i, minCrossline + j));
            }
    }

    @Override
    public void expandValueRange(com.SoldeBex.Shared.Range_Double range, int layer) {
        // Solves first, so the range matches the values paint will draw.
        if (pending)
            solve();
        for (int i = 0; i < values.length; i += Math.max(1, inlineIncrement))
            for (int j = 0; j < values[i].length; j += Math.max(1, crosslineIncrement))
                range.expandRange(values[i][j]);
    }

    /** a layer on the grid stored in a file by {@link Grid3D_Conversion#save(String)} (RefractionFileStore) */
    public Guard(String fileName) throws Exception {
        // Reads the grid from the file, then takes its geometry and range as the copy constructor
        // does.
        this(gridFromFile(fileName));
    }

    protected static Grid3D_Conversion gridFromFile(String fileName) throws Exception {
        Grid3D_Conversion grid = new Grid3D_Conversion();
        grid.read(fileName);
        return grid;
    }


    /** world x of the bin at array index [inline index][crossline index] of {@link #getValues()} */
    public double getX(int inlineIndex, int crosslineIndex) {
        // Array index plus the range start gives the inline and crossline numbers the grid maps.
        return getWorldX(minInline + inlineIndex, minCrossline + crosslineIndex);
    }

    /** world y of the bin at array index [inline index][crossline index] of {@link #getValues()} */
    public double getY(int inlineIndex, int crosslineIndex) {
        return getWorldY(minInline + inlineIndex, minCrossline + crosslineIndex);
    }

    /** standard deviation of the bin values, set by {@link #getMean()} */
    public float stdDev;

    /** the mean of the bin values (after solving the points added); also sets {@link #stdDev} */
    public float getMean() {
        if (pending)
            solve();
        // Every stride bin counts, filled or not.
        double sum = 0, squares = 0;
        long n = 0;
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        for (int i = 0; i < values.length; i += si)
            for (int j = 0; j < values[i].length; j += sj) {
                float v = values[i][j];
                sum += v;
                squares += (double) v * v;
                n++;
            }
        if (n == 0) {
            stdDev = 0f;
            return 0f;
        }
        double mean = sum / n;
        // Population form, dividing by n; the floor at zero absorbs rounding. Values 1, 2, 3 give
        // mean 2 and 14/3 - 4 under the root, about 0.816.
        stdDev = (float) Math.sqrt(Math.max(0.0, squares / n - mean * mean));
        return (float) mean;
    }

    // Velocity gridding and line smoothing (delay-time grids: DelayTimeGridBuilder, RefractionDelayTimeAction)

    /**
     * The velocity surface solved by {@link #interpolate(double, boolean)}, in distance units per ms (km/s with
     * metres): the same array as the layer's values, so a caller that converts the values in place (e.g. to
     * slowness, 1000/v = ms per 1000 distance units) converts this surface too.
     */
    public float[][] velocities = new float[0][0];
    /** weighted sums of the pick times (ms) of the samples of each bin; the offsets go to {@link #sums} */
    protected double[][] sampleTimes = new double[0][0];
    /** weighted sums of offset² and of offset × time of the samples of each bin (the least-squares slope) */
    protected double[][] offsetSquares = new double[0][0], offsetTimes = new double[0][0];
    /** bins that hold data: the bins the smoothing averages over (none set: every bin counts) */
    protected boolean[][] mask = new boolean[0][0];
    /** 2: {@link #smooth(int)} averages over both bin directions; 1: along the inline direction only */
    protected int smoothingDimensions = 2;
    /** width (m) across the line over which a one-dimensional {@link #smooth(int)} still averages */
    protected float smoothingWidth = 0f;

    /** adds a pick (offset m, time ms) of the trace whose midpoint lies at the world position (x, y) */
    public void addSample(int x, int y, float offset, float time, float weight) {
        try {
            // The velocity sums are sized lazily to match sums, and rebuilt empty whenever the
            // layer's size changed.
            if (sampleTimes.length != sums.length || (sums.length > 0 && sampleTimes[0].length != sums[0].length)) {
                sampleTimes = new double[sums.length][sums.length == 0 ? 0 : sums[0].length];
                offsetSquares = new double[sums.length][sums.length == 0 ? 0 : sums[0].length];
                offsetTimes = new double[sums.length][sums.length == 0 ? 0 : sums[0].length];
            }
            setWorldLocation(x, y);
            int i = inlineBinIndex;
            int j = crosslineBinIndex;
            // Picks outside the grid, with no positive weight, or with a zero, negative or NaN
            // time are dropped.
            if (i < 0 || j < 0 || i >= sums.length || j >= sums[i].length || !(weight > 0) || !(time > 0))
                return;
            // A bin without weight is wiped first, since clear() and apply() reset only sums and
            // weights and leave old velocity sums behind.
            if (!(weights[i][j] > 0)) {
                sums[i][j] = 0;
                sampleTimes[i][j] = 0;
                offsetSquares[i][j] = 0;
                offsetTimes[i][j] = 0;
            }
            // Offsets are taken without sign, so negative and positive offsets fit one line.
            double distance = Math.abs(offset);
            // sums now holds offsets, not values; addSample does not set pending, and a solve of
            // these sums would give mean offsets, so a layer of samples is read through
            // interpolate(radius, fillAll).
            sums[i][j] += weight * distance;
            sampleTimes[i][j] += (double) weight * time;
            offsetSquares[i][j] += weight * distance * distance;
            offsetTimes[i][j] += weight * distance * time;
            weights[i][j] += weight;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Solves the velocity surface from the samples: each bin with samples takes the inverse slope of its picks'
     * times against offset (least squares t = a + |offset|/v, per ms), a bin with a single offset Σoffset/Σtime; empty
     * bins are filled ring by ring from their known neighbours up to {@code radius} rings, and with
     * {@code fillAll} on until every bin has a value. The surface becomes the layer's values and
     * {@link #velocities}; the filled bins form the mask.
     */
    public void interpolate(double radius, boolean fillAll) {
        int rows = values.length;
        int columns = rows == 0 ? 0 : values[0].length;
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        boolean[][] known = new boolean[rows][columns];
        // When addSample has not run since the arrays were sized, the velocity sums do not fit and
        // every bin is unknown.
        boolean haveTimes = sampleTimes.length == rows && (rows == 0 || sampleTimes[0].length == columns);
        int unknown = 0;
        for (int i = 0; i < rows; i += si)
            for (int j = 0; j < columns; j += sj) {
                known[i][j] = haveTimes && weights[i][j] > 0 && sampleTimes[i][j] > 0;
                // Starts from the ratio of summed offsets to summed times, which stays when the
                // fit below is unusable.
                values[i][j] = known[i][j] ? (float) (sums[i][j] / sampleTimes[i][j]) : 0f;
                if (!known[i][j])
                    unknown++;
                else {
                    double n = weights[i][j], spread = n * offsetSquares[i][j] - sums[i][j] * sums[i][j];
                    // Weighted least squares with n as the summed weight. Picks at 1000 m, 400 ms
                    // and 2000 m, 600 ms (weight 1) give spread 1e6 and slope 0.2 ms/m, so 5 m/ms;
                    // the starting ratio was 3000 / 1000 = 3.
                    double slope = (n * offsetTimes[i][j] - sums[i][j] * sampleTimes[i][j]) / spread;
                    // A single offset gives spread 0 and times falling with offset a negative
                    // slope; both keep the ratio.
                    if (spread > 1e-9 * n * offsetSquares[i][j] && slope > 0)
                        values[i][j] = (float) (1.0 / slope);
                }
            }
        // radius counts rings and may be fractional: 2.5 allows 3 rings.
        fillRings(known, unknown, fillAll ? Integer.MAX_VALUE : radius);
        mask = known;
        velocities = values;
        // Cleared so that no lazy solve rebuilds values from the offset sums.
        pending = false;
    }

    /** every bin counts again for the smoothing (the data bins are set anew by the next points or samples) */
    public void clearMask() {
        // An all-false mask makes hasMask false, so smoothing averages every bin.
        mask = new boolean[values.length][values.length == 0 ? 0 : values[0].length];
    }

    /** 2: smooth over both bin directions; 1: along the inline direction (across it only within the width) */
    public void setSmoothingDimensions(int dimensions) {
        // Anything up to 1 means one dimension; everything else means two.
        smoothingDimensions = dimensions <= 1 ? 1 : 2;
    }

    /** width (m) across the line of a one-dimensional smoothing */
    public void setWidth(float width) {
        smoothingWidth = Math.max(0f, width);
    }

    /** solves points added since the last solve and takes their bins as the data bins */
    protected void solvePendingPoints() {
        if (!pending)
            return;
        solve();
        boolean[][] known = new boolean[weights.length][weights.length == 0 ? 0 : weights[0].length];
        for (int i = 0; i < weights.length; i++)
            for (int j = 0; j < weights[i].length; j++)
                known[i][j] = weights[i][j] > 0;
        // Unlike interpolate(radius, fillAll), the mask here holds only bins with points, not the
        // filled ones.
        mask = known;
    }

    /**
     * Running mean over a window of {@code window} bins (half of it each side) along the inline direction, and
     * across it over the same window (two dimensions) or within the width (one dimension); the mean takes only the
     * data bins when a mask is set. The values are changed in place.
     */
    public void smooth(int window) {
        solvePendingPoints();
        // Window 5 gives half 2, so 5 x 5 bins in two dimensions.
        int half = Math.max(0, window / 2);
        int rows = values.length;
        int columns = rows == 0 ? 0 : values[0].length;
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        // Across the line in one dimension: width 100 over 25 m bins gives 2 bins each side; width
        // 0 smooths along the inline only.
        int halfAcross = smoothingDimensions == 2 ? half
                : (int) Math.round(smoothingWidth / (2.0 * Math.max(1e-9, crosslineBinSize)));
        boolean useMask = hasMask();
        float[][] smoothed = new float[rows][columns];
        for (int i = 0; i < rows; i += si)
            for (int j = 0; j < columns; j += sj) {
                double sum = 0;
                int count = 0;
                for (int di = -half; di <= half; di++)
                    for (int dj = -halfAcross; dj <= halfAcross; dj++) {
                        int a = i + di * si, b = j + dj * sj;
                        if (a < 0 || b < 0 || a >= rows || b >= columns || (useMask && !mask[a][b]))
                            continue;
                        sum += values[a][b];
                        count++;
                    }
                // A bin whose window holds no data bin keeps its value; bins without data are
                // still smoothed from the data around them.
                smoothed[i][j] = count > 0 ? (float) (sum / count) : values[i][j];
            }
        // Copied back row by row rather than swapping arrays, so velocities and arrays taken from
        // getValues keep seeing the values.
        for (int i = 0; i < rows; i++)
            System.arraycopy(smoothed[i], 0, values[i], 0, columns);
    }

    protected boolean hasMask() {
        if (mask.length != values.length)
            return false;
        for (boolean[] row : mask)
            for (boolean m : row)
                if (m)
                    return true;
        return false;
    }

    /** median over a square of (2·round(length)+1) bins around each bin: takes out single bins far off the rest */
    public void filter(double length) {
        // At least one bin each side: length 1 gives a 3 x 3 window.
        int half = (int) Math.max(1, Math.round(length));
        int rows = values.length;
        int columns = rows == 0 ? 0 : values[0].length;
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        float[][] filtered = new float[rows][columns];
        float[] window = new float[(2 * half + 1) * (2 * half + 1)];
        for (int i = 0; i < rows; i += si)
            for (int j = 0; j < columns; j += sj) {
                int n = 0;
                for (int di = -half; di <= half; di++)
                    for (int dj = -half; dj <= half; dj++) {
                        int a = i + di * si, b = j + dj * sj;
                        if (a >= 0 && b >= 0 && a < rows && b < columns)
                            window[n++] = values[a][b];
                    }
                java.util.Arrays.sort(window, 0, n);
                // Edge windows hold fewer bins; an even count averages the two middle values, e.g.
                // a corner's 4 bins take the mean of the 2nd and 3rd smallest.
                filtered[i][j] = (n % 2 == 1) ? window[n / 2] : 0.5f * (window[n / 2 - 1] + window[n / 2]);
            }
        for (int i = 0; i < rows; i++)
            System.arraycopy(filtered[i], 0, values[i], 0, columns);
    }

    /**
     * Limits the values to [low, high]; with a polygon and usage Inside/Outside only the bins inside/outside it
     * are limited (NotUsed or no polygon: every bin).
     */
    public void clampValues(float low, float high, com.SoldeBex.Shared.PolygonUsage usage,
            com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable polygon) {
        // Pending points are solved first, otherwise a later lazy solve would rebuild the values
        // and undo the limits.
        solvePendingPoints();
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        boolean byPolygon = polygon != null && usage != null && usage != com.SoldeBex.Shared.PolygonUsage.NotUsed;
        for (int i = 0; i < values.length; i += si)
            for (int j = 0; j < values[i].length; j += sj) {
                if (byPolygon) {
                    boolean inside = polygon.containsPoint(getX(i, j), getY(i, j));
                    // Inside keeps only bins whose centre is in the polygon; any other usage but
                    // NotUsed keeps only those outside.
                    if (inside != (usage == com.SoldeBex.Shared.PolygonUsage.Inside))
                        continue;
                }
                values[i][j] = Math.max(low, Math.min(high, values[i][j]));
            }
    }

    /**
     * Fills the unknown bins ring by ring with the mean of their known neighbours, at most {@code maxRings} rings
     * (or until no bin gains a value); the filled bins become known.
     */
    private void fillRings(boolean[][] known, int unknown, double maxRings) {
        int rows = values.length;
        int columns = rows == 0 ? 0 : values[0].length;
        int si = Math.max(1, inlineIncrement), sj = Math.max(1, crosslineIncrement);
        // Each ring reads only bins known before it, through next, so filling spreads one ring per
        // pass whatever the scan order. A single known bin of 5 gives its eight neighbours 5 in
        // the first ring.
        for (int rings = 0; unknown > 0 && rings < maxRings; rings++) {
            boolean[][] next = new boolean[rows][columns];
            int filled = 0;
            for (int i = 0; i < rows; i += si)
                for (int j = 0; j < columns; j += sj) {
                    if (known[i][j])
                        continue;
                    double sum = 0;
                    int count = 0;
                    for (int di = -si; di <= si; di += si)
                        for (int dj = -sj; dj <= sj; dj += sj) {
                            int a = i + di, b = j + dj;
                            if (a >= 0 && b >= 0 && a < rows && b < columns && known[a][b]) {
                                sum += values[a][b];
                                count++;
                            }
                        }
                    if (count > 0) {
                        values[i][j] = (float) (sum / count);
                        next[i][j] = true;
                        filled++;
                    }
                }
            // Stops when the unknown bins left touch no known bin, as with no data at all; they
            // stay 0.
            if (filled == 0)
                break;
            for (int i = 0; i < rows; i += si)
                for (int j = 0; j < columns; j += sj)
                    known[i][j] |= next[i][j];
            unknown -= filled;
        }
    }
}
