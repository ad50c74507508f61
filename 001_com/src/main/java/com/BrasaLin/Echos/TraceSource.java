/*
 * Immutable bundle describing one chosen ECHOS trace file. The header state, file object, survey,
 * line, file name, trace index, channel and fold are all fixed at construction. The study list, by
 * contrast, is fetched from EchosLoader on each call rather than stored.
 */
package com.BrasaLin.Echos;

import com.BrasaLin.Seismic.Echos.StateHolder;

/**
 * An ECHOS trace file chosen for import, with the survey, line, file record and channel it was found by
 * ({@link TraceFileXml#parseTraceFile}) and the header state that maps its headers into ensembles.
 */
public class TraceSource {

    public final StateHolder state;
    public final XtParadigmTraceFile traceFile;
    public final String lineName;
    public final String surveyName;
    public final String fileName;
    public final long traceIndex;
    public final int channel;
    public final int fold;

    public TraceSource(StateHolder state, XtParadigmTraceFile traceFile, String lineName, String surveyName,
            String fileName, long traceIndex, int channel, int fold) {
        this.state = state;
        this.traceFile = traceFile;
        this.lineName = lineName;
        this.surveyName = surveyName;
        this.fileName = fileName;
        this.traceIndex = traceIndex;
        this.channel = channel;
        this.fold = fold;
    }

    /**
     * The study list of the ECHOS environment the file was opened in (null when that environment is not set up);
     * the import checks its state and record count before it accepts the file.
     */
    public XtStudyInfoList getStudyInfoList() {
        // Nothing is cached here: each call asks EchosLoader again, so the result follows the
        // loader's current state rather than the state at construction.
        return EchosLoader.getStudyInfoList();
    }
}
