/*
 * Holds one side's per-station, per-refractor delays, velocities, corrections and regression sums,
 * built from a station table by fromTable and written back by store. Each iteration the sums are
 * accumulated, solve turns them into delay and slowness changes, and endIteration clears them. The
 * grid methods swap velocities with a Guard for smoothing. Rows are indexed by station number and
 * columns by refractor; column 0 is never used by the per-layer loops. Uphole corrections are
 * recomputed whenever the delays or the uphole method change.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.DelayTime.AnalysisIndexer;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * The delay times and refractor velocities of one side of the spread (the shots or the receivers), station by
 * station and refractor by refractor: arrays indexed {@code [station][layer]} (layer 1 .. layerCount).
 * <p>
 * A pick of refractor L from shot s to receiver r is modelled as {@code t = delay_s + delay_r + 1000·|offset|/v}
 * (ms, m, m/s; v the mean of the two stations' velocities). {@link RefractionDelayTimeAction} adds, for every pick,
 * the weighted misfit {@code shift = 0.001·(1000·offset/v − (t − delay_s − delay_r))} (s) and the offset to the
 * regression sums of both stations; {@link #solve()} fits {@code shift = a + b·offset} per station and layer and
 * turns the intercept into a delay change (each end of the ray takes half of it) and the slope into a slowness
 * change.
 */
public class StationDelayModel {
    /** column of the uphole time (ms) of a shot in the shot table */
    public static final String UPHOLE_COLUMN = "uphole";
    /** velocity (m/s) a station starts with when its table has none for the refractor */
    public static final float DEFAULT_VELOCITY = 2000f;
    /** slowness (s/m) bounds of a solved refractor: 100 .. 20000 m/s */
    protected static final double MIN_SLOWNESS = 1.0 / 20000.0, MAX_SLOWNESS = 1.0 / 100.0;

    /** true for the receiver side */
    public final boolean receiverSide;
    /**
     * At least 1; arrays have layerCount + 1 columns so a refractor number indexes them directly.
     */
    public final int layerCount;
    /**
     * At least 1 and sized by the highest station number plus one, not by row count. Gaps are
     * marked by present.
     */
    public final int stationCount;

    /**
     * Every cell, column 0 included, starts at DEFAULT_VELOCITY.
     */
    public float[][] velocities;
    public float[][] delays;
    /** statics (ms) already applied to the picks of the trace table, undone when the model is not applied */
    public float[][] traceTableCorrections;
    /** correction (ms) of the pick towards the delay the uphole method asks for (shots only) */
    public float[][] theoreticalCorrections;
    // regression sums of the iteration
    public float[][] weightedShiftSums;
    public float[][] weightedOffsetShiftSums;
    public float[][] weightedOffsetSquareSums;
    public float[][] weightedOffsetSums;
    public float[][] weightSums;
    public float[][] errorSums;
    /**
     * Picks per station and refractor. solve needs at least 1 to change a station and 3 to fit a
     * slope.
     */
    public int[][] counts;

    /** the station's position and whether the station is in the table */
    public double[] x, y;
    public boolean[] present;
    /** uphole times (ms; 0 = none) of the shots */
    public float[] upholeTimes;
    /** statics (ms) of the stations in the table */
    public float[] statics;

    /**
     * None until setUpholeMethod gives another.
     */
    protected DelayTimeModes.UpholeMethod upholeMethod = DelayTimeModes.UpholeMethod.None;
    /** lowest refractor velocity a solved station may take (the crossover velocity of the analysis); 0: none */
    protected double minimumVelocity = 0;

    public boolean computed;
    /**
     * Set by solve, the grid copies and update; nothing here clears it.
     */
    public boolean changed;
    public boolean needsRedraw;

    /**
     * Sizes are clamped to 1, so a station count of 0 still gives one row.
     */
    public StationDelayModel(boolean receiverSide, int stationCount, int layerCount) {
        this.receiverSide = receiverSide;
        this.stationCount = Math.max(1, stationCount);
        this.layerCount = Math.max(1, layerCount);
        int n = this.stationCount, m = this.layerCount + 1;
        velocities = new float[n][m];
        delays = new float[n][m];
        traceTableCorrections = new float[n][m];
        theoreticalCorrections = new float[n][m];
        weightedShiftSums = new float[n][m];
        weightedOffsetShiftSums = new float[n][m];
        weightedOffsetSquareSums = new float[n][m];
        weightedOffsetSums = new float[n][m];
        weightSums = new float[n][m];
        errorSums = new float[n][m];
        counts = new int[n][m];
        x = new double[n];
        y = new double[n];
        present = new boolean[n];
        upholeTimes = new float[n];
        statics = new float[n];
        for (float[] row : velocities)
            java.util.Arrays.fill(row, DEFAULT_VELOCITY);
    }

