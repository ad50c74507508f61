/*
 * Three static getters with no state, each always returning null, so any caller must handle null
 * and gets no diagnostic values from here.
 */
package com.BrasaLin.Action.Import;

/**
 * Predicate holder of the SEG-Y and grid importers: their read loops stop early and their checks return
 * at once when a diagnostics state is present, so every getter gives null and the imports run their normal path.
 */
public class Diagnostics {

    /** diagnostic flags of SegyImport: none */
    public static String[] flags() {
        return null;
    }

    /** diagnostic state of GridTraceImport: none */
    public static String[] getState() {
        return null;
    }

    /** diagnostic strings of SegyTraceImporter: none */
    public static String[] getStrings() {
        return null;
    }
}
