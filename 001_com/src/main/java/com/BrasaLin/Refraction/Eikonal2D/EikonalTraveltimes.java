/*
 * Wraps a TomographySolver loaded from a saved model folder to answer shot-to-receiver
 * first-arrival times. The constructor resolves the folder, loads it once and records the outcome
 * in valid. selectShot only stores the source point, with its elevation lowered by the shot depth,
 * and traveltime passes that stored point and the receiver position to the solver. Calls must
 * therefore go selectShot first, then any number of traveltime calls for that shot.
 */
package com.BrasaLin.Refraction.Eikonal2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.TomographySolver;

/**
 * First-arrival times through a saved eikonal tomography model (a model folder written by
 * {@link TomographySolver#save(String)}): {@link #selectShot} computes the travel-time field of a shot,
 * {@link #traveltime} reads it at a receiver (ms).
 */
public class EikonalTraveltimes {

    /** Project folder holding the saved eikonal models, one folder each. */
    public static final String MODEL_FOLDER = "eikonal_models";

    protected final TomographySolver solver = new TomographySolver();
    protected boolean valid;
    protected double shotX, shotY, shotZ;
    protected boolean shotSelected;

    /**
     * Loads the model of a folder (a path, or the name of a model in the project's {@link #MODEL_FOLDER});
     * {@link #isValid()} tells whether it had one.
     */
    public EikonalTraveltimes(String folder) {
        try {
            // A name that is not an existing directory is taken as relative to the session's model
            // folder. The path is joined exactly as getPath returns it; no separator is added
            // here.
            if (!new java.io.File(folder).isDirectory())
                folder = com.BrasaLin.Refraction.RefractionSession.getInstance().getPath(MODEL_FOLDER) + folder;
            valid = solver.load(folder);
        } catch (Exception e) {
            // A load failure leaves valid false, so every traveltime call returns Float.MAX_VALUE
            // instead of throwing.
            ExceptionMonitor.add(e);
            valid = false;
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Makes a shot the source of the following {@link #traveltime} calls: at (x, y) and elevation z, fired
     * {@code depth} below it. The shot number and the largest offset are not needed by the grid solution (the
     * travel-time fields are kept by shot position).
     */
    public void selectShot(int shot, double x, double y, double z, double depth, double maxOffset) {
        shotX = x;
        shotY = y;
        // Example: elevation 120 and depth 5 place the source at 115.
        shotZ = z - depth;
        shotSelected = true;
    }

    /** First-arrival time (ms) from the selected shot to a receiver; Float.MAX_VALUE without a shot. */
    public float traveltime(int receiver, double x, double y, double z) {
        if (!shotSelected || !valid)
            return Float.MAX_VALUE;
        return (float) solver.solve(shotX, shotY, shotZ, x, y, z);
    }
}
