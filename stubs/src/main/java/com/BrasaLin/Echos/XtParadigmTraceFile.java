/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** An ECHOS trace file of one file record. Without ECHOS nothing can be opened or read. */
public class XtParadigmTraceFile {

    public XtParadigmTraceFile(XtParadigmFileRec record) {
        throw EchosUnavailable.error();
    }

    public int getSampleCount() {
        throw EchosUnavailable.error();
    }

    public int getStatus() {
        throw EchosUnavailable.error();
    }

    public boolean open() {
        throw EchosUnavailable.error();
    }

    public String getPath() {
        throw EchosUnavailable.error();
    }

    public long getTraceCount() {
        throw EchosUnavailable.error();
    }

    public void configure(String option) {
        throw EchosUnavailable.error();
    }

    public void select(String selection) {
        throw EchosUnavailable.error();
    }

    public void readTrace(ModelCollection cache, int sampleCount, int firstSample, XtTraceHeader header, long traceIndex) {
        throw EchosUnavailable.error();
    }
}
