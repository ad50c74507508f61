/*
 * Keeps the program's refraction flags in one static array behind a private constructor; update
 * swaps in a whole new array under the class lock.
 */
package com.BrasaLin.Refraction;

/**
 * The refraction flags of the running program: an integer array that views update as a whole.
 */
public class RefractionFlags {

    private static int[] flags = new int[0];

    private RefractionFlags() {
    }

    /** Replaces the flags by a copy of values. */
    public static synchronized void update(int[] values) {
        flags = (values == null) ? new int[0] : values.clone();
    }
}
