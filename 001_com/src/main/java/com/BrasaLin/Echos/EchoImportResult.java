package com.BrasaLin.Echos;

/** Counts of one geometry import from an ECHOS queue into a project table ({@link ApplicationRegistry#importTables}). */
public class EchoImportResult {
    /** rows of the whole table */
    public int totalCount;
    /** rows of the line's table */
    public int labelCount;
    /** line rows whose record name the queue holds */
    public int matchedCount;
    /** line rows left out: no name, or a name the queue does not hold */
    public int skippedCount;
}
