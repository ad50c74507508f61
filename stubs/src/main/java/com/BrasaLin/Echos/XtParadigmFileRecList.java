/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** The data file records of an ECHOS survey. Never produced without ECHOS. */
public class XtParadigmFileRecList {

    private XtParadigmFileRecList() {
    }

    public int getCount() {
        throw EchosUnavailable.error();
    }

    public int size() {
        throw EchosUnavailable.error();
    }

    public XtParadigmFileRec get(int index) {
        throw EchosUnavailable.error();
    }
}
