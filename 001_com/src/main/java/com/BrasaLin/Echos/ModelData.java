/*
 * Mutable holder filled field by field; strings start empty, never null, so a partial read still
 * leaves usable defaults.
 */
package com.BrasaLin.Echos;

/** Identification of one ECHOS trace file, as read back from its XML description by TraceFileXml. */
public class ModelData {

    public String lineName = "";
    public String surveyName = "";
    public String fileName = "";
    public int channel;
    /** fold of the file; -1 when the description gives none */
    public int fold = -1;
    public long traceIndex;
}