    /**
     * A model of the stations of a shot or receiver table (columns station, x, y; per refractor the delay and
     * velocity columns when the table has them; the statics column; the uphole time of shots).
     */
    public static StationDelayModel fromTable(Table_Abstract table, boolean receiverSide, int layerCount,
            String staticsColumn) throws Exception {
        int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        int xColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
        int yColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
        // Negative station numbers are ignored here too. Stations 101..148 give 149 rows, with
        // 0..100 left absent.
        int maxStation = 0;
        for (int row = 0; row < table.row_count(); row++)
            maxStation = Math.max(maxStation, table.getInt(row, stationColumn));
        StationDelayModel model = new StationDelayModel(receiverSide, maxStation + 1, layerCount);
        // Absent optional columns give -1, and their fields keep 0; negative uphole times are
        // clamped to 0, which means none.
        int upholeColumn = table.column_exists(UPHOLE_COLUMN) ? table.column_indexOfColumn(UPHOLE_COLUMN) : -1;
        int staticColumn = staticsColumn != null && table.column_exists(staticsColumn)
                ? table.column_indexOfColumn(staticsColumn) : -1;
        for (int row = 0; row < table.row_count(); row++) {
            int station = table.getInt(row, stationColumn);
            // Rows with a negative station are skipped; for duplicate station rows the later row
            // overwrites.
            if (station < 0)
                continue;
            model.present[station] = true;
            // With a negative column index, x falls back to the station number and y to 0.
            model.x[station] = xColumn >= 0 ? table.getDouble(row, xColumn) : station;
            model.y[station] = yColumn >= 0 ? table.getDouble(row, yColumn) : 0;
            if (upholeColumn >= 0)
                model.upholeTimes[station] = (float) Math.max(0, table.getDouble(row, upholeColumn));
            if (staticColumn >= 0)
                model.statics[station] = (float) table.getDouble(row, staticColumn);
        }
        for (int layer = 1; layer <= model.layerCount; layer++) {
            String dt = Pecos.getColNameDT(layer), vel = Pecos.getColNameVel(layer);
            int dtColumn = table.column_exists(dt) ? table.column_indexOfColumn(dt) : -1;
            int velColumn = table.column_exists(vel) ? table.column_indexOfColumn(vel) : -1;
            for (int row = 0; row < table.row_count(); row++) {
                int station = table.getInt(row, stationColumn);
                if (station < 0)
                    continue;
                double d = dtColumn >= 0 ? table.getDouble(row, dtColumn) : 0;
                double v = velColumn >= 0 ? table.getDouble(row, velColumn) : 0;
                // Delays outside (-1000, 10000) ms keep 0, and non-positive velocities keep
                // DEFAULT_VELOCITY.
                if (d > -1000 && d < 10000)
                    model.delays[station][layer] = (float) d;
                if (v > 0)
                    model.velocities[station][layer] = (float) v;
            }
        }
        return model;
    }

    /**
     * Whether the station statics are applied to the picks of the trace table: then the model undoes them
     * (corrections = −static of the station), else the picks are taken as they are.
     */
    public void setApplied(boolean value) {
        // True gives every refractor of a station minus its static; false zeroes them.
        for (int s = 0; s < stationCount; s++)
            for (int layer = 1; layer <= layerCount; layer++)
                traceTableCorrections[s][layer] = value ? -statics[s] : 0f;
    }

    /** how the shot delays use the uphole times (shots only; the receivers have none) */
    public void setUpholeMethod(DelayTimeModes.UpholeMethod method) {
        // Null means None, and the corrections are recomputed at once.
        upholeMethod = method == null ? DelayTimeModes.UpholeMethod.None : method;
        updateUpholeCorrections();
    }

    /**
     * The analysis rule that put the picks on the refractor: with a crossover velocity the refractor is at least
     * that fast, so the solved velocities are kept at or above it.
     */
    public void setDelayOption(AnalysisIndexer.AnalysisMethod method) {
        // The crossover velocity is read from the session at call time, so later session changes
        // need another call.
        minimumVelocity = method == AnalysisIndexer.AnalysisMethod.CrossoverVelocity
                ? RefractionSession.getInstance().getDelayValue() : 0;
    }

    protected boolean inRange(int station, int layer) {
        // Refractor 0 is never in range.
        return station >= 0 && station < stationCount && layer >= 1 && layer <= layerCount;
    }

    /** the refractor velocity (m/s) under the station */
    public float velocityAt(int layer, int station) {
        if (!inRange(station, layer))
            return DEFAULT_VELOCITY;
        float v = velocities[station][layer];
        // Out-of-range or non-positive cells fall back to DEFAULT_VELOCITY, so callers never
        // divide by zero.
        return v > 0 ? v : DEFAULT_VELOCITY;
    }

