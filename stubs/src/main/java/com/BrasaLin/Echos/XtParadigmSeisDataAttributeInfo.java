/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** Description of one seismic data attribute of ECHOS. Never produced without ECHOS. */
public class XtParadigmSeisDataAttributeInfo {

    private XtParadigmSeisDataAttributeInfo() {
    }

    public String getGroup() {
        throw EchosUnavailable.error();
    }

    public String getKind() {
        throw EchosUnavailable.error();
    }

    public String getDescription() {
        throw EchosUnavailable.error();
    }

    public String getLabel() {
        throw EchosUnavailable.error();
    }

    public int getStart() {
        throw EchosUnavailable.error();
    }

    public int getEnd() {
        throw EchosUnavailable.error();
    }

    public int getStep() {
        throw EchosUnavailable.error();
    }

    public int getCount() {
        throw EchosUnavailable.error();
    }

    public int getTotal() {
        throw EchosUnavailable.error();
    }
}
