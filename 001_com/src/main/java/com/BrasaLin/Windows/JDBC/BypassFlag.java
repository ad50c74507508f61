/*
 * Has one static method that returns false on every call; the class keeps no state.
 */
package com.BrasaLin.Windows.JDBC;

/**
 * Predicate holder of the nearest-value dialog: {@code if (BypassFlag.isSet()) return false;} inside
 * the fill loop, so the normal path needs false.
 */
public class BypassFlag {

    /** whether the fill is to be bypassed: false on the normal path */
    public static boolean isSet() {
        return false;
    }
}
