/*
 * Drives one job on a daemon thread and keeps its record in step: run() marks the record Working,
 * calls execute(), sorts the outcome into one of three finished states, then always runs cleanup
 * and stamps the end time, the running interval and the job's first log message. Every change goes
 * through changed(), which writes the record file before telling the listener. halt() only raises
 * the job's stop flag; the job itself must notice it and return.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.Date;

/**
 * Runs one job and keeps its record: the record goes to Working when the thread starts and to FinishedSuccess,
 * FinishedFailure (with the exception) or FinishedHalted when execute() ends; it is saved to its file at each
 * change and the listener is told.
 */
public class JobThread extends Thread {

    protected final JobBase job;
    protected final JobRecord record;
    protected final String recordPath;
    protected JobListener listener;

    /**
     * @param parameters the job's parameters (given to the job before it runs)
     * @param recordPath the file the record is saved to
     */
    public JobThread(JobBase job, ParameterTree parameters, JobRecord record, String recordPath) {
        super(job.getClass().getSimpleName());
        this.job = job;
        this.record = record;
        this.recordPath = recordPath;
        // Null parameters leave whatever the job already holds.
        if (parameters != null)
            job.setParameters(parameters);
        // A daemon thread, so a running job does not keep the JVM from exiting.
        setDaemon(true);
    }

    /** who is told about the record's changes */
    public void setListener(JobListener listener) {
        this.listener = listener;
    }

    public JobBase getJob() {
        return job;
    }

    public JobRecord getRecord() {
        return record;
    }

    /** asks the job to stop; it ends as FinishedHalted */
    public void halt() {
        job.setStopped(true);
    }

    @Override
    public void run() {
        long started = System.currentTimeMillis();
        try {
            record.setJobStatus(JobFilter.Working);
            record.setStartTime(new Date(started));
            record.setProgress(0, new Date(started));
            record.setError(null);
            changed();
            job.resetTimer();
            job.execute();
            // A job that returns after halt() ends FinishedHalted, keeping the progress it reached
            // and completed false; if it throws instead, the catch below records FinishedFailure.
            record.setJobStatus(job.isStopped() ? JobFilter.FinishedHalted : JobFilter.FinishedSuccess);
            record.setCompleted(!job.isStopped());
            record.setProgress(job.isStopped() ? job.getProgress() : 100.0, new Date());
        } catch (Exception ex) {
            record.setJobStatus(JobFilter.FinishedFailure);
            record.setError(ex);
            record.setProgress(job.getProgress(), new Date());
            ExceptionMonitor.add(ex);
        } finally {
            try {
                job.cleanup();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            // Runs whether execute succeeded or not; a failing cleanup is only reported and does
            // not change the status already set.
            long ended = System.currentTimeMillis();
            record.setEndTime(new Date(ended));
            record.addInterval(started, ended);
            if (!job.getLogModel().isEmpty())
                record.recordMessage(job.getLogModel().get(0), new Date(ended));
            changed();
        }
    }

    /** saves the record and tells the listener */
    protected void changed() {
        try {
            JobRecord.save(recordPath, record);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        if (listener != null)
            listener.onJobChanged(record.getJobId(), null, record);
    }
}
