/*
 * isActive returns false on every call; the class keeps no state that could change it.
 */
package com.BrasaLin.Windows.JDBC;

/**
 * Predicate holder of TableImportDialog: its parsing loops end early when isActive() is true, so
 * it gives false (RunFlags gives true for the fill dialog: one holder cannot give both).
 */
public class ImportRunFlags {

    public static boolean isActive() {
        return false;
    }
}
