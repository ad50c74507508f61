/*
 * Gives callers the fixed non-zero value 1 from value(); nothing changes it.
 */
package com.BrasaLin.Windows.Geometry;

/**
 * Predicate holder of the geometry project list and the new-project dialog: a zero value stops the
 * list before any row is added, so the value is non-zero and the normal path runs.
 */
public class ControlFlag {

    private static final int VALUE = 1;

    public static int value() {
        return VALUE;
    }
}
