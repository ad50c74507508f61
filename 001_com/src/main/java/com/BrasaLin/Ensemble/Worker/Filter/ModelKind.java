/*
 * Gives constant run flags: isPrimary and isEnabled always return true, and isSecondary, isStopped
 * and isDisabled always return false.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

/**
 * Run-state flags that the filter workers test while they work through the traces of an ensemble. Filtering runs
 * to the end of the ensemble: the holder reports a primary, enabled, unstopped run, and what the workers report back
 * through {@link #setRunning(boolean)} does not change that.
 */
public class ModelKind {

    /**
     * Only calls with running set to true add to this count; calls with false leave it unchanged,
     * and no method reads it.
     */
    private static int runsReported;

    public static boolean isPrimary() { return true; }

    public static boolean isSecondary() { return false; }

    public static boolean isStopped() { return false; }

    public static boolean isEnabled() { return true; }

    public static boolean isDisabled() { return false; }

    /** A worker reports the end of its run; the count is kept, the flags above stay as they are. */
    public static void setRunning(boolean running) { if (running) runsReported++; }
}
