/*
 * Holds the settings of a velocity stack as plain fields with setters and getters. The range
 * setters order their two arguments, so a stored minimum never exceeds its maximum. velocity(int)
 * maps a stacked-trace index linearly onto the velocity range. No setter depends on another, so
 * the settings can be changed in any order.
 */
package com.BrasaLin.Stack;

/**
 * Settings of a refraction velocity stack of a gather (see {@link TraceStack#stack}): the traces whose offset lies
 * in the offset range are summed along lines t = t0 + 1000 |x| / v for {@link #getTraceCount()} velocities spread
 * evenly over the velocity range, giving one stacked trace per velocity. The distance range limits the traces of
 * the gather that are shown; {@link #reversed} lists the velocities from the highest down. The offset step and the
 * sample interval are kept with the settings that the stack panel stores.
 */
public class StackParameters {

    /**
     * Read by velocity(int) on every call, so flipping it takes effect at once.
     */
    public boolean reversed = false;

    protected double minDistance = 0.0, maxDistance = 25000.0;
    protected double minVelocity = 1000.0, maxVelocity = 7000.0;
    protected int traceCount = 50;
    protected double minOffset = 100.0, maxOffset = 2000.0;
    protected double offsetStep = 8.0;
    protected double sampleInterval = 25.0;

    public void setDistanceRange(double min, double max) {
        // Swapped arguments are accepted: setDistanceRange(500, 100) stores 100 as the minimum and
        // 500 as the maximum.
        minDistance = Math.min(min, max);
        maxDistance = Math.max(min, max);
    }

    public void setVelocityRange(double min, double max) {
        minVelocity = Math.min(min, max);
        maxVelocity = Math.max(min, max);
    }

    /** number of velocities (stacked traces), at least 1 */
    public void setTraceCount(int count) {
        // A zero or negative count becomes 1, and velocity(int) then returns the minimum velocity,
        // or the maximum when reversed.
        traceCount = Math.max(1, count);
    }

    public void setOffsetRange(double min, double max) {
        minOffset = Math.min(min, max);
        maxOffset = Math.max(min, max);
    }

    public void setOffsetStep(double step) {
        offsetStep = step;
    }

    public void setSampleInterval(double interval) {
        sampleInterval = interval;
    }

    public double getMinDistance() { return minDistance; }
    public double getMaxDistance() { return maxDistance; }
    public double getMinOffset() { return minOffset; }
    public double getMaxOffset() { return maxOffset; }
    public int getTraceCount() { return traceCount; }

    /** the velocity of stacked trace i (evenly spaced over the range; from the highest down when reversed) */
    public double velocity(int i) {
        // f runs from 0 at i = 0 to 1 at i = traceCount - 1. With the defaults (50 traces, 1000 to
        // 7000 m/s), i = 1 gives about 1122 m/s and i = 49 gives 7000 m/s. Indices outside that
        // span are not clamped, so they extrapolate past the range.
        double f = traceCount > 1 ? (double) i / (traceCount - 1) : 0.0;
        if (reversed)
            f = 1.0 - f;
        return minVelocity + f * (maxVelocity - minVelocity);
    }
}
