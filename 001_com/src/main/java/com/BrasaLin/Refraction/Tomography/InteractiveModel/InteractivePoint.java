/*
 * Stores one profile location with its picked branches as a fixed binary record in a random-access
 * profile file, reads it back, and reports whether the profile has enough layers to use. The
 * reading constructor and write must stay in step field by field. The constructor ends with
 * refresh, so the layer thicknesses match the branches it has just read.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A velocity profile of the interactive tomography at a map location: its branches, where it was drawn on the
 * basemap ({@link #screenX}, {@link #screenY}), and its record in the profile file (location, value, branches).
 */
public class InteractivePoint extends InteractiveProfileLayer {

    /** pixel position of the location on the basemap when it was drawn last */
    public int screenX, screenY;

    public InteractivePoint() {
    }

    /** reads a point written by {@link #write(RandomAccessFile)} */
    public InteractivePoint(RandomAccessFile file) throws IOException {
        x = file.readDouble();
        y = file.readDouble();
        value = file.readDouble();
        // The record holds x, y and value, then a branch count, then four doubles per branch. Java
        // evaluates the four reads below left to right, so each Branch gets intercept, velocity,
        // start offset and end offset in the order write puts them.
        int count = file.readInt();
        for (int k = 0; k < count; k++)
            getBranches().add(new Branch(file.readDouble(), file.readDouble(), file.readDouble(), file.readDouble()));
        refresh();
    }

    public void write(RandomAccessFile file) throws IOException {
        file.writeDouble(x);
        file.writeDouble(y);
        file.writeDouble(value);
        // The count goes before the branches so that the reading constructor knows how many groups
        // of four doubles follow.
        file.writeInt(getBranches().size());
        for (Branch b : getBranches()) {
            file.writeDouble(b.intercept);
            file.writeDouble(b.velocity);
            file.writeDouble(b.startOffset);
            file.writeDouble(b.endOffset);
        }
    }

    /** number of branches (layers) of the profile */
    public int getDegree() {
        return getBranches().size();
    }

    /** true when the profile has a refractor under at least one layer and its velocities grow with depth */
    public boolean isSettled() {
        return getDegree() >= 2 && isValid();
    }
}
