/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** An ECHOS survey opened by full line name. Without ECHOS it is never valid and grants no access. */
public class XtParadigmSurvey {

    private final String fullLineName;

    public XtParadigmSurvey(String fullLineName, int accessMode) {
        this.fullLineName = fullLineName;
    }

    /** Whether the given ECHOS user may open the survey; no user may without ECHOS. */
    public static boolean isAllowed(String key, String user) {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public String getMessage() {
        return EchosUnavailable.MESSAGE;
    }

    public int getLineCount() {
        throw EchosUnavailable.error();
    }

    public XtLineInfo getLineInfo(int index) {
        throw EchosUnavailable.error();
    }

    public XtParadigmFileRecList getFileRecList() {
        throw EchosUnavailable.error();
    }
}
