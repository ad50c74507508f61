package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Data.Sort.SortEntry2;
import com.BrasaLin.Data.Sort.TraceHeader;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/******************************************************************************************
 * Class ExternalTraceSort - Sort the input trace table externally (using work files rather
 * than memory).  This enables sorting a large trace table without running out of memory.
 * Two modes can be specified:  2D sort (Row and Column) and 1D sort (Row only).
 ******************************************************************************************/
public class ExternalTraceSort extends BaseAction {

    /** State variable for this class * */
    private static int[] state;

    /** Decoded string table * */
    private static final String[] STRINGS;

    static {
        setState((int[]) null);
        String[] decoded = new String[24];
        int count = unpack("", '\u0004', 67, decoded, 0);
        unpack("", '\u0005', 33, decoded, count);
        STRINGS = decoded;
    }

    /**************************************************************************************
     * Method unpack - Decode a packed sequence of length-prefixed strings into the target
     * array, starting at the given index
     * 
     * @return int - The next free index in the target array
     **************************************************************************************/
    private static int unpack(String packed, char firstLength, int key, String[] target, int index) {
        int length = firstLength;
        int pos = -1;
        if (packed.length() == 0) return index;
        while (true) {
            pos++;
            target[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length())
                return index;
            length = packed.charAt(pos);
        }
    }

    /**************************************************************************************
     * Method decode - Decode a single string of the string table
     **************************************************************************************/
    private static String decode(String text, int key) {
        char[] chars = text.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 36;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**************************************************************************************
     * class OutputBuffer - Information about work files 
     **************************************************************************************/
    protected class OutputBuffer {
        public String path;                                 /* File path                     */
        public RandomAccessFile file;                       /* File handle                   */
        public int size;                                    /* Output buffer size            */
        public ByteBuffer buffer;                           /* Output buffer                 */
        public int count;                                   /* Number of records buffered    */
    }

    /**************************************************************************************
     * class RunReader - Provides a reader for work files sorted during the run building
     * phase 
     **************************************************************************************/
    protected class RunReader {
        public String path;                                 /* File path                     */
        public RandomAccessFile file;                       /* File handle                   */
        public ByteBuffer buffer;                           /* Input buffer                  */
        public int position;                                /* Next position in buffer       */
        public int buffered;                                /* Number of records in buffer   */
        public int readCount;                               /* Number of records read        */
        public int total;                                   /* Total number of records       */
        private static final String REFILL_FILE_MODE;

        static {
            char[] chars = "".toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (63 ^ mask));
            }
            REFILL_FILE_MODE = new String(chars).intern();
        }

