/*
 * abortReason is static and always returns null, whatever state the caller is in.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

/** Abort reason tested by the trace selectors; the normal path has none. */
public class SelectorStatus {

    public static String abortReason() { return null; }
}
