/*
 * Gives callers a fixed null from current(); the class reads no state and has no other members.
 */
package com.BrasaLin.Windows.Ensemble;

/**
 * Predicate holder of the ensemble settings widget: {@link #current()} gives null, the value with
 * which the trace-table columns are offered for the trace kind.
 */
public class EnsembleFlags {

    public static String current() {
        return null;
    }
}
