package com.BrasaLin.Job;

/** Told when a job's record changes (queued, started, finished). */
public interface JobListener {

    /** @param oldState the record before the change, null for a new job; @param newState the record now */
    void onJobChanged(String jobId, JobRecord oldState, JobRecord newState);
}