    /**
     * The delay time (ms) of the station on the refractor. When the side follows the line (shots with
     * {@code shotLine}, receivers with {@code receiverLine}), the delay is read between stations at the fractional
     * station number {@code linePosition} (where the ray leaves the refractor); otherwise at the station itself.
     */
    public float delayAt(int layer, int station, float linePosition, boolean shotLine, boolean receiverLine) {
        if (layer < 1 || layer > layerCount)
            return 0f;
        boolean followLine = receiverSide ? receiverLine : shotLine;
        // Position 12.25 gives 0.75·delays[12] + 0.25·delays[13]; at the last station s1 is
        // clamped to the same station. Negative or larger positions fall back to the station
        // lookup, which gives 0 out of range.
        if (followLine && linePosition >= 0 && linePosition <= stationCount - 1) {
            int s0 = (int) Math.floor(linePosition);
            int s1 = Math.min(stationCount - 1, s0 + 1);
            float t = linePosition - s0;
            return delays[s0][layer] * (1 - t) + delays[s1][layer] * t;
        }
        return inRange(station, layer) ? delays[station][layer] : 0f;
    }

    /**
     * Fits {@code shift = a + b·offset} to the sums of every station and refractor with picks: the delay changes by
     * −500·a ms (half of the intercept time, the other half goes to the other end of the rays) and the slowness by
     * −b. Stations without picks keep their values.
     */
    public void solve() {
        for (int s = 0; s < stationCount; s++)
            for (int layer = 1; layer <= layerCount; layer++) {
                double w = weightSums[s][layer];
                // The negated test also skips NaN weights.
                if (!(w > 0) || counts[s][layer] == 0)
                    continue;
                double sx = weightedOffsetSums[s][layer];
                double sy = weightedShiftSums[s][layer];
                double sxx = weightedOffsetSquareSums[s][layer];
                double sxy = weightedOffsetShiftSums[s][layer];
                double det = w * sxx - sx * sx;
                double a, b;
                // A slope is fitted only with 3 or more picks and a determinant not negligible
                // against w·sxx; otherwise the weighted mean shift becomes the intercept and the
                // slope is 0.
                if (counts[s][layer] >= 3 && Math.abs(det) > 1e-9 * Math.max(1.0, w * sxx)) {
                    // Weights 1 at offsets 100, 200, 300 with shifts 0.002, 0.003, 0.004 give w=3,
                    // sx=600, sy=0.009, sxx=140000, sxy=2, det=60000, b=1e-5 and a=0.001. The
                    // delay then drops by 0.5 ms, and 2000 m/s (slowness 0.0005) becomes 0.00049,
                    // about 2040.8 m/s.
                    b = (w * sxy - sx * sy) / det;
                    a = (sy - b * sx) / w;
                } else {
                    b = 0;
                    a = sy / w;
                }
                delays[s][layer] = (float) (delays[s][layer] - 500.0 * a);
                double slowness = 1.0 / velocityAt(layer, s) - b;
                // A slowness pushed below the bound, even negative, becomes 20000 m/s; one above
                // it becomes 100 m/s.
                slowness = Math.max(MIN_SLOWNESS, Math.min(MAX_SLOWNESS, slowness));
                double v = 1.0 / slowness;
                if (minimumVelocity > 0)
                    v = Math.max(v, minimumVelocity);
                velocities[s][layer] = (float) v;
            }
        // The delays changed, so the uphole corrections follow them.
        updateUpholeCorrections();
        changed = true;
    }

    /** puts the velocities of the stations with picks on the refractor into the grid as points (weight = picks) */
    public void copyToGrid(Guard grid, int layer) {
        if (layer < 1 || layer > layerCount)
            return;
        for (int s = 0; s < stationCount; s++)
            if (present[s] && counts[s][layer] > 0)
                grid.addPoint(x[s], y[s], velocityAt(layer, s), counts[s][layer]);
    }

    /** takes the refractor velocity of every station from the grid at the station's position */
    public void copyFromGrid(Guard grid, int layer) {
        if (layer < 1 || layer > layerCount)
            return;
        for (int s = 0; s < stationCount; s++)
            if (present[s]) {
                float v = grid.interpolate(x[s], y[s]);
                // The test also rejects NaN, so failed interpolations leave the velocity as it
                // was.
                if (v > 0 && !Float.isInfinite(v))
                    velocities[s][layer] = v;
            }
        changed = true;
    }

    /**
     * Takes the refractor velocity of every station from a slowness grid (ms per 1000 distance units, as
     * {@link DelayTimeGridBuilder} leaves it): v = 10⁶ / slowness.
     */
    public void copyLayer(Guard grid, int layer) {
        if (layer < 1 || layer > layerCount)
            return;
        for (int s = 0; s < stationCount; s++)
            if (present[s]) {
                float slowness = grid.interpolate(x[s], y[s]);
                if (slowness > 0 && !Float.isInfinite(slowness))
                    velocities[s][layer] = (float) (1.0e6 / slowness);
            }
        changed = true;
    }

