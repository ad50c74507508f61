/*
 * Keeps a folder-based job queue. enqueue writes a job's request, parameters and record files,
 * listFiles and fetchRecord read the records back, runJob builds the job object from the request
 * and starts a JobThread on it, and dequeue deletes the files. The client is itself the listener
 * of the threads it starts, so record changes pass through onJobChanged. That method remembers
 * each job's last record in lastSeen and forwards the change to the listeners of that job and of
 * all jobs. Methods that change the queue or the listener map lock the client; listeners are
 * called outside that lock.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ClassNames;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The job queue kept in one folder. A queued job is three files named after the job: the request (class and
 * label), its parameters and its record ({@link JobRecord}). Jobs are run from these files, in threads of this
 * program; every change of a record is passed to the listeners attached to that job (or to all jobs, name "").
 */
public class JobClient implements JobListener {

    public static final String REQUEST_SUFFIX = ".job";
    public static final String PARAMETERS_SUFFIX = ".parameters";
    public static final String RECORD_SUFFIX = ".record";

    protected static final String CLASS_KEY = "class";
    protected static final String LABEL_KEY = "label";

    protected final File folder;
    /**
     * The key "" holds listeners of all jobs. A listener added twice is kept twice.
     */
    protected final HashMap<String, ArrayList<JobListener>> listeners = new HashMap<String, ArrayList<JobListener>>();
    /**
     * Holds the last record reported per job, used as the old state when a change arrives without
     * one.
     */
    protected final HashMap<String, JobRecord> lastSeen = new HashMap<String, JobRecord>();

