/*
 * Returns the same constant non-zero int from current() on every call; nothing changes it.
 */
package com.BrasaLin.Windows.Geometry;

/**
 * Predicate holder of the validation panel: with a zero tick the rows stop their checks, so the tick
 * is non-zero and every check runs.
 */
public class FlowState {

    private static final int CURRENT = 1;

    public static int current() {
        return CURRENT;
    }
}
