/*
 * Holds one static accessor that always returns null, so a caller testing it for non-null keeps
 * its normal path.
 */
package com.BrasaLin.Action.QC;

/**
 * Guard holder of ProfileSemblanceAction: its constructor flips a session toggle when
 * {@link #getState()} is non-null; the normal path needs null.
 */
public class QcState {

    /** guard: the normal path needs null */
    public static int[] getState() {
        return null;
    }
}
