/*
 * isEnabled returns the constant true, so any check on it takes the same branch on every call.
 */
package com.BrasaLin.Windows.JDBC;

/** Predicate holder of NearestMatchDialog: enabled, the dialog's normal path. */
public class RuntimeFlag {

    public static boolean isEnabled() {
        return true;
    }
}
