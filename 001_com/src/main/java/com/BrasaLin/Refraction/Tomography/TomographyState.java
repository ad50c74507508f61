/*
 * Holds the geometry of one far-offset shot-receiver pair, turns it into a head-wave arrival time,
 * and draws that arrival either as a time curve or as a ray path. Every setter ends with update,
 * so value stays current as long as fields change only through setters. Assigning a public field
 * directly leaves value stale until the next setter call. setGeometry must come first, because it
 * puts both ends back on the refractor and clears the receiver shift.
 */
package com.BrasaLin.Refraction.Tomography;

/**
 * First-arrival time between a shot and a receiver that are too far apart for the eikonal solution of the
 * tomography grid ({@link TomographySolver#solve(TomographyState, double, double, double, double)} fills it): the
 * arrival is taken as the head wave along the bottom of the grid, the refractor, below the overburden velocity
 * above it. The time is the offset at the refractor velocity plus the delay of each end, which grows with the
 * height of that end above the refractor:
 * <pre>
 *   t = offset / v1 + (zs - zr) * k + (zg - zr) * k + shift,   k = sqrt(1/v0² - 1/v1²)
 * </pre>
 * (v0 overburden, v1 refractor velocity, zr refractor elevation, zs / zg shot and receiver elevation). The shot
 * and receiver elevations are set after the geometry, each setter recomputes {@link #value} (ms).
 */
public class TomographyState implements com.BrasaLin.Windows.Java2D.Paintable {

    /** horizontal shot-receiver distance (m) */
    public double offset;
    /** mean velocity of the overburden (m/s) */
    public double overburdenVelocity;
    /** velocity along the refractor (m/s) */
    public double refractorVelocity;
    /** elevation of the refractor (m) */
    public double refractorElevation;
    /** elevations of the shot and the receiver (m) */
    public double shotElevation, receiverElevation;
    /** time added at the receiver (ms) */
    public double receiverShift;
    /** the first-arrival time (ms) */
    public double value;

    /** the geometry of a shot-receiver pair above a refractor; both ends start at the refractor */
    public void setGeometry(double offset, double overburdenVelocity, double refractorVelocity,
            double refractorElevation) {
        // A negative offset is raised to 0.
        this.offset = Math.max(0.0, offset);
        this.overburdenVelocity = overburdenVelocity;
        this.refractorVelocity = refractorVelocity;
        this.refractorElevation = refractorElevation;
        // With both ends on the refractor the delays are zero, so value is offset / v1 in ms until
        // the elevations are set.
        this.shotElevation = refractorElevation;
        this.receiverElevation = refractorElevation;
        this.receiverShift = 0.0;
        update();
    }

    /** the elevation of the shot (m) */
    public void setShotDepth(float elevation) {
        shotElevation = elevation;
        update();
    }

    /** the elevation of the receiver (m) and a time added at the receiver (ms) */
    public void setReceiver(double elevation, float shift) {
        receiverElevation = elevation;
        receiverShift = shift;
        update();
    }

    /** delay (s) of one end at the given elevation: the extra time of the slant path through the overburden */
    public double delay(double elevation) {
        double height = elevation - refractorElevation;
        // An end at or below the refractor adds nothing, and so does an overburden that is not
        // slower than the refractor, where no head wave forms. The negated comparisons also send
        // NaN velocities here.
        if (height <= 0.0 || !(overburdenVelocity > 0.0) || !(refractorVelocity > overburdenVelocity))
            return 0.0;
        // Example: v0 = 1000, v1 = 2000 and a height of 10 m give k = 1e-6 − 0.25e-6 = 7.5e-7. Its
        // square root is about 8.66e-4 s/m, so the delay is about 0.00866 s, or 8.66 ms after
        // update scales it.
        double k = 1.0 / (overburdenVelocity * overburdenVelocity) - 1.0 / (refractorVelocity * refractorVelocity);
        return height * Math.sqrt(k);
    }

    protected void update() {
        // Without a positive refractor velocity there is no head-wave time, and value is 0.
        if (!(refractorVelocity > 0.0)) {
            value = 0.0;
            return;
        }
        // The offset time and both delays are in seconds and are scaled to ms. The shift is
        // already in ms and is added as it is.
        value = 1000.0 * (offset / refractorVelocity + delay(shotElevation) + delay(receiverElevation))
                + receiverShift;
    }


