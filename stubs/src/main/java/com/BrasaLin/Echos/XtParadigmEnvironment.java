/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** The ECHOS session environment. Without ECHOS it can't be initialised. */
public class XtParadigmEnvironment {

    /** Starts the ECHOS environment; here always fails with code 1. */
    public Result initialize(XtStringList arguments) {
        return new Result(1, EchosUnavailable.MESSAGE);
    }

    public XtStudyInfoList getStudyInfoList() {
        throw EchosUnavailable.error();
    }
}
