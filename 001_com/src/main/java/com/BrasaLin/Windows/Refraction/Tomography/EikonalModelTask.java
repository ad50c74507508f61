/*
 * Fills the session's tomography grid with velocities taken from the interactive profile picks.
 * run first returns early when there is no valid profile or no station. It then takes the
 * stations' x/y box and elevation range and configures the solver with one cell of margin around
 * the box. The profiles are rebuilt to that vertical extent and evaluated column by column into
 * the VELOCITY field, and velocitiesChanged is called last. succeeded and result are set only once
 * every step has passed; any exception is reported and leaves succeeded false.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;

/**
 * Builds the velocity grid of the eikonal tomography from the velocity profiles picked in the interactive
 * tomography window: the grid covers the stations (one cell of margin) from the surface down to {@link #depth}
 * below the lowest station, and each cell takes the inverse-distance weighted profile velocity at its elevation.
 * The result is the session's tomography ({@link RefractionSession#getSolver()}).
 */
public class EikonalModelTask {

    /** the grid made: a 3D velocity grid */
    public enum Kind { Eikonal3D }

    /** where the velocities come from: the profiles picked in the interactive window */
    public enum Source { InteractivePicks }

    protected final Kind kind;
    protected final Source source;
    /** cell size and depth (m) of the grid */
    public double spacing = 10.0, depth = 200.0;
    /**
     * Reset at the start of each run and set only at the end of a complete one.
     */
    public boolean succeeded;
    protected TomographySolver result;

    public EikonalModelTask(Kind kind, Source source) {
        this.kind = kind;
        this.source = source;
    }

    public TomographySolver getResult() {
        return result;
    }

    public void run() {
        // Only succeeded is reset; result still holds whatever an earlier run stored.
        succeeded = false;
        try {
            RefractionSession session = RefractionSession.getInstance();
            InteractiveProfileModel profiles = session.getProfileModel();
            java.util.ArrayList<RefractionModel.Station> stations = session.vnsStations();
            // Neither case is an error: run simply returns with succeeded false.
            if (profiles.countValid() < 1 || stations.isEmpty())
                return;
            // Starting from the opposite extremes lets the first station set every bound.
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
            for (RefractionModel.Station s : stations) {
                minX = Math.min(minX, s.x);
                maxX = Math.max(maxX, s.x);
                minY = Math.min(minY, s.y);
                maxY = Math.max(maxY, s.y);
                low = Math.min(low, s.elevation);
                high = Math.max(high, s.elevation);
            }
            // For example, a lowest station at 100 m with depth 200 gives a bottom at -100 m.
            double bottom = low - depth;
            TomographySolver solver = session.getSolver();
            // One spacing of margin on each horizontal side; x from 0 to 500 with spacing 10 gives
            // -10 to 510. In the argument positions where ModelListener passes surface velocity
            // and gradient, this call passes 1000.0 and 0.0.
            solver.configure(minX - spacing, maxX + spacing, minY - spacing, maxY + spacing, bottom, high, spacing,
                    1000.0, 0.0);
            // The profile length covers the whole vertical extent plus one cell; for example, high
            // 150 and bottom -100 with spacing 10 give 260 m.
            profiles.rebuildProfiles(high - bottom + spacing, spacing);
            com.BrasaLin.WaveEquation.ModelGrid grid = solver.getGrid();
            float[][][] velocity = grid.getField(com.BrasaLin.WaveEquation.SweepSolver.VELOCITY);
            // The grid's Z size is the horizontal y count and its Y size the vertical count, so
            // the field is indexed [x][y][vertical].
            int nx = grid.getSizeX(), ny = grid.getSizeZ(), nz = grid.getSizeY();
            double[] column = new double[nz];
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++) {
                    // Each column is sampled from bottom upward in steps of spacing, at the cell
                    // position measured from the grid origin.
                    profiles.evaluateProfile(grid.originX() + i * spacing, grid.originY() + j * spacing, bottom, spacing,
                            column);
                    // Samples of zero or less leave the cell with the value it already had.
                    for (int k = 0; k < nz; k++)
                        if (column[k] > 0.0)
                            velocity[i][j][k] = (float) column[k];
                }
            // Called once, after the whole field has been written.
            solver.velocitiesChanged();
            result = solver;
            succeeded = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
