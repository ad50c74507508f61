/*
 * Keeps one static array, empty from the start, and returns that same array on every call.
 */
package com.BrasaLin.Windows.ApplicationFrames;

/**
 * Holder of the window menu's layout flags (a control-flow guard; nothing tests the value).
 */
public class LayoutFlags {

    private static int[] flags = new int[0];

    public static int[] getFlags() {
        return flags;
    }
}
