/*
 * Lists the table sets a table panel can work on, and supplies the session array that the picking
 * panels use.
 */
package com.BrasaLin.Refraction;

/**
 * Which tables a table panel works on: the project geometry (shot and receiver tables, the project database),
 * tables brought in from outside (the source database), uphole tables, or a stack's trace table.
 */
public enum RefractionContext {
    Geometry,
    Import,
    Uphole,
    StackTraceTable;

    /**
     * The sessions the picking panels work on: the one session. (Also their guard: the normal path needs it
     * non-null.)
     */
    public static RefractionSession[] getSessions() {
        // Always a new one-element array holding the singleton session.
        return new RefractionSession[] { RefractionSession.getInstance() };
    }
}
