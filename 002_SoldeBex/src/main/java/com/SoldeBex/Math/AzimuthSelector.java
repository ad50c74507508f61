/*
 * Tests an azimuth against a sector by its shortest angular distance from the centre, then turns
 * that test into keep or drop with the removeSelected switch. setLimits normalizes and clamps its
 * inputs so that selects can compare them directly.
 */
package com.SoldeBex.Math;

/**
 * Selects source-receiver azimuths inside a sector: a centre azimuth and a half width, both in radians, with
 * azimuths measured clockwise from north (0 .. 2 pi). The sector wraps around north, so a centre of 0 and a half
 * width of pi/4 covers 315 .. 45 degrees. The selected azimuths are either the ones kept or the ones removed.
 */
public class AzimuthSelector {

    protected static final double fullCircle = 2.0 * Math.PI;

    protected double centre = 0.0;
    protected double halfWidth = Math.PI / 4.0;
    protected boolean removeSelected = true;

    public AzimuthSelector() {
    }

    /**
     * @param centre         centre azimuth of the sector (radians, any value; taken modulo 2 pi)
     * @param halfWidth      half the opening of the sector (radians, 0 .. pi; pi selects every azimuth)
     * @param removeSelected true: the azimuths in the sector are removed, false: only they are kept
     */
    public void setLimits(double centre, double halfWidth, boolean removeSelected) {
        this.centre = normalize(centre);
        // The sign of the width is dropped and the width is clamped to 0 .. pi: -1 becomes 1, and
        // 4 becomes pi.
        this.halfWidth = Math.max(0.0, Math.min(Math.PI, Math.abs(halfWidth)));
        this.removeSelected = removeSelected;
    }

    /** the angle in 0 .. 2 pi */
    protected static double normalize(double angle) {
        double a = angle % fullCircle;
        // Java's % keeps the sign of the dividend, so -pi/2 stays -pi/2 and is then moved to 3
        // pi/2.
        return (a < 0.0) ? a + fullCircle : a;
    }

    /**
     * @return true when the azimuth (radians) lies in the sector, its edges included
     */
    public boolean selects(double azimuth) {
        double difference = Math.abs(normalize(azimuth) - this.centre);
        // This takes the shorter way round the circle: centre 0 and azimuth 350 degrees give 350,
        // then 10 degrees, which lies inside a 45 degree half width.
        difference = Math.min(difference, fullCircle - difference);
        return difference <= this.halfWidth + 1.0e-12;
    }

    /**
     * @return true when a trace with this azimuth (radians) stays in the ensemble
     */
    public boolean keeps(double azimuth) {
        // When removing, a trace is kept if it is not selected; when keeping, it is kept if it is
        // selected.
        return selects(azimuth) != this.removeSelected;
    }
}
