/*
 * Finds first-arrival times once per source and then rebuilds the wave field from them on every
 * step. setSource stores the source, runs fast sweeping on a private double array seeded with
 * straight-ray times in a 5×5×5 block around the source cell, writes the result into the grid's
 * travel-time field and clears the wave field. Each simulate call then moves the shared clock and
 * sets every cell to a damped pulse of its delay since arrival, or to zero before arrival. The
 * travel-time field therefore has to be filled by setSource before simulate reads it.
 */
package com.BrasaLin.WaveEquation;

/**
 * First-arrival solver: the eikonal equation |grad T| = 1/v solved on the model grid by fast sweeping (Godunov
 * upwind differences, eight alternating sweep orders). {@link #setSource} computes the travel-time field of a point
 * source from the grid's {@link #VELOCITY} field (m/s); each {@link #simulate} call advances the clock and writes
 * into {@link #WAVEFIELD} the source pulse delayed by each cell's travel time, damped by the boundary weights, so
 * that sampling the grid step by step gives first-arrival traces.
 */
public class SweepSolver extends WaveSolver {

    /** Field holding the velocity in m/s. */
    public static final String VELOCITY = "velocity";
    /** Field receiving the travel times in seconds. */
    public static final String TRAVEL_TIME = "traveltime";
    /** Field receiving the first-arrival wave field. */
    public static final String WAVEFIELD = "wavefield";

    /** Largest number of sweep rounds (each round = the eight sweep orders). */
    public int maxRounds = 20;
    /** A round that changes no time by more than this (seconds) ends the iteration. */
    public double tolerance = 1.0e-7;

    @Override
    public void setSource(ModelGrid grid, double x, double y, double z, double quality) {
        // The travel times are computed after the base-class call, from the velocity field as it
        // is at this moment; later edits to the velocities need a new setSource.
        super.setSource(grid, x, y, z, quality);
        double h = grid.getSpacing();
        float[][][] times = grid.getField(TRAVEL_TIME);
        // The source becomes fractional cell indices: x maps to the first array index, y to the
        // second (horizontal y), z to the third (depth).
        travelTimes(grid.getField(VELOCITY), h, (x - grid.originX()) / h, (y - grid.originY()) / h,
                (z - grid.originZ()) / h, times, maxRounds, tolerance);
        // Clears the wave field so that nothing from an earlier source stays until the first
        // simulate call.
        grid.fill(WAVEFIELD, 0.0f);
    }

