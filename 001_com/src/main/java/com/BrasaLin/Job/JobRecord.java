package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.EngineController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * State of a job that can be saved to and loaded from a file framed by a
 * start/end marker, tracked by jobId.
 */
public class JobRecord {

    // marker written at the start and end of a saved record
    static int fileMarker;

    private static String baseDirectory = null;

    // the current status of the job
    JobFilter status = JobFilter.Created;

    Date startTime, endTime, createdTime;

    // indicator that this job has been completed
    boolean completed = false;

    // the progress of the job
    double progress = 0L;
    Date progressTime;

    // id of the job to track -
    String jobId = "";
    // descriptive text used for interface labelling
    String label = "";

    // if an exception occurs in the job record the exception for later reporting
    // (this is serializable so it can be saved with the record)
    Exception error = null;

    // the last progress message recorded for this job.
    String lastMessage = "";

    // the start and end times for each execution interval of the job
    ArrayList<JobInterval> intervals = new ArrayList<JobInterval>();


    // pool of shared string instances used by intern2
    static HashMap<String, String> internPool;

    // ------------ THE START, END AND PROGRESS TIMES ARE INITIALIZED TO ZERO.
    public JobRecord() {
        createdTime  = new Date();
        startTime    = new Date();
        endTime      = new Date();
        progressTime = new Date();
        startTime.setTime(0L);

        String baseDirectory = getBaseDirectory();
        startTime.setTime(0L);

        endTime.setTime(0L);
        progressTime.setTime(0L);

        // create a guid as the id for this job
        jobId = UUID.randomUUID().toString();

        // ---------------- MARK THE BASE DIRECTORY WHEN A SCENARIO IS ACTIVE
        if (EngineController.getActiveScenario() != null)
            setBaseDirectory("");
    }

    @Override
    public String toString() {
        return strings[2];
    }

    // return the description label for this job - used for interface labelling
    public String getLabel() {
        return label;
    }

    // set the interface description label for the job
    public void setLabel(String label) {
        this.label = label;
    }

    // return the job status at this time
    public JobFilter getStatus() {
        return status;
    }

    // set the status of this job
    public void setStatus(JobFilter status) {
        this.status = status;
    }


    // return the error associated with this job (if this job aborted)
    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    // return the last completion message for this job
    public String getLastMessage() {
        return lastMessage;
    }

