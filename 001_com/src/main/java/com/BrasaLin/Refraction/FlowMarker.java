/*
 * Counts the calls to mark made with a non-null array; markCount reports the total, and no other
 * value depends on it.
 */
package com.BrasaLin.Refraction;

/**
 * Marker of the validation panel's flow: reached only where the flow state is zero, which it never is;
 * a mark changes no value that any predicate holder gives.
 */
public class FlowMarker {

    private static int marks;

    /** counts a mark; the marks are kept apart from every getter that guards a path */
    public static synchronized void mark(int[] marker) {
        // A null marker is not counted.
        if (marker != null)
            marks++;
    }

    public static synchronized int markCount() {
        return marks;
    }
}
