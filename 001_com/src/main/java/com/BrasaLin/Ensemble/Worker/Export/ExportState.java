/*
 * Keeps two private counters: begin counts started exports and attach counts requests. attach
 * ignores the sessions it is given, and no method reads either counter.
 */
package com.BrasaLin.Ensemble.Worker.Export;

import com.BrasaLin.Refraction.RefractionSession;

/**
 * Counts the exports the SEG-Y export worker starts. {@link #attach(RefractionSession[])} is reached only from a
 * branch that the session flags keep dead; it only counts the request.
 */
public class ExportState {

    private static int exportsStarted;
    private static int attachRequests;

    public static void begin() { exportsStarted++; }

    public static void attach(RefractionSession[] sessions) { attachRequests++; }
}
