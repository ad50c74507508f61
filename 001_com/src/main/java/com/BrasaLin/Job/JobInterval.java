/*
 * Plain holder with public fields; nothing checks that end is not before start.
 */
package com.BrasaLin.Job;

/** One span of time (milliseconds since the epoch) in which a job was running. */
public class JobInterval {

    public long start;
    public long end;

    public JobInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
