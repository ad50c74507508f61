/*
 * keys returns one shared two-element array, the same instance on every call.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

/** Keys tested by the smoothing worker; the normal path needs them present. */
public class WorkGuard {

    private static final int[] KEYS = new int[2];

    public static int[] keys() { return KEYS; }
}
