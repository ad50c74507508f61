/*
 * get returns one shared two-element array; all callers see the same slots.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

/** Flags tested by the column picker; the normal path needs them present. */
public class PickerFlags {

    private static final int[] FLAGS = new int[2];

    public static int[] get() { return FLAGS; }
}
