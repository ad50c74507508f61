/*
 * flags always returns the same two-element array instance, so every caller reads and writes one
 * shared copy.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

/**
 * Control flags of the refraction event picker's editor: with them present the chosen reference event stays
 * selected and the action button gets its window-mode text.
 */
public class PickerControl {

    private static final int[] FLAGS = new int[2];

    public static int[] flags() { return FLAGS; }
}