    /** Advances the clock by {@code duration} milliseconds and writes the wave field for the new time. */
    @Override
    public void simulate(ModelGrid grid, double duration) throws Exception {
        // The duration is in milliseconds and the clock is in seconds.
        time += 0.001 * duration;
        float[][][] times = grid.getField(TRAVEL_TIME);
        float[][][] wave = grid.getField(WAVEFIELD);
        int nx = times.length, ny = times[0].length, nz = times[0][0].length;
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    // Damping is the product of the weights of the cell's three indices; zWeights
                    // runs along the horizontal y index and yWeights along depth.
                    float weight = weight(xWeights, i) * weight(zWeights, j) * weight(yWeights, k);
                    double delay = time - times[i][j][k];
                    // Cells that are never reached hold Float.MAX_VALUE, so their delay stays
                    // negative and they remain zero.
                    wave[i][j][k] = delay < 0.0 ? 0.0f : weight * pulse(delay);
                }
    }

    private static float weight(float[] weights, int index) {
        // An index past the end of the array gets weight 1, so cells beyond a short weight array
        // are not damped.
        return index < weights.length ? weights[index] : 1.0f;
    }

    /**
     * Travel times (seconds) from a point source through a velocity field {@code [x][y][depth]} of cell size h.
     * The source position is given in fractional cell indices. Cells within two cells of the source get the
     * straight-ray time at the source cell's velocity; all others come from fast sweeping.
     */
    public static void travelTimes(float[][][] velocity, double h, double sx, double sy, double sz, float[][][] times,
                                   int maxRounds, double tolerance) {
        int nx = velocity.length, ny = velocity[0].length, nz = velocity[0][0].length;
        double[][][] t = new double[nx][ny][nz];
        boolean[][][] fixed = new boolean[nx][ny][nz];
        // The source cell is the nearest cell, clamped into the grid; its velocity, floored at
        // 1e-6 so the division below stays finite, sets the straight-ray times.
        int ci = clamp((int) Math.round(sx), nx), cj = clamp((int) Math.round(sy), ny);
        int ck = clamp((int) Math.round(sz), nz);
        double sourceVelocity = Math.max(1.0e-6, velocity[ci][cj][ck]);
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    t[i][j][k] = Double.POSITIVE_INFINITY;
                    // Cells within two indices of the source on every axis (a 5×5×5 block) are
                    // fixed: with h 10 and v 2000, a cell two cells away gets 20 / 2000 = 0.01 s
                    // and is never swept.
                    if (Math.abs(i - ci) <= 2 && Math.abs(j - cj) <= 2 && Math.abs(k - ck) <= 2) {
                        double dx = i - sx, dy = j - sy, dz = k - sz;
                        t[i][j][k] = h * Math.sqrt(dx * dx + dy * dy + dz * dz) / sourceVelocity;
                        fixed[i][j][k] = true;
                    }
                }
        for (int round = 0; round < maxRounds; round++) {
            double change = 0.0;
            for (int order = 0; order < 8; order++) {
                // The three low bits of the order pick forward or backward on each axis, so orders
                // 0 to 7 cover all eight sweep directions.
                boolean fx = (order & 1) == 0, fy = (order & 2) == 0, fz = (order & 4) == 0;
                for (int a = 0; a < nx; a++) {
                    int i = fx ? a : nx - 1 - a;
                    for (int b = 0; b < ny; b++) {
                        int j = fy ? b : ny - 1 - b;
                        for (int c = 0; c < nz; c++) {
                            int k = fz ? c : nz - 1 - c;
                            if (fixed[i][j][k]) continue;
                            double v = velocity[i][j][k];
                            // Zero, negative or NaN velocities are skipped; such cells stay
                            // infinite and never pass a time to their neighbours.
                            if (!(v > 0.0)) continue;
                            double updated = update(t, i, j, k, h / v);
                            if (updated < t[i][j][k]) {
                                double old = t[i][j][k];
                                // A cell's first finite time counts as a change of
                                // Double.MAX_VALUE, so a round that still reaches new cells never
                                // ends the iteration.
                                change = Math.max(change, Double.isInfinite(old) ? Double.MAX_VALUE : old - updated);
                                t[i][j][k] = updated;
                            }
                        }
                    }
                }
            }
            // Stops after the first round whose largest decrease is within the tolerance;
            // otherwise the loop ends after maxRounds.
            if (change <= tolerance) break;
        }
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++)
                    times[i][j][k] = Double.isInfinite(t[i][j][k]) ? Float.MAX_VALUE : (float) t[i][j][k];
    }

    /** Godunov upwind solution of the local eikonal equation; f = h / v. */
    private static double update(double[][][] t, int i, int j, int k, double f) {
        int nx = t.length, ny = t[0].length, nz = t[0][0].length;
        // Takes the smaller neighbour on each axis; positions outside the grid count as infinite.
        double a = Math.min(i > 0 ? t[i - 1][j][k] : Double.POSITIVE_INFINITY,
                i < nx - 1 ? t[i + 1][j][k] : Double.POSITIVE_INFINITY);
        double b = Math.min(j > 0 ? t[i][j - 1][k] : Double.POSITIVE_INFINITY,
                j < ny - 1 ? t[i][j + 1][k] : Double.POSITIVE_INFINITY);
        double c = Math.min(k > 0 ? t[i][j][k - 1] : Double.POSITIVE_INFINITY,
                k < nz - 1 ? t[i][j][k + 1] : Double.POSITIVE_INFINITY);
        double[] s = { a, b, c };
        java.util.Arrays.sort(s);
        // With no finite neighbour the cell cannot be reached yet and stays infinite.
        if (Double.isInfinite(s[0])) return Double.POSITIVE_INFINITY;
        // The one-axis solution is kept when it does not exceed the next neighbour time; otherwise
        // the next axis joins in.
        double u = s[0] + f;
        if (u <= s[1]) return u;
        double d = 2.0 * f * f - (s[0] - s[1]) * (s[0] - s[1]);
        // Solves (u - s0)² + (u - s1)² = f²; with s0 = s1 = 0 and f = 1, u = 0.5 · √2 ≈ 0.707.
        // Clamping the discriminant keeps the square root from giving NaN.
        u = 0.5 * (s[0] + s[1] + Math.sqrt(Math.max(0.0, d)));
        if (u <= s[2]) return u;
        double sum = s[0] + s[1] + s[2];
        double squares = s[0] * s[0] + s[1] * s[1] + s[2] * s[2];
        double disc = sum * sum - 3.0 * (squares - f * f);
        // Solves the sum of the three squared differences equal to f², that is 3u² - 2·sum·u +
        // squares - f² = 0, taking its larger root.
        return (sum + Math.sqrt(Math.max(0.0, disc))) / 3.0;
    }

    private static int clamp(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }
}