    // ---------------------------------------------------------------------------------------------------------
    // as a plot layer (FWI set-up results): layer 1000 and below draws the time of the head wave against the
    // offset (0 .. offset), higher layers the ray path against distance and elevation (down from the shot to the
    // refractor, along it, up to the receiver)

    /** number of points of the time curve */
    public static final int CURVE_POINTS = 50;
    /**
     * Starts true so that the first needsRender asks for a drawing.
     */
    protected boolean changed = true;

    /** time (ms) of the head wave at an offset between the two ends */
    public double timeAt(double distance) {
        if (!(refractorVelocity > 0.0))
            return 0.0;
        // Same formula as update with distance in place of offset, so timeAt(offset) equals value.
        return 1000.0 * (distance / refractorVelocity + delay(shotElevation) + delay(receiverElevation)) + receiverShift;
    }

    /** horizontal distance from an end at that elevation to where its ray meets the refractor */
    protected double legLength(double elevation) {
        double height = elevation - refractorElevation;
        if (height <= 0.0 || !(refractorVelocity > overburdenVelocity) || !(overburdenVelocity > 0.0))
            return 0.0;
        // sin is the sine of the critical angle, so the leg is height · tan θc. Example: a ratio
        // of 0.5 gives tan ≈ 0.577, so a 10 m height gives 5.77 m. The leg is capped at half the
        // offset so the two legs meet rather than cross.
        double sin = overburdenVelocity / refractorVelocity;
        return Math.min(0.5 * offset, height * sin / Math.sqrt(1.0 - sin * sin));
    }

    @Override
    public boolean needsRender(int layer) {
        // Reports a change once and clears the flag. Only prepare raises it again.
        boolean value = changed;
        changed = false;
        return value;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(com.BrasaLin.Windows.Java2D.DrawContext context) {
        changed = true;
    }

    @Override
    public void paint(com.BrasaLin.Windows.Java2D.DrawContext context, int layer) {
        java.awt.Graphics2D g = context.graphics;
        com.BrasaLin.Windows.Java2D.ViewTransform t = context.transform;
        // Drawing needs both a graphics and a transform, and takes place only in pass 0.
        if (g == null || t == null || context.pass != 0)
            return;
        g.setColor(java.awt.Color.BLUE);
        if (layer <= 1000) {
            int px = t.toPixelX(0.0), py = t.toPixelY(timeAt(0.0));
            // The time is linear in distance, so this draws CURVE_POINTS segments of one straight
            // line from offset 0 to the full offset.
            for (int k = 1; k <= CURVE_POINTS; k++) {
                double d = offset * k / CURVE_POINTS;
                int x = t.toPixelX(d), y = t.toPixelY(timeAt(d));
                g.drawLine(px, py, x, y);
                px = x;
                py = y;
            }
        } else {
            // The path has four corners: the shot, the point where it meets the refractor one leg
            // out, the point where the receiver's leg meets the refractor, and the receiver.
            // Distance is plotted against elevation.
            double[] xs = { 0.0, legLength(shotElevation), offset - legLength(receiverElevation), offset };
            double[] zs = { shotElevation, refractorElevation, refractorElevation, receiverElevation };
            for (int k = 1; k < xs.length; k++)
                g.drawLine(t.toPixelX(xs[k - 1]), t.toPixelY(zs[k - 1]), t.toPixelX(xs[k]), t.toPixelY(zs[k]));
        }
    }

    @Override
    public void expandBounds(com.SoldeBex.Shared.Range_Double xRange, com.SoldeBex.Shared.Range_Double yRange,
            int layer) {
        // The bounds match what paint draws in the same layer: times for the curve, elevations
        // from the refractor up to the higher end for the ray path.
        xRange.expandRange(0.0);
        xRange.expandRange(offset);
        if (layer <= 1000) {
            yRange.expandRange(timeAt(0.0));
            yRange.expandRange(value);
        } else {
            yRange.expandRange(refractorElevation);
            yRange.expandRange(Math.max(shotElevation, receiverElevation));
        }
    }

    @Override
    public void expandValueRange(com.SoldeBex.Shared.Range_Double range, int layer) {
        // The value range is the arrival time in every layer.
        range.expandRange(value);
    }
}
