/*
 * Holds one shared empty int array that getFlags returns to every caller, so callers always get a
 * non-null array with no elements.
 */
package com.BrasaLin.Action.Export;

/**
 * Predicate holder of the directory export ({@link ExportAction}): its flags are always present, so the
 * export goes through every chosen directory.
 */
public final class ExportFlags {

    private static final int[] FLAGS = new int[0];

    private ExportFlags() {
    }

    /** never null */
    public static int[] getFlags() {
        return FLAGS;
    }
}
