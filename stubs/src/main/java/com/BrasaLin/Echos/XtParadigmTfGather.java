/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** A gather read from an ECHOS trace file. Never produced without ECHOS. */
public class XtParadigmTfGather {

    private XtParadigmTfGather() {
    }

    public int findHeader(String name) {
        throw EchosUnavailable.error();
    }

    public int getHeaderType(String name) {
        throw EchosUnavailable.error();
    }

    public int getSampleCount() {
        throw EchosUnavailable.error();
    }

    public int getTraceCount() {
        throw EchosUnavailable.error();
    }

    public int getInt(int trace, int index) {
        throw EchosUnavailable.error();
    }

    public float getFloat(int trace, int index) {
        throw EchosUnavailable.error();
    }

    public double getDouble(int trace, int index) {
        throw EchosUnavailable.error();
    }

    public double getSampleInterval() {
        throw EchosUnavailable.error();
    }

    public void readSamples(int trace, ModelCollection cache, int sampleCount) {
        throw EchosUnavailable.error();
    }
}
