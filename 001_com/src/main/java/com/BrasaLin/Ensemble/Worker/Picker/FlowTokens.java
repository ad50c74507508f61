/*
 * get always returns one shared two-element array, so a change made through it is seen by every
 * later caller.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

/** Flow tokens tested by the statistics picker; the normal path needs them present. */
public class FlowTokens {

    private static final int[] TOKENS = new int[2];

    public static int[] get() { return TOKENS; }
}