    /** @param folder the queue folder (made when missing) */
    public JobClient(String folder) throws Exception {
        this.folder = new File(folder);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!this.folder.isDirectory() && !this.folder.mkdirs())
            throw new Exception("Cannot create the job queue folder " + folder);
    }

    public String getFolder() {
        return folder.getPath();
    }

    protected String path(String name, String suffix) {
        // The name "job1" with the record suffix gives the path "folder/job1.record".
        return new File(folder, name + suffix).getPath();
    }

    /** writes the request, its parameters and a new record (Created) into the queue folder */
    public synchronized void enqueue(JobRequest request) throws Exception {
        ParameterTree description = new ParameterTree();
        description.string_put(CLASS_KEY, request.getClassLabel());
        description.string_put(LABEL_KEY, request.getLabel());
        // The request file holds only class and label; the job's name is the file name.
        description.save(path(request.getName(), REQUEST_SUFFIX));
        request.getParameters().save(path(request.getName(), PARAMETERS_SUFFIX));

        JobRecord record = new JobRecord();
        record.jobId = request.getName();
        record.setLabel(request.getLabel());
        // Created is the state isEnqueued and listFiles(Created) look for.
        record.setJobStatus(JobFilter.Created);
        JobRecord.save(path(request.getName(), RECORD_SUFFIX), record);
        // The old state is null because the job did not exist before.
        onJobChanged(request.getName(), null, record);
    }

    /** takes a job that is not running out of the queue (its files are deleted) */
    public synchronized void dequeue(JobRequest request) throws Exception {
        JobRecord record = fetchRecord(request.getName());
        // A job without a readable record is deleted too.
        if (record != null && record.getJobStatus() == JobFilter.Working)
            throw new Exception("The job " + request.getLabel() + " is running");
        for (String suffix : new String[] { REQUEST_SUFFIX, PARAMETERS_SUFFIX, RECORD_SUFFIX })
            new File(path(request.getName(), suffix)).delete();
        lastSeen.remove(request.getName());
        // A null new state tells listeners the job is gone.
        onJobChanged(request.getName(), record, null);
    }

    /** true while the request is in the queue and has not been started */
    public boolean isEnqueued(JobRequest request) throws Exception {
        // The request file must exist as well as a Created record.
        if (!new File(path(request.getName(), REQUEST_SUFFIX)).isFile())
            return false;
        JobRecord record = fetchRecord(request.getName());
        return record != null && record.getJobStatus() == JobFilter.Created;
    }

    /** @param jobName the job to follow, "" for every job */
    public synchronized void attachListener(String jobName, JobListener listener) {
        // A null name is stored as "", so the listener hears about every job.
        listeners.computeIfAbsent(jobName == null ? "" : jobName, k -> new ArrayList<JobListener>()).add(listener);
    }

    public synchronized boolean hasListener(String jobName, JobListener listener) {
        ArrayList<JobListener> list = listeners.get(jobName == null ? "" : jobName);
        return list != null && list.contains(listener);
    }

    /** passes the current record of every queued job to the listener */
    public void dispatch(JobListener listener) throws Exception {
        for (String name : listAll())
            listener.onJobChanged(name, null, fetchRecord(name));
    }

    /** the names of the queued jobs, oldest first */
    public ArrayList<String> listAll() throws Exception {
        return listFiles(null);
    }

    /** the names of the queued jobs whose record is in the given state (all jobs for null), oldest first */
    public ArrayList<String> listFiles(JobFilter filter) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        HashMap<String, Long> created = new HashMap<String, Long>();
        // Jobs are found by their request file; an unreadable folder gives null and an empty list.
        File[] files = folder.listFiles((dir, n) -> n.endsWith(REQUEST_SUFFIX));
        if (files == null)
            return names;
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - REQUEST_SUFFIX.length());
            JobRecord record = fetchRecord(name);
            // Jobs without a readable record are skipped, even when no filter is given.
            if (record == null || (filter != null && record.getJobStatus() != filter))
                continue;
            names.add(name);
            created.put(name, record.getCreatedTime().getTime());
        }
        // Ties are ordered by name: c created at 50 and a and b at 100 give c, a, b.
        names.sort(Comparator.comparing((String n) -> created.get(n)).thenComparing(n -> n));
        return names;
    }

    /** the saved record of a job, null when there is none or it is being written (a torn file) */
    public JobRecord fetchRecord(String name) throws Exception {
        File file = new File(path(name, RECORD_SUFFIX));
        if (!file.isFile())
            return null;
        try {
            // An IOException is taken to mean the file is half written; other exceptions are
            // thrown.
            return JobRecord.load(file.getPath());
        } catch (java.io.IOException beingWritten) {
            return null;
        }
    }

    /**
     * Starts a queued job in its own thread: its class is made from the request, its parameters read from the
     * queue folder. A job that is running already is left alone.
     */
    public synchronized JobThread runJob(String name) throws Exception {
        ParameterTree description = new ParameterTree();
        description.read(path(name, REQUEST_SUFFIX));
        JobRecord record = fetchRecord(name);
        if (record == null)
            throw new Exception("The job " + name + " has no record");
        // A job already Working returns null, so no second thread is started for it.
        if (record.getJobStatus() == JobFilter.Working)
            return null;

        String classLabel = description.string_get(CLASS_KEY, "");
        // The class must have a no-argument constructor; the label is resolved through ClassNames
        // first.
        Object object = Class.forName(ClassNames.resolve(classLabel)).getDeclaredConstructor().newInstance();
        if (!(object instanceof JobBase))
            throw new Exception(classLabel + " is not a job");
        JobBase job = (JobBase) object;
        job.setTitle(record.getLabel());

        ParameterTree parameters = new ParameterTree();
        File parameterFile = new File(path(name, PARAMETERS_SUFFIX));
        // A job without a parameter file runs with an empty parameter tree.
        if (parameterFile.isFile())
            parameters.read(parameterFile.getPath());

        // The thread gets the record path to write its changes to, and this client as listener so
        // those changes reach onJobChanged.
        JobThread thread = new JobThread(job, parameters, record, path(name, RECORD_SUFFIX));
        thread.setListener(this);
        // The thread is registered before it starts, so a running job is always in the list.
        JobManager.getInstance().runningTasks.add(thread);
        thread.start();
        return thread;
    }

    /** passes a change to the listeners of that job and to those of all jobs */
    @Override
    public void onJobChanged(String jobId, JobRecord oldState, JobRecord newState) {
        ArrayList<JobListener> targets = new ArrayList<JobListener>();
        JobRecord previous;
        synchronized (this) {
            // A given old state wins over lastSeen. A null new state leaves the lastSeen entry in
            // place; dequeue removes it itself.
            previous = oldState != null ? oldState : lastSeen.get(jobId);
            if (newState != null)
                lastSeen.put(jobId, newState);
            // Listeners of all jobs come first, then the job's own. One attached to both is called
            // twice, and a null or empty id reaches only listeners of all jobs.
            if (listeners.containsKey(""))
                targets.addAll(listeners.get(""));
            if (jobId != null && !jobId.isEmpty() && listeners.containsKey(jobId))
                targets.addAll(listeners.get(jobId));
        }
        // The calls run after the lock is released, so a slow listener does not hold up the locked
        // methods.
        for (JobListener listener : targets) {
            try {
                listener.onJobChanged(jobId, previous, newState);
            } catch (Exception ex) {
                // A failing listener is recorded and does not stop the rest.
                ExceptionMonitor.add(ex);
            }
        }
    }
}
