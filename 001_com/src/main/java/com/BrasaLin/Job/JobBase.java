package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Tools.Tools_Strings;

import javax.swing.DefaultListModel;

/**
 * Base class for jobs. Holds progress, timing, log lines, parameters and
 * stop-request state.
 */
public abstract class JobBase {

    // the time when this job was started - used to compute durations
    protected long startMillis;
    // flag to indicate whether this job has been stopped by the user
    protected boolean stopped;
    protected ParameterTree parameters;
    protected String title = null;
    // the current progress of the task
    protected double progress;
    // separator placed between the timestamp and the text of a log message
    private static final String logPrefix;
    // list of log elements
    protected DefaultListModel<String> logModel;
    // value produced by this job - this may be null
    protected Object result;

    // lines of text that can be reported for this job
    protected String[] logLines = new String[5];

    public JobBase() {
        startMillis = System.currentTimeMillis();
        stopped = false;
        parameters = new ParameterTree();
        progress = 0.0;  // 0 percent when created
        logModel = new DefaultListModel<String>();
    }

    // reset the start time of this job to the current time (fresh timer)
    public void resetTimer() {
        startMillis = System.currentTimeMillis();
    }

    // return the number of seconds that have elapsed since the job was created
    // or the timer was last reset. this is used to compute the current run
    // time of the job.
    public long getElapsedSeconds() {
        long elapsedSeconds = (System.currentTimeMillis() - startMillis)  / 1000L;
        return elapsedSeconds;
    }

    // subclasses must return the descriptive name of the job
    public abstract String getJobName();

    public synchronized double getProgress() {
        return progress;
    }

    public DefaultListModel<String> getLogModel() {
        return logModel;
    }

    // add a message to the job log - prefix the message with a formatted timestamp
    public void log(String message) {

        String baseDirectory = JobRecord.getBaseDirectory();
        try {
            if (message == null)
                return;

            if (message.length() < 1)
                return;

            // default the time to the current execution time of the job
            String messageTime = Tools_Strings.runTimeMessage((int) getElapsedSeconds());

            // format the complete log message
            String logMessage = messageTime + JobBase.logPrefix + message;

            logModel.add(0, logMessage);

            // remove any items from the end of the list that are in excess
            while (logModel.size() > 500) {
                logModel.remove(logModel.size() - 1);
                if (baseDirectory == null)
                    continue;
                else
                    break;
            }
        } catch(Exception ex) {
        }
    }

    public synchronized String getLogLine(int line) {

        try {
            // if the request falls outside of the boundaries of lines to report, then return empty text
            if (line < 0 || line >= this.logLines.length)
                return " ";

            // return the requested line
            String lineText = this.logLines[line];
            if (lineText == null)
                return " ";

            // finally return this line of text
            return lineText;
        } catch(Exception ex) {

            // if anything went wrong then return an empty string
            return " ";
        }

    }

    // each subclass must implement the execute method that will perform the work of the job - if the job encounters an
    // exception, it is thrown to the caller
    public abstract void execute() throws Exception;

    // each subclass also overrides this method to cleanup any objects associated with
    // the work of the job
    public abstract void cleanup();

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public ParameterTree getParameters() {
        return parameters;
    }

    public void setParameters(ParameterTree parameters) {
        this.parameters = parameters;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    // decode the log prefix
    static {
        char[] decryptKey = "".toCharArray();
        for (int index = 0; index < decryptKey.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 17;
                    break;
                case 4:
                    mask = 40;
                    break;
                case 5:
                    mask = 14;
                    break;
                default:
                    mask = 120;
                    break;
            }
            decryptKey[index] = (char) (decryptKey[index] ^ (41 ^ mask));
        }
        logPrefix = new String(decryptKey).intern();
    }

}
