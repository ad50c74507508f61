/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** An ECHOS data file with its table of trace header names. Never produced without ECHOS. */
public class XtParadigmDataFile {

    private XtParadigmDataFile() {
    }

    public void openPecosRAF() {
        throw EchosUnavailable.error();
    }

    public XtHeaderTable getHeaderTable() {
        throw EchosUnavailable.error();
    }

    public void closePecosRAF() {
        throw EchosUnavailable.error();
    }
}
