/*
 * Holds one packed trace and its three header words until it is written.
 */
package com.BrasaLin.Seismic;

/**
 * A trace of a seismic line waiting to be written to its station's file: the samples packed as 16-bit integers
 * (sample value = packed value / {@link #scale}) and three header words (shot, receiver and CDP number).
 */
public class TraceBuffer {

    /**
     * Example: with scale 100 a sample of 1.25 is packed as 125.
     */
    public short[] samples;
    /** packed value = sample value * scale */
    public float scale = 1f;
    public int headerA;
    public int headerB;
    public int headerC;
}
