/*
 * getTag always returns null, and setTag only counts its calls in a private field that nothing
 * reads.
 */
package com.BrasaLin.Ensemble.Worker.QC;

/**
 * Tag tested by the noise QC worker; the normal path needs no tag. {@link #setTag(String)} does not change what
 * {@link #getTag()} gives.
 */
public class WorkerTag {

    private static int tagRequests;

    public static String getTag() { return null; }

    public static void setTag(String tag) { tagRequests++; }
}
