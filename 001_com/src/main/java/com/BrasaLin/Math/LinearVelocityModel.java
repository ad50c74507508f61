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
        firstDistance = x * cos + y * sin;
    }

    /** the length of each bin along the line (at least 1) */
    public void setBinSize(double size) {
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
}
