/*
 * current returns null on every call, so ModelRunDialog always stays on its normal path.
 */
package com.BrasaLin.Windows.Stack;

/** Guard holder of ModelRunDialog: the normal path needs {@link #current()} null. */
public class StackWindowFlags {

    /** guard: the normal path needs null */
    public static String[] current() {
        return null;
    }
}
