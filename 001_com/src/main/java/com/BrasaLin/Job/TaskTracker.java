package com.BrasaLin.Job;

import java.util.ArrayList;

/** The job threads started in this program. */
public interface TaskTracker {

    /** the threads that are still running */
    ArrayList<JobThread> running();

    /** waits until no tracked thread runs any more, at most timeoutMillis (0: no limit); true when all ended */
    boolean waitForAll(long timeoutMillis) throws InterruptedException;
}
