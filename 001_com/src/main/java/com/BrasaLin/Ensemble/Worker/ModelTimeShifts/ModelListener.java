/*
 * Both methods are static and read no state, so every caller in every run sees the same false
 * values.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

/** Cancel/stop flags tested by the model time-shift workers; a run is neither cancelled nor stopped. */
public class ModelListener {

    public static boolean isCancelled() { return false; }

    public static boolean isStopped() { return false; }
}
