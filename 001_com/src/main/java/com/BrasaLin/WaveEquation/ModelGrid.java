/*
 * Keeps named float fields of one shared size in a map, creating each field zero-filled when first
 * asked for. A resize to a different size drops every field, so arrays fetched earlier no longer
 * belong to the grid. Sampling takes two calls in order: setPosition turns a world point into
 * fractional cell coordinates (undoing the rotation and spacing) and stores them, then value reads
 * any field there, by nearest cell or by trilinear weighting. Positions outside the grid read the
 * edge cells.
 */
package com.BrasaLin.WaveEquation;

import java.util.HashMap;

/**
 * A regular 3-D grid of named float fields (velocity, wave fields, travel times) that the wave-equation and eikonal
 * solvers work on.
 * <p>
 * The grid is set up with {@link #setSize(int, int, int)} as (cells along x, cells along y, cells in depth) and each
 * field is an array {@code [x][y][depth]}. The solvers treat the vertical as their second axis: {@link #getSizeY()}
 * is the number of depth cells and {@link #getSizeZ()} the number of cells along the horizontal y axis, so that a
 * field indexed {@code [i][j][k]} with {@code i < getSizeX(), j < getSizeZ(), k < getSizeY()} is the same array.
 * Depth index 0 is the bottom of the grid (at {@link #originZ()}); the index grows upward with elevation.
 * The horizontal axes may be rotated by {@link #setAngle(double)} (degrees, anticlockwise from east) about the origin.
 */
public class ModelGrid {

    /**
     * Sizes start at one cell so that a field made before any setSize call is still a valid 1×1×1
     * array.
     */
    protected int cellsX = 1;
    protected int cellsY = 1;
    protected int cellsDepth = 1;
    protected double spacing = 1.0;
    protected double originX;
    protected double originY;
    protected double originZ;
    protected double angle;
    /**
     * Keyed by field name; all arrays are allocated at the size current when they were created.
     */
    protected final HashMap<String, float[][][]> fields = new HashMap<>();

    /** Fractional grid position set by {@link #setPosition}. */
    protected double positionX, positionY, positionDepth;
    protected boolean interpolate = true;

    /** A one-line description of the grid convention, printed by the runs that use the grid. */
    public static String label() {
        return "model grid: fields [x][y][depth], depth index 0 at the bottom";
    }

    /** Sets the number of cells along x, along y and in depth; fields of another size are dropped. */
    public void setSize(int nx, int ny, int nz) {
        nx = Math.max(1, nx);
        ny = Math.max(1, ny);
        nz = Math.max(1, nz);
        // Sizes below one are raised to one before the comparison, so setSize(0, 0, 0) on a fresh
        // grid keeps its fields.
        if (nx != cellsX || ny != cellsY || nz != cellsDepth) fields.clear();
        cellsX = nx;
        cellsY = ny;
        cellsDepth = nz;
    }

    /** Number of cells along x. */
    public int getSizeX() {
        return cellsX;
    }

    /** Number of cells in depth (the solvers' vertical axis). */
    public int getSizeY() {
        return cellsDepth;
    }

    /** Number of cells along the horizontal y axis. */
    public int getSizeZ() {
        return cellsY;
    }

    public void setSpacing(double spacing) {
        if (spacing > 0.0) this.spacing = spacing;
    }

    public double getSpacing() {
        return spacing;
    }

    public void setAngle(double degrees) {
        angle = degrees;
    }

    public void setOrigin(double x, double y, double z) {
        originX = x;
        originY = y;
        originZ = z;
    }

    public double originX() {
        return originX;
    }

    public double originY() {
        return originY;
    }

    public double originZ() {
        return originZ;
    }

    /** The field of this name, created (zero-filled) on first use. */
    public float[][][] getField(String name) {
        float[][][] field = fields.get(name);
        if (field == null) {
            // The array order is [x][horizontal y][depth], which is why getSizeY and getSizeZ
            // return the depth count and the y count.
            field = new float[cellsX][cellsY][cellsDepth];
            fields.put(name, field);
        }
        return field;
    }

    /** Sets every cell of a field to one value. */
    public void fill(String name, float value) {
        float[][][] field = getField(name);
        for (float[][] plane : field)
            for (float[] column : plane)
                java.util.Arrays.fill(column, value);
    }

    /**
     * Moves the sampling position to a world point; {@link #value(String)} then reads the fields there, between cells
     * by trilinear interpolation when {@code interpolate} is true, else at the nearest cell.
     */
    public void setPosition(double x, double y, double z, boolean interpolate) {
        // The world offset is turned by minus the angle into the grid axes; for example, at an
        // angle of 90 and a spacing of 5, a point 10 m north of the origin gives positionX 2 and
        // positionY 0. Depth is only shifted and scaled, never rotated.
        double dx = x - originX;
        double dy = y - originY;
        double radians = Math.toRadians(angle);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        positionX = (dx * cos + dy * sin) / spacing;
        positionY = (-dx * sin + dy * cos) / spacing;
        positionDepth = (z - originZ) / spacing;
        this.interpolate = interpolate;
    }

    /** The value of a field at the position set by {@link #setPosition}. */
    public float value(String name) {
        float[][][] field = getField(name);
        if (!interpolate) {
            // Rounds to the nearest cell and clamps each index, so a point outside the grid reads
            // the closest edge cell.
            return field[clamp((int) Math.round(positionX), cellsX)][clamp((int) Math.round(positionY), cellsY)]
                    [clamp((int) Math.round(positionDepth), cellsDepth)];
        }
        // Floor gives the lower corner; clamping the upper corner means both corners are the same
        // cell at the far edge, where the weights no longer matter.
        int i0 = clamp((int) Math.floor(positionX), cellsX), i1 = clamp(i0 + 1, cellsX);
        int j0 = clamp((int) Math.floor(positionY), cellsY), j1 = clamp(j0 + 1, cellsY);
        int k0 = clamp((int) Math.floor(positionDepth), cellsDepth), k1 = clamp(k0 + 1, cellsDepth);
        // For positionX 2.25 this gives i0 2 and fx 0.25; for positionX -1.5, i0 is clamped to 0
        // and fx to 0, so the value is the edge cell's.
        double fx = fraction(positionX, i0, cellsX), fy = fraction(positionY, j0, cellsY);
        double fz = fraction(positionDepth, k0, cellsDepth);
        // Blends along x on the four x-edges of the cell first, then along y, then along depth.
        double c00 = field[i0][j0][k0] * (1 - fx) + field[i1][j0][k0] * fx;
        double c10 = field[i0][j1][k0] * (1 - fx) + field[i1][j1][k0] * fx;
        double c01 = field[i0][j0][k1] * (1 - fx) + field[i1][j0][k1] * fx;
        double c11 = field[i0][j1][k1] * (1 - fx) + field[i1][j1][k1] * fx;
        double c0 = c00 * (1 - fy) + c10 * fy;
        double c1 = c01 * (1 - fy) + c11 * fy;
        return (float) (c0 * (1 - fz) + c1 * fz);
    }

    private static int clamp(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }

    private static double fraction(double position, int lower, int size) {
        // A one-cell axis has no neighbour to blend with, so its weight is zero.
        if (size < 2) return 0.0;
        return Math.max(0.0, Math.min(1.0, position - lower));
    }
}
