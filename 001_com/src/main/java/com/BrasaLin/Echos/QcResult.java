package com.BrasaLin.Echos;

/** Counts of one check of a line's geometry against an ECHOS queue ({@link ApplicationRegistry#runQc}). */
public class QcResult {
    /** rows of the line's table, each of which the queue should hold */
    public int expectedCount;
    /** line rows with a name that the queue does not hold */
    public int failedCount;
    /** line rows without a record name */
    public int incompleteCount;
    /** queue records that no line row names */
    public int nullCount;
}
