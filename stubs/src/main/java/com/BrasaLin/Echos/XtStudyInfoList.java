/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** The studies stored in ECHOS. No ECHOS here, so there is no list to read. */
public class XtStudyInfoList {

    private XtStudyInfoList() {
    }

    public boolean getInitError() {
        throw EchosUnavailable.error();
    }

    public void release() {
        throw EchosUnavailable.error();
    }

    public long getRecordCount() {
        throw EchosUnavailable.error();
    }
}
