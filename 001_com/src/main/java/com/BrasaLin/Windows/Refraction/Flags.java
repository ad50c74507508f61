/*
 * Holds one shared instance whose values() always returns the same empty, non-null array, so a
 * caller's null check never takes its error branch.
 */
package com.BrasaLin.Windows.Refraction;

/**
 * Predicate holder of the trace-table widget: after a successful reload
 * {@code String[] flags = Flags.current.values(); ... if (flags == null) <error message>}, so the normal path needs
 * a non-null array.
 */
public class Flags {

    /** the holder the guard site reads */
    public static final Flags current = new Flags();

    private final String[] values = new String[0];

    /** the flag texts: non-null on the normal path */
    public String[] values() {
        return values;
    }
}
