/*
 * Holds what the ECHOS import wizard's pages choose, as public fields that each page reads and
 * writes directly, so a later page sees what an earlier page set. The survey and the data file
 * stay null until a page opens them, and the layout fields start from the defaults shown.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.BrasaLin.Echos.TraceSource;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;

import java.util.ArrayList;

/**
 * What the pages of the ECHOS import wizard choose: the survey, line and fold to read (ImportKeyPage), the trace
 * files of that survey (ImportSelectionPage) and how the traces are laid out and limited (EchoImportPanel).
 */
public class EchoImportSettings {

    // --- survey (ImportKeyPage) ---
    public String surveyName = "";
    public String lineName = "";
    /**
     * Starts at 0, Java's default for an int field, until a page sets it.
     */
    public int foldNumber;
    /** the opened survey; null until ImportKeyPage opens it */
    public XtParadigmSurvey survey;

    // --- trace files (ImportSelectionPage) ---
    /** selected rows of the survey's record table; null when the survey changed */
    public int[] selectedRows;
    /** XML description of every accepted trace file, as built by TraceFileXml */
    public ArrayList<String> calcItem = new ArrayList<>();
    /** the trace file checked last */
    public TraceSource traceFile;

    // --- layout (EchoImportPanel; same meaning as in the SEG-Y import) ---
    public ArrayList<SegyImportSettings.Layout> entries = new ArrayList<>();
    public String description = "";
    public boolean strict;
    /**
     * A fresh settings object starts with a fold of 2.
     */
    public int fold = 2;
    public boolean visible;
    /**
     * Starts at 2000 while minOffset starts at 100, so a fresh settings object has minOffset below
     * maxOffset.
     */
    public float maxOffset = 2000.0f;
    public float spacing = 4.0f;
    public boolean smooth;
    /**
     * Starts at 0, Java's default for a float field, while maxValue starts at 20000.
     */
    public float minValue;
    public float maxValue = 20000.0f;
    public boolean reverse;
    public float minOffset = 100.0f;
    public float maxTime = 5000.0f;
    public boolean sorted;
    /**
     * The x step starts ten times the y step: 100 against 10.
     */
    public float stepX = 100.0f;
    public float stepY = 10.0f;

    /** retries recorded by the selection page after a failed check */
    private static int failedChecks;

    /**
     * Guard of ImportSelectionPage: 0, so every selected file is checked. The count that the
     * page records goes to {@link #failedChecks} and does not change this value.
     */
    public static int retryCount() {
        return 0;
    }

    /** Records how many checks of the selection page have failed. */
    public static void setRetryCount(int count) {
        failedChecks = count;
    }

    /** the ECHOS data file whose trace header names the layout rows offer; null while none is open */
    public com.BrasaLin.Echos.XtParadigmDataFile dataFile;
}
