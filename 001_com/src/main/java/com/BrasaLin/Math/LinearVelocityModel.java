/*
 * Places bins along a line whose direction is held in the inherited cos and sin. The direction
 * comes either from an angle through setLine or from two components through setVelocityX/Y.
 * setDepthRange then lays the bins out. Set the bin size and direction before setDepthRange,
 * because it uses both to place the bin centres.
 */
package com.BrasaLin.Math;

/**
 * A 2D bin model laid out by hand rather than from the traces: bins of equal size along a straight line through a
 * chosen point in a chosen direction (the rebinning lets the user drag the line on the map). Bin 0 starts at the
 * point; {@link #indexAt(double, double)} gives the bin of any position by its projection on the line. It has no
 * traces of its own until the traces are binned by it.
 */
public class LinearVelocityModel extends VelocityModel {

    public LinearVelocityModel() {
        binSize = 1.0;
        cos = 1.0;
        sin = 0.0;
    }

    /** the line: through (x, y), its direction the angle (radians, counter-clockwise from the x axis) */
    public void setLine(double x, double y, double radians) {
        cos = Math.cos(radians);
        sin = Math.sin(radians);
        directionX = cos;
        directionY = sin;
        // This is the point's signed distance along the direction, measured from the origin, so
        // bin 0 begins where the point projects. For example, (3, 4) at angle 0 gives 3.
        firstDistance = x * cos + y * sin;
    }

    /** the length of each bin along the line (at least 1) */
    public void setBinSize(double size) {
        // Zero, negative and fractional sizes below 1 all become 1, which keeps the bin count in
        // setDepthRange bounded.
        binSize = Math.max(1.0, size);
    }

    public double getBinSize() {
        return binSize;
    }

    /** direction of the line (radians, counter-clockwise from the x axis) */
    public double getAngle() {
        return Math.atan2(sin, cos);
    }

    @Override
    protected VelocityModel newInstance() {
        return new LinearVelocityModel();
    }

    /** the line's direction as set by its two components (normalised into cos/sin when not both 0) */
    protected double directionX = 1.0, directionY = 0.0;

    /** the x component of the line's direction (any length; with {@link #setVelocityY(double)}) */
    public void setVelocityX(double x) {
        directionX = x;
        applyDirection();
    }

    /** the y component of the line's direction (any length; with {@link #setVelocityX(double)}) */
    public void setVelocityY(double y) {
        directionY = y;
        applyDirection();
    }

    protected void applyDirection() {
        // A zero vector leaves the previous cos and sin in place. For example, setVelocityX(0) on
        // the default (1, 0) keeps the direction along x until setVelocityY gives it a length.
        double length = Math.hypot(directionX, directionY);
        if (length > 0.0) {
            cos = directionX / length;
            sin = directionY / length;
        }
    }

    /**
     * Lays the bins over the distances {@code min} .. {@code max} along the line's direction (set it first): bin 0
     * starts at {@code min}; each bin, still without traces, has its centre on the line at its middle distance.
     */
    public void setDepthRange(double min, double max) {
        firstDistance = Math.min(min, max);
        // The ends may come in either order. The count rounds up so the last bin reaches max, and
        // is at least 1. For example, min 0, max 10 and size 4 give 3 bins centred at 2, 6 and 10.
        int bins = Math.max(1, (int) Math.ceil((Math.max(min, max) - firstDistance) / binSize));
        centreX = new double[bins];
        centreY = new double[bins];
        rows = new long[bins][];
        for (int b = 0; b < bins; b++) {
            double d = firstDistance + (b + 0.5) * binSize;
            centreX[b] = d * cos;
            centreY[b] = d * sin;
            rows[b] = new long[0];
        }
    }
}