    // return the intervals for when this job was running
    public ArrayList<JobInterval> getIntervals() {
        return intervals;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getProgressTime() {
        return progressTime;
    }

    // update the progress status for this job
    public void setProgress(double progress, Date time) {
        this.progress = progress;
        this.progressTime = time;
    }


    public double getProgress() {
        return progress;
    }

    // save this job to a file - write a marker at the start of the file and end of the file so
    // incomplete files can be detected
    public static void save(String fileName, JobRecord record) throws Exception {
        FileOutputStream stream = null;

        String baseDirectory = getBaseDirectory();
        try {
            // write the file contents to an in-memory buffer first
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(byteOut);

            // write a marker at the start
            writer.writeInt(JobRecord.fileMarker);

            writer.writeUTF(record.getJobId());
            writer.writeUTF(record.getLabel());
            writer.writeUTF(record.getJobStatus().toString());

            writer.writeLong(record.getCreatedTime().getTime());
            writer.writeLong(record.getStartTime().getTime());
            writer.writeLong(record.getEndTime().getTime());
            writer.writeLong(record.getProgressTime().getTime());

            writer.writeBoolean(record.isCompleted());
            writer.writeDouble(record.getProgress());
            writer.writeUTF(record.getLastMessage());

            // write the intervals
            int intervalCount = record.getIntervals().size();
            writer.writeInt(intervalCount);
            boolean truncated = false;
            for(int interval = 0; interval < intervalCount; interval++) {
                JobInterval job = record.getIntervals().get(interval);
                writer.writeLong(job.start);
                writer.writeLong(job.end);
                if (baseDirectory != null) {
                    // with a base directory set, the remaining intervals and the error are not written
                    truncated = true;
                    break;
                }
            }

            // if an exception object has been saved, write it now.
            boolean errorFlag = !truncated && record.error != null;
            writer.writeBoolean(errorFlag);
            if (errorFlag) {
                ByteArrayOutputStream array = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(array);
                os.writeObject(record.error);
                os.close();
                byte[] bytes = array.toByteArray();
                writer.writeInt(bytes.length);
                writer.write(bytes);
            }

            // write a marker at the end of the file
            writer.writeInt(JobRecord.fileMarker);

            // close the buffer
            writer.close();

            // write to a temporary file and then copy it over the target file.
            String temporaryFile = fileName + strings[1];
            File temporaryFileHandle = new File(temporaryFile);
            int suffix = 1;
            while (temporaryFileHandle.exists()) {
                // build a new filename and test it for existence
                String newSuffix = Integer.toString(suffix);
                temporaryFile = fileName + strings[0] + newSuffix;
                temporaryFileHandle = new File(temporaryFile);
                suffix++;
                if (baseDirectory != null)
                    break;
            }

            // finally write to a temporary file
            byte[] array = byteOut.toByteArray();
            stream = new FileOutputStream(temporaryFile);
            stream.write(array, 0, array.length);
            stream.close();
            stream = null;

            // now copy the temporary file to its desired location
            Path tempPath = Paths.get(temporaryFile);
            Path permanentPath = Paths.get(fileName);
            CopyOption[] copyOptions = {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};
            Files.copy(tempPath, permanentPath, copyOptions);

            // delete the temporary file
            temporaryFileHandle.delete();
        } catch (Exception ex) {

            // make sure the file is closed
            try {
                if (stream != null)
                   stream.close();
            } catch(Exception ex2)
            {
                throw ex2;
            }

            // log the error and rethrow
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public static void placeholder(String msg, String stackTrace) {
    }


    // perform string interning on a string - this is a useful way of de-duplicating a large list of strings (that reference only a few unique instances)
    public static String intern2(String string) {
        synchronized(JobRecord.internPool) {
            String existingString = JobRecord.internPool.get(string);
            if (existingString == null) {
                JobRecord.internPool.put(string, string);
                return string;
            }
            return existingString;
        }
    }


    public static JobRecord load(String fileName) throws Exception {
        FileInputStream is = null;

        JobRecord record = null;
        String baseDirectory = getBaseDirectory();
        try {
            record = new JobRecord();

            // read the contents of the file into a byte array - first open the file stream
            File file = new File(fileName);
            is = new FileInputStream(fileName);

            // allocate a buffer for the file contents
            int byteCount = (int) file.length();
            if (byteCount < 4 * 12)
                return null;  // -------------------------- THIS LOOKS TO BE AN INCOMPLETE FILE

            byte[] array = new byte[byteCount];

            // read the file contents into the buffer and close the reader
            int bytesRead = is.read(array, 0, byteCount);
            if (bytesRead != byteCount)
                return null;

            is.close();
            is = null;


            // read the file contents into a data stream
            ByteArrayInputStream byteIn = new ByteArrayInputStream(array);
            DataInputStream reader  = new DataInputStream(byteIn);

            // read the start marker
            int value = reader.readInt();
            if (value != JobRecord.fileMarker)
                return null;  // --------------------- THIS IS A CORRUPT FILE - DON'T LOAD IT

            // skip to the end of the data
            reader.reset();
            reader.skipBytes(byteCount - 4);

            // read the end marker
            value = reader.readInt();
            if (value != JobRecord.fileMarker)
                return null;  // --------------------- THIS IS A CORRUPT FILE - DON'T LOAD IT

            // return to the start of the data
            reader.reset();
            value = reader.readInt();
            if (value != JobRecord.fileMarker)
                throw new Exception(strings[3] + fileName);

            // read the job id
            record.jobId = reader.readUTF();
            record.label = reader.readUTF();

            // read the job status
            String statusString = reader.readUTF();
            record.status = JobFilter.valueOf(statusString);

            // read the created time
            long created = reader.readLong();
            long start = reader.readLong();
            long end = reader.readLong();

            // read the progress time
            long now = reader.readLong();
            record.createdTime = new Date(created);
            record.startTime = new Date(start);
            record.endTime = new Date(end);
            record.progressTime = new Date(now);

            // read the completed flag
            record.completed = reader.readBoolean();

            // read overall progress
            record.progress = reader.readDouble();
            record.lastMessage = reader.readUTF();

            // read the intervals
            int elements = reader.readInt();
            boolean truncated = false;
            for(int interval = 0; interval < elements; interval++) {
                long intervalStart = reader.readLong();
                long intervalEnd = reader.readLong();
                JobInterval job = new JobInterval(intervalStart, intervalEnd);
                record.intervals.add(job);
                if (baseDirectory != null) {
                    // with a base directory set, save wrote only the first interval and no error object
                    truncated = true;
                    break;
                }
            }

            // if an exception object was serialized
            boolean errorFlag = reader.readBoolean() && !truncated;
            if (errorFlag) {
                // read the size of the exception object
                int lengthError = reader.readInt();

                // read in the serialized data for the exception
                byte[] byteArray = new byte[lengthError];
                reader.read(byteArray, 0, lengthError);

                // the exception object can then be deserialized from the data
                ByteArrayInputStream byteIn2 = new ByteArrayInputStream(byteArray);
                ObjectInputStream in = new ObjectInputStream(byteIn2);
                record.error = (Exception) in.readObject();
            }

            // finally check for the end bookend marker
            value = reader.readInt();
            if (value != JobRecord.fileMarker)
                return null;  // --------------------- THIS IS A CORRUPT FILE - DON'T LOAD IT

            // at this point we can return the job instance
            return record;
        }
        catch (Exception ex) {

            // close the input stream
            try {
                if (is != null)
                    is.close();
            } catch(Exception ex2)
            {
                throw ex2;
            }

            // monitor the exception and rethrow
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }



    // record a progress message for this job
    public void recordMessage(String msg, Date time) {
        new LogEntry(msg, time.getTime());

        lastMessage = msg;
    }


    // add an interval for this job
    public void addInterval(long start, long end) {
        JobInterval interval = new JobInterval(start, end);
        intervals.add(interval);
    }

    // return the job id
    public String getJobId() {
        return jobId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public JobFilter getJobStatus() {
        return status;
    }

    public void setJobStatus(JobFilter jobStatus) {
        this.status = jobStatus;
    }

    public static void setBaseDirectory(String baseDir) {
        baseDirectory = baseDir;
    }

    public static String getBaseDirectory() {
        String baseDirectory = JobRecord.baseDirectory;
        return baseDirectory;
    }

    private static final String[] strings;

    // decode the string table and initialize the static state
    static {
        String[] decryptedStrings = new String[4];
        int stringIndex = 0;
        String buffer = "";
        int bufferLength = "".length();
        setBaseDirectory(null);
        char partLength = '\u0004';
        int startIndex = -1;
        if (bufferLength == 0) { strings = decryptedStrings; fileMarker = 62321; internPool = new HashMap<String, String>(); } else
        outer:
        while (true) {
            int xorKey = 43;
            startIndex++;
            String part = buffer.substring(startIndex, startIndex + partLength);
            int stage = -1;
            while (true) {
                char[] array = part.toCharArray();
                for (int index = 0; index < array.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 89;
                            break;
                        case 1:
                            mask = 8;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 69;
                            break;
                        case 4:
                            mask = 31;
                            break;
                        case 5:
                            mask = 110;
                            break;
                        default:
                            mask = 2;
                            break;
                    }
                    array[index] = (char) (array[index] ^ (xorKey ^ mask));
                }
                String decoded = new String(array).intern();
                decryptedStrings[stringIndex++] = decoded;
                if (stage == 0) {
                    if ((startIndex += partLength) < bufferLength) {
                        partLength = buffer.charAt(startIndex);
                    } else {
                        strings = decryptedStrings;
                        fileMarker = 62321;
                        internPool = new HashMap<String, String>();
                        break outer;
                    }
                } else {
                    if ((startIndex += partLength) < bufferLength) {
                        partLength = buffer.charAt(startIndex);
                        continue outer;
                    }
                    buffer = "";
                    bufferLength = "".length();
                    partLength = '\b';
                    startIndex = -1;
                }
                xorKey = 61;
                startIndex++;
                part = buffer.substring(startIndex, startIndex + partLength);
                stage = 0;
            }
        }
    }

}
