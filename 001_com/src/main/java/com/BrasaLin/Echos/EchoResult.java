package com.BrasaLin.Echos;

/** Counts of one geometry transfer of a line into an ECHOS queue ({@link ApplicationRegistry#process}). */
public class EchoResult {
    /** rows of the whole table */
    public int total;
    /** rows of the line's table */
    public int index;
    /** line rows whose record the queue holds */
    public int found;
    /** line rows whose record the queue lacks */
    public int missing;
}
