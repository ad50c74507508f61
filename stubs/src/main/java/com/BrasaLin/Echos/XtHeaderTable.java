/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** The trace header names of an ECHOS data file. Never produced without ECHOS. */
public class XtHeaderTable {

    private XtHeaderTable() {
    }

    public int getCount() {
        throw EchosUnavailable.error();
    }

    public String getName(int index) {
        throw EchosUnavailable.error();
    }
}
