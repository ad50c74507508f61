package com.BrasaLin.Job;

/**
 * The states a queued job passes through. A record is saved with its state's name, so the names are the
 * stored form; the job list also filters by state ({@link JobManager#listFiles(JobFilter)}).
 */
public enum JobFilter {
    /** queued, not started yet */
    Created,
    /** its thread is running */
    Working,
    /** execute() returned normally */
    FinishedSuccess,
    /** execute() threw; the record keeps the exception */
    FinishedFailure,
    /** the user stopped it before it was done */
    FinishedHalted
}