    /** clears the regression sums for the next iteration */
    public void endIteration() {
        // Only the sums and counts are cleared; delays and velocities carry over to the next
        // iteration.
        for (float[][] sums : new float[][][] { weightedShiftSums, weightedOffsetShiftSums, weightedOffsetSquareSums,
                weightedOffsetSums, weightSums, errorSums })
            for (float[] row : sums)
                java.util.Arrays.fill(row, 0f);
        for (int[] row : counts)
            java.util.Arrays.fill(row, 0);
    }

    /**
     * Uphole method of the shots: "just use" moves every pick towards the uphole time as the shot's delay of the
     * first refractor; "software determines best" does so only where the computed delay is not positive. Receivers
     * and shots without uphole time get no correction.
     */
    protected void updateUpholeCorrections() {
        for (int s = 0; s < stationCount; s++)
            for (int layer = 1; layer <= layerCount; layer++) {
                float correction = 0f;
                // Only shots with an uphole time get a correction, and only on refractor 1.
                if (!receiverSide && layer == 1 && upholeTimes[s] > 0) {
                    if (upholeMethod == DelayTimeModes.UpholeMethod.JustUseUpholeTime
                            || (upholeMethod == DelayTimeModes.UpholeMethod.SoftwareDeterminesBest
                                    && !(delays[s][layer] > 0)))
                        correction = delays[s][layer] - upholeTimes[s];
                }
                theoreticalCorrections[s][layer] = correction;
            }
    }

    /**
     * Fills the stations of the table that have no velocity on a refractor from the nearest stations along the
     * numbering that have one, and marks the model changed.
     */
    public void update() {
        for (int layer = 1; layer <= layerCount; layer++) {
            for (int s = 0; s < stationCount; s++) {
                // Only present stations whose velocity is not positive are filled.
                if (!present[s] || velocities[s][layer] > 0)
                    continue;
                float v = 0;
                // The search widens one step at a time and tries the lower side first. With
                // velocities at 10 and 14, station 12 takes the one at 10.
                for (int d = 1; d < stationCount && v <= 0; d++) {
                    if (s - d >= 0 && present[s - d] && velocities[s - d][layer] > 0)
                        v = velocities[s - d][layer];
                    else if (s + d < stationCount && present[s + d] && velocities[s + d][layer] > 0)
                        v = velocities[s + d][layer];
                }
                // When no station has a velocity on this refractor, DEFAULT_VELOCITY is used.
                velocities[s][layer] = v > 0 ? v : DEFAULT_VELOCITY;
            }
        }
        changed = true;
    }

    /**
     * Writes the delays and velocities of every refractor into the session's shot or receiver table (columns of
     * {@link Pecos#getColNameDT}/{@link Pecos#getColNameVel}) and into the project database.
     */
    public void store() {
        try {
            RefractionSession session = RefractionSession.getInstance();
            Table_Abstract table = receiverSide ? session.receiverTable() : session.shotTable();
            // Without a table for this side nothing is written.
            if (table == null)
                return;
            store(table, session.getDatabase());
        } catch (Exception e) {
            // Errors are recorded, not thrown, so callers get no signal of failure.
            ExceptionMonitor.add(e);
        }
    }

    /** writes the delays and velocities into the table (and the database, when given) */
    public void store(Table_Abstract table, DatabaseConnection database) throws Exception {
        int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        // A negative station column index writes nothing.
        if (stationColumn < 0)
            return;
        for (int layer = 1; layer <= layerCount; layer++) {
            String[] names = { Pecos.getColNameDT(layer), Pecos.getColNameVel(layer) };
            int[] columns = new int[names.length];
            for (int k = 0; k < names.length; k++) {
                // The column is added to the database and the table alike, as Double, before rows
                // are written.
                if (database != null)
                    database.addColumnIfMissing(table.name(), names[k], DataType.Double);
                if (!table.column_exists(names[k]))
                    table.column_append(names[k], DataType.Double);
                columns[k] = table.column_indexOfColumn(names[k]);
            }
            for (int row = 0; row < table.row_count(); row++) {
                int station = table.getInt(row, stationColumn);
                // Rows whose station is outside the model keep their old values.
                if (!inRange(station, layer))
                    continue;
                table.putDouble(row, columns[0], delays[station][layer]);
                // Non-positive velocities are written as DEFAULT_VELOCITY.
                table.putDouble(row, columns[1], velocityAt(layer, station));
            }
            // The database is updated column by column once that refractor's rows are written.
            if (database != null)
                for (String name : names)
                    database.updateTable(table, name);
        }
    }
}