        /**********************************************************************************
         * Method refill() - Refill this reader's buffer from the work file 
         **********************************************************************************/
        public void refill() {

            try {
                position = 0;

                /** Compute how many records to read * */
                buffered = total - readCount;
                buffered = Math.min(buffered, runBufferRecords);
                if (buffered < 1)
                    return;

                /** Open the file and fill the buffer * */
                file = new RandomAccessFile(path, REFILL_FILE_MODE);
                file.seek(readCount * bytesPerRecord);
                file.read(buffer.array(), 0, buffered * bytesPerRecord);
                file.close();

                /** Update for next refill * */
                readCount += buffered;
            }
            catch (Exception err) {

                /** Report error * */
                ExceptionMonitor.add(err);
                buffered = 0;
            }
        }
    }

    /**************************************************************************************
     * class SortedRun - Represents a sorted run (each run is a sorted subset of the trace 
     * table data).  The individual runs are sorted and written to individual work files.
     **************************************************************************************/
    protected class SortedRun {
        public String path;                                 /* File path                     */
        public int recordCount;                             /* Record count                  */
        private static final String RUN_FILE_MODE;

        static {
            char[] chars = "".toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 113;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (85 ^ mask));
            }
            RUN_FILE_MODE = new String(chars).intern();
        }

        /** Constructor * */
        public SortedRun(String pathID, int fileNumber, int count) {

            try {
                recordCount = count;

                /** Sort the buffered data * */
                ArrayList<TraceHeader> sort = new ArrayList<TraceHeader>();
                for (int t = 0; t < recordCount; t++)
                    sort.add(sampleBuffers.get(t));
                Collections.sort(sort, new TraceHeader.TraceHeaderComparator());

                /** Write the records into the sort buffer * */
                for (int t = 0; t < recordCount; t++) {

                    /** Copy the next record to the sort buffer * */
                    TraceHeader record = sort.get(t);
                    record.write(sortBuffer, t * bytesPerRecord);
                }

                /** Write the sort buffer to this run's sort file * */
                path = runDirectory + "" + pathID
                        + Integer.toString(fileNumber);
                RandomAccessFile file = new RandomAccessFile( path, RUN_FILE_MODE );
                file.write(sortBuffer.array(), 0, recordCount * bytesPerRecord);
                file.close();
            }
            catch (Exception err) {

                /** Report error * */
                ExceptionMonitor.add(err);
            }
        }
    }

    /** Sort mode options * */
    public static final int SORT_ROW = 1;
    public static final int SORT_ROW_COLUMN = 2;
    public int mode = SORT_ROW_COLUMN;

    /** Name of the trace attribute by which to sort * */
    public String primaryKey = null;
    public String secondaryKey = null;

    /** Sort parameters * */
    protected String workDirectory = "";
    protected String sortedDataPath = "";
    protected String indexPath = "";
    protected String runDirectory = "";
    protected int samplesPerTrace = 0;

    /** Trace file parameters * */
    protected int bytesPerRecord = 0;

    /** Sort buffer parameters * */
    protected int sortBufferBytes;
    protected ArrayList<TraceHeader> sampleBuffers = new ArrayList<TraceHeader>();

    /** Sort buffer * */
    protected ByteBuffer sortBuffer;

    /** Progress data * */
    protected long rowTotal;
    protected long workTotal;
    protected long recordsWritten = 0;

    /** Output buffer parameters * */
    protected int outputBufferBytes;
    protected int outputBufferRecords;
    protected OutputBuffer outputBuffer = new OutputBuffer();

    /** Run reader parameters * */
    protected int runBufferBytes;
    protected int runBufferRecords;
    protected ArrayList<RunReader> runs = new ArrayList<RunReader>();

    /** Sorted run collection * */
    protected ArrayList<SortedRun> sortedRuns = new ArrayList<SortedRun>();

    /**************************************************************************************
     * Constructor ExternalTraceSort
     * 
     * @param primaryAttribute
     *            Primary sort attribute name
     * @param secondaryAttribute
     *            Secondary sort attribute name
     **************************************************************************************/
    public ExternalTraceSort(String primaryAttribute, String secondaryAttribute) {

        /** Save the attributes * */
        try {
            primaryKey = primaryAttribute;

            /** Set the sort mode * */
            if (secondaryAttribute == null) {
                mode = SORT_ROW;
                secondaryKey = null;
            }
            else {
                mode = SORT_ROW_COLUMN;
                secondaryKey = secondaryAttribute;
            }

            /** Assign descriptive information * */
            enabled = true;
            actionName = STRINGS[0];
            complete = false;
            bufferSize = 1024;
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /**************************************************************************************
     * Method findMaxSamplesPerTrace - Find the largest sample count of all traces
     * 
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void findMaxSamplesPerTrace(IProgressMonitor monitor)
            throws Exception {

        try {
            RefractionSession session = RefractionSession.getInstance();
            ArrayList<RefractionSession.TraceInfo> traceHeaders = session.getTraceInfos();

            samplesPerTrace = 0;
            for (RefractionSession.TraceInfo trace : traceHeaders) {
                int sampleCount = trace.dataset.samplesPerTrace();
                samplesPerTrace = Math.max(sampleCount, samplesPerTrace);
            }
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method buildRuns - Split the trace table into sorted runs written to work files
     * 
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void buildRuns(IProgressMonitor monitor) throws Exception {

        try {
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable traces = session.getTraceData().traceTable();
            rowTotal = traces.rowCount();
            long recordNumber = 0;
            int nextSortSize = 1000;
            long recordTotal = 0;
            int runNumber = 1;
            int nextSortRecord = 0;

            Ensemble asEnsemble = new Ensemble();
            monitor.setMessage_Level1(STRINGS[12]);
            while ((this.cancelled == false)
                    && (recordNumber < traces.rowCount())) {
                /** Create the next ensemble * */
                monitor.setPercentDone(100.0 * recordNumber / traces.rowCount());
                asEnsemble.clearTraces(false);
                System.gc();
                System.gc();
                session.loadTraces(asEnsemble, recordNumber,
                        nextSortSize, true);

                /** Get this ensemble's sort attribute indices * */
                EnsembleHeaderDictionary dictionary = asEnsemble.dictionary();
                int primaryAttrIdx = dictionary.getEntryIndex(
                        STRINGS[19], primaryKey);

                int secondaryAttrIdx = -9999;
                if (mode == SORT_ROW_COLUMN) {
                    secondaryAttrIdx = asEnsemble.dictionary().getEntryIndex(
                            STRINGS[17],
                            secondaryKey);
                }

                /** Copy the next batch of traces to the sort buffer * */
                for (int t = 0; t < asEnsemble.traceCount(); t++) {
                    EnsembleTrace dataTrace = asEnsemble.trace(t);
                    long samplePosition = recordNumber + t;
                    int nextSortKey1 = dataTrace.header().getInt(primaryAttrIdx);
                    int nextSortKey2 = 0;
                    if (secondaryAttrIdx >= 0)
                        nextSortKey2 = dataTrace.header().getInt(
                                secondaryAttrIdx);
                    TraceHeader buffer = sampleBuffers.get(nextSortRecord);
                    buffer.set(nextSortKey1, nextSortKey2, samplePosition, dataTrace.data());
                    nextSortRecord++;
                    if (nextSortRecord >= sampleBuffers.size()) {
                        recordTotal += nextSortRecord;
                        SortedRun newRun = new SortedRun(
                                STRINGS[14], runNumber,
                                nextSortRecord);
                        sortedRuns.add(newRun);

                        /** Prepare for next sort * */
                        nextSortRecord = 0;
                        runNumber++;
                    }
                }

                /** The next sort interval starts by looking where the last one ended * */
                recordNumber += nextSortSize;
            }

            /** Dump the incomplete run * */
            if (nextSortRecord > 0) {
                recordTotal += nextSortRecord;
                SortedRun newRun = new SortedRun(
                        STRINGS[6], runNumber,
                        nextSortRecord);
                sortedRuns.add(newRun);
            }
            System.out.println(STRINGS[21] + recordTotal);
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method mergeRuns - Merge the given sorted runs into the output buffer's file
     * 
     * @param source
     *            Source list
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void mergeRuns(ArrayList<RunReader> source, IProgressMonitor monitor)
            throws Exception {

        try {
            /** Open the sorted run files * */
            int totalTraces = 0;
            int writtenTraces = 0;
            for (RunReader run : source) {
                run.file = new RandomAccessFile(run.path,
                        STRINGS[15] );
                run.total = (int) ( run.file.length() / bytesPerRecord ) ;
                run.file.close();
                run.readCount = 0;
                run.refill();
                totalTraces += run.total;
            }

            /** Open the output buffer * */
            outputBuffer.count = 0;
            outputBuffer.file = new RandomAccessFile( outputBuffer.path, STRINGS[15] );

            /** Remove empty files * */
            for ( int r = source.size() - 1; r >= 0; r-- ) {
                RunReader run = source.get(r);
                if (run.buffered < 1)
                    source.remove(r);
            }

            /**
             * Merge the buffered records. Find the record with the smallest sort key and add to the buffer. Check all
             * buffers. Refill each buffer as it is searched. If the reader is exhausted, remove it from the active buffer
             * collection.
             */
            while (source.size() > 0) {

                /** Find the next smallest sort key * */
                int nextIndex = -9999;
                int nextKey1 = Integer.MAX_VALUE;
                int nextKey2 = Integer.MAX_VALUE;

                for (int r = source.size() - 1; r >= 0; r--) {
                    RunReader run = source.get(r);
                    
                    /** Ignore empty buffers * */
                    if ((run.buffered > 0) && (run.position < run.buffered)) {
                        int offset = run.position * bytesPerRecord;
                        int nextValue1 = run.buffer.getInt(offset + 0);
                        int nextValue2 = run.buffer.getInt(offset + 4);
                        if (nextValue1 < nextKey1) {
                            nextIndex = r;
                            nextKey1 = nextValue1;
                            nextKey2 = nextValue2;
                        }
                        else if ((nextValue1 == nextKey1)
                                && (nextValue2 < nextKey2)) {
                            nextIndex = r;
                            nextKey2 = nextValue2;
                        }
                    }
                }

                /** A valid record should have been found * */
                if (nextIndex < 0)
                    throw new Exception( STRINGS[20] );

                /** Copy the next record to the output buffer and advance * */
                RunReader run = source.get(nextIndex);
                int offset = run.position * bytesPerRecord;
                int bufferOffset = outputBuffer.count * bytesPerRecord;
                byte[] target = outputBuffer.buffer.array();
                byte[] source2 = run.buffer.array();
                for (int b = 0; b < bytesPerRecord; b++)
                    target[b + bufferOffset] = source2[b + offset];
                outputBuffer.count++;

                /** If the output buffer is full, write it to disk * */
                if (outputBuffer.count >= outputBufferRecords) {
                    if (this.cancelled)
                        return;

                    writtenTraces += outputBuffer.count;
                    outputBuffer.file.write(outputBuffer.buffer.array(), 0,
                            outputBufferBytes);
                    recordsWritten += outputBuffer.count;

                    /** Update the user interface * */
                    double percentDone = 100.0 * recordsWritten / workTotal;
                    monitor.setPercentDone(percentDone);
                    outputBuffer.count = 0;
                }

                /** Advance the buffer for the next trace * */
                run.position++;
                for (int r = source.size() - 1; r >= 0; r--) {
                    run = source.get(r);
                    if (run.position >= run.buffered) {
                        run.refill();
                        if (run.buffered < 1)
                            source.remove(r);
                    }
                }
            }

            /** Empty the output buffer * */
            if (outputBuffer.count > 0) {
                writtenTraces += outputBuffer.count;
                outputBuffer.file.write(outputBuffer.buffer.array(), 0,
                        outputBuffer.count * bytesPerRecord);

                /** Update the user interface * */
                recordsWritten += outputBuffer.count;
                double percentDone = 100.0 * recordsWritten / workTotal;
                monitor.setPercentDone(percentDone);
                outputBuffer.count = 0;
            }
            outputBuffer.file.close();

            /** Verify total traces * */
            if (writtenTraces != totalTraces)
                throw new Exception( STRINGS[13] );
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method getRun - Get the run reader at the given index, creating readers as needed
     * 
     * @param index
     *            Index value
     * @return RunReader - The run reader at the index
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    protected RunReader getRun(int index) throws Exception {

        try {
            /** Create readers until the required one is available * */
            while (index >= runs.size()) {
                RunReader newReader = new RunReader();
                newReader.buffer = ByteBuffer.allocate(runBufferBytes);
                runs.add(newReader);
            }

            /** Retrieve the required reader * */
            return runs.get(index);
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method mergeSortedRuns - Merge all sorted runs into the sorted data file in one pass
     * 
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void mergeSortedRuns(IProgressMonitor monitor)
            throws Exception {

        try {
            workTotal = rowTotal;

            /** Populate the merge collection with paths for all sorted runs * */
            ArrayList<RunReader> source = new ArrayList<RunReader>();
            for (int r = 0; r < sortedRuns.size(); r++) {
                RunReader thisReader = getRun(r);
                thisReader.path = sortedRuns.get(r).path;
                source.add(thisReader);
            }

            /** Merge all sorted files in a single pass * */
            outputBuffer.path = sortedDataPath;
            mergeRuns(source, monitor);
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method mergeInGroups - Merge the sorted runs in groups, then merge the group files
     * into the sorted data file
     * 
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void mergeInGroups(IProgressMonitor monitor)
            throws Exception {

        try {
            workTotal = 2L * rowTotal;

            /** Merge the required number of passes. There is one pass per group * */
            int mergeWidth = (int) Math.sqrt(sortedRuns.size());
            ArrayList<RunReader> source = new ArrayList<RunReader>();
            ArrayList<String> targets = new ArrayList<String>();
            for (int firstMergedRun = 0; firstMergedRun < sortedRuns
                    .size();) {
                source.clear();
                int nextRun = firstMergedRun;
                int nextMergeRun = 0;
                while ((nextMergeRun < mergeWidth)
                        && (nextRun < sortedRuns.size())) {
                    RunReader thisReader = getRun(nextMergeRun);
                    thisReader.path = sortedRuns.get( nextRun ).path;
                    source.add(thisReader);
                    nextMergeRun++;
                    nextRun++;
                }

                /** Merge the elements of this group * */
                outputBuffer.path = runDirectory
                        + STRINGS[11]
                        + Integer.toString(firstMergedRun);
                targets.add(outputBuffer.path);
                firstMergedRun += mergeWidth;
                mergeRuns(source, monitor);
            }

            /** Now merge all the group files into one group * */
            for (int nextMergeRun = 0; nextMergeRun < targets.size(); nextMergeRun++) {
                RunReader thisReader = getRun(nextMergeRun);
                thisReader.path = targets.get(nextMergeRun);
                source.add(thisReader);
            }
            outputBuffer.path = sortedDataPath;
            mergeRuns(source, monitor);
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /**************************************************************************************
     * Method writeIndex - Build and write the trace index file from the sorted data
     * 
     * @param monitor
     *            Progress monitor
     * @throws Exception
     *             An exceptional condition occurred
     **************************************************************************************/
    public void writeIndex(IProgressMonitor monitor) throws Exception {

        /**
         * Build the trace index file. This procedure assumes the sort file is now sorted properly. Work through the sorted
         * data and count occurrences of each sort key.
         */
        try {
            RefractionSession session = RefractionSession.getInstance();
            RandomAccessFile sortedData = new RandomAccessFile( sortedDataPath, STRINGS[16] );

            /** Verify the total number of records read * */
            long bytesInFile = sortedData.length();
            long recordInFile = bytesInFile / bytesPerRecord;
            if (rowTotal != recordInFile)
                System.out.println(STRINGS[2] );

            /** Index file parameters * */
            int recordsPerSortBuffer = sortBufferBytes / bytesPerRecord;
            int sortBufferUsed = recordsPerSortBuffer * bytesPerRecord;
            int sortRecord = 0;

            /** Initialize the sort entry * */
            SortEntry2 sortKey = null;

            /** This flag is set to true to detect the first sort key * */
            boolean setSortKey = true;

            /** Create the HashMap into which will be placed the sort entries * */
            HashMap_Integers<SortEntry2> sortKeys = new HashMap_Integers <SortEntry2>();

            /** Read the data from the sort file * */
            int recordNumber = 0;
            while ((this.cancelled == false)
                    && (recordNumber < recordInFile)) {
                /** Read the next block of the sorted file * */
                long nextRecordCount = recordInFile - recordNumber;
                nextRecordCount = Math.min(nextRecordCount, recordsPerSortBuffer);
                if ( nextRecordCount >= Integer.MAX_VALUE )
                    throw new Exception( STRINGS[18] );
                int sortRecordCount = (int) nextRecordCount;
                sortedData.read(sortBuffer.array(), 0, sortRecordCount * bytesPerRecord);
                for (int s = 0; s < sortRecordCount; s++) {
                    sortRecord = s * bytesPerRecord;
                    int primaryKey = sortBuffer.getInt(sortRecord + 0);
                    int secondaryKey = sortBuffer.getInt(sortRecord + 4);

                    /** If this is the first key, then save the value in case it sorts later * */
                    if (setSortKey) {
                        setSortKey = false;
                        sortKey = new SortEntry2(primaryKey, secondaryKey);
                        sortKey.sampleCount = 1;
                        sortKey.dataOffset = s + recordNumber;
                        sortKeys.put(sortKey, primaryKey, secondaryKey);
                    }

                    /**
                     * Otherwise, check the sort key against the known previous key. If it has changed, then save this one in the
                     * hash map. Otherwise, just increment the count of entries with this sort key.
                     */
                    else {
                        if ((primaryKey != sortKey.row)
                                || (secondaryKey != sortKey.column)) {

                            /** Raise an exception if this value has been seen before * */
                            if (sortKeys.containsKey(primaryKey, secondaryKey))
                                throw new Exception(
                                        STRINGS[9] );

                            /** Save this new sort key * */
                            sortKey = new SortEntry2(primaryKey, secondaryKey);
                            sortKey.sampleCount = 1;
                            sortKey.dataOffset = s + recordNumber;
                            sortKeys.put(sortKey, primaryKey, secondaryKey);
                        }
                        else {
                            sortKey.sampleCount++;
                        }
                    }
                }
                /** Update progress monitor * */
                recordNumber += sortRecordCount;
                double percentDone = 100.0 * recordNumber / recordInFile;
                monitor.setPercentDone(percentDone);
            }
            sortedData.close();

            /*
             * All sort entries are now in the sortKeys hash map. Build a separate ArrayList - this can be sorted easily but the
             * HashMap is unusable when changed.
             */
            ArrayList<SortEntry2> sortedEntries = sortKeys.getValues();

            /** Write the trace index file * */
            RandomAccessFile index = new RandomAccessFile(indexPath, STRINGS[15] );
            int version = 1000;
            index.writeInt(version);
            if (version == 1000) {
                index.writeInt(samplesPerTrace);
                index.writeInt(bytesPerRecord);
                index.writeInt(sortedEntries.size());

                /** Write all sort entries to the index file * */
                for (SortEntry2 entry : sortedEntries) {
                    entry.writeTo(index);
                }
            }
            index.close();
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    /***********************************************************************************
     * Method execute - Execute the specified action
     * 
     * @param monitor
     *            Progress monitor dialog
     ***********************************************************************************/
    @Override
    public boolean execute(IProgressMonitor monitor) {

        try {
            RefractionSession session = RefractionSession.getInstance();

            /** Create the working folder * */
            String pathID;
            if (mode == SORT_ROW) {
                pathID = STRINGS[22]
                        + primaryKey;
            }
            else {
                pathID = STRINGS[4]
                        + primaryKey
                        + "" + secondaryKey;
            }
            workDirectory = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), pathID);
            runDirectory = Tools_FileSystem.confirmSubDirectoryExists(workDirectory, STRINGS[7] );
            sortedDataPath = workDirectory + STRINGS[10];
            indexPath = workDirectory + STRINGS[8];

            /** Find the maximum sample count * */
            findMaxSamplesPerTrace(monitor);
            if (samplesPerTrace < 1) {
                failureReason = STRINGS[3];
                failed = true;
                return false;
            }

            /** Initialize the sort buffer * */
            monitor.setMessage_Level1(STRINGS[23]);

            /** Compute the sort buffer size * */
            bytesPerRecord = 40 + 2 * samplesPerTrace;

            /** Compute the sort buffer parameters * */
            sortBufferBytes = 300000000;
            int recordsPerSortBuffer = sortBufferBytes / bytesPerRecord;
            sortBufferBytes = recordsPerSortBuffer * bytesPerRecord;
            sortBuffer = ByteBuffer.allocate(sortBufferBytes);
            for (int r = 0; r < recordsPerSortBuffer; r++) {
                TraceHeader newTrace = new TraceHeader(samplesPerTrace);

                /** Save the new buffer * */
                sampleBuffers.add(newTrace);
            }

            /** Process the file into sorted subset runs * */
            if (this.cancelled == false)
                buildRuns(monitor);

            /** Initialize the output buffer * */
            runBufferBytes = 100000000;
            runBufferRecords = runBufferBytes / bytesPerRecord;
            runBufferBytes = runBufferRecords * bytesPerRecord;
            outputBufferBytes = 400000000;
            outputBufferRecords = outputBufferBytes / bytesPerRecord;
            outputBufferBytes = outputBufferRecords * bytesPerRecord;
            outputBuffer.buffer = ByteBuffer.allocate(outputBufferBytes);

            /** Merge all sorted runs * */
            monitor.setMessage_Level1(STRINGS[1]);

            /** Merge the sorted runs into the output file * */
            if (sortedRuns.size() > 1) {
                if (sortedRuns.size() <= 12) {
                    if (this.cancelled == false)
                        mergeSortedRuns(monitor);
                }
                else {
                    if (this.cancelled == false)
                        mergeInGroups(monitor);
                }
            }
            else {
                String source = sortedRuns.get(0).path;
                Tools_FileSystem.copyFile(source, sortedDataPath);
            }

            /** Write the index file * */
            monitor.setMessage_Level1(STRINGS[5]);
            if ( this.cancelled == false )
                writeIndex( monitor ) ;

            /** Remove the work files * */
            if ( this.cancelled )
                Tools_FileSystem.deletePathIfExists( workDirectory ) ;
            Tools_FileSystem.deletePathIfExists(runDirectory);

            return true;
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
            return false;
        }
    }

    /**
     * setState(int[]) assigns the state variable for this class.
     * 
     * @param newState int[] == new state variable.
     */
    public static void setState(int[] newState) {
        state = newState;
    }
    /**
     * getState() returns the state variable for this class.
     * 
     * @return int[] state.
     */
    public static int[] getState() {
        return state;
    }
    private static Exception wrapException(Exception wrappedException) {
        return wrappedException;
    }
}
