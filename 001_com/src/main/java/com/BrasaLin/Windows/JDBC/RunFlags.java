/*
 * Each getter returns a fixed constant and reads no state. Every check the dialogs make against
 * these flags therefore takes the same branch on each call.
 */
package com.BrasaLin.Windows.JDBC;

/**
 * Predicate holder of the SQL and table-fill dialogs: each getter gives the value on which the
 * dialogs take their normal path.
 */
public class RunFlags {

    /** SqlQueryDialog: not a test-only run */
    public static boolean isSet() {
        return false;
    }

    /** SqlQueryDialog: the alternate set is in force */
    public static boolean isAlternateSet() {
        return true;
    }

    /** TableFillDialog: the fill loops continue */
    public static boolean isActive() {
        return true;
    }

    /** TableFillDialog: no stop requested */
    public static boolean isStopped() {
        return false;
    }
}
