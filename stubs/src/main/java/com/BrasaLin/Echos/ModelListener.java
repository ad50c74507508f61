/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** Value types of ECHOS trace headers, as returned by a gather's header type query. */
public interface ModelListener {

    int XtTypeInt = 1;
    int XtTypeFloat = 2;
    int XtTypeDouble = 3;
}
