/*
 * Imports a list of SEG-Y files into a new job directory, producing a huge trace table, a geometry
 * table, a file table, a database, a header parameter tree and two bin summary files. execute
 * drives a fixed chain of steps: validate the dictionary, load the files, read the job name,
 * resolve and create the output path, then build the output tables, with each step setting failed
 * and failureReason and returning false to stop the chain. Each file is read in blocks of 2000
 * traces. Each block is stamped with the file number and trace sequence, passed to the geometry
 * mapper, added to the bin accumulators and appended to the trace table. All Segy readers share
 * one Segy_Dictionary, which is also saved into the output.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Geometry.EnsembleTableMapper;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImportAction2 extends BaseAction {

    protected String basePath = "";
    protected String jobName = "";
    protected String outputPath = "";
    protected String hugeTablePath = "";

    protected ArrayList<String> fileNames = null;
    protected ArrayList<Segy> segys = new ArrayList<>();

    /**
     * Sum of the trace counts of the readable files; loadFileList guarantees at least 1, so the
     * percent-done division in importSegy never divides by zero.
     */
    protected long totalTraces = 0;
    /**
     * Counts traces read from the files, while appendedTraces counts what the trace table reports
     * as appended; only appendedTraces goes into the header tree.
     */
    protected long tracesImported = 0;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

    protected boolean geometryEnabled = true;
    protected Table_Abstract geometryTable = new Table_Memory();
    protected EnsembleTableMapper geometry = null;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileSeqColumn = 0;
    protected int fileNameColumn = 0;
    protected int filePathColumn = 0;

    protected TraceTable_Huge traceTable = null;
    protected long appendedTraces = 0;

    /**
     * Incremented before each file is recorded, so the first imported file gets number 1000.
     */
    protected int fileSeq = 999;
    protected long fileCounterLimit = 999;

    /**
     * Width of one offset bin: a trace with offset 60.0 falls into bin 60 / 25 = 2.
     */
    protected double binSize = 25.0;
    protected ArrayList<Bin> offsetBins = new ArrayList<>();
    protected ArrayList<Bin> timeBins = new ArrayList<>();

    private static final String[] STRINGS;

    // string table, decoded once when the class is loaded
    static {
        final String[] table = new String[64];
        // Each chunk is XORed character by character with the key combined with mask(i % 7); the
        // first chunk length is passed in, and the chunk lengths that follow are read from the
        // data itself.
        final int count = decodeStrings("", '\u0015', 105, table, 0);
        // The second call continues filling the table at the index where the first call stopped.
        decodeStrings("", '\u001c', 58, table, count);
        STRINGS = table;
    }

    private static int decodeStrings(final String data, int chunkLength, final int key, final String[] table, int count) {
        int position = 0;
        // Empty data adds nothing and leaves count unchanged.
        if (data.length() == 0) return count;
        while (true) {
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return count;
            }
            // The character right after each chunk holds the length of the next chunk and is
            // skipped before that chunk is read.
            chunkLength = data.charAt(position);
            position++;
        }
    }

    /**
     * Gives one value per character position, cycling every seven positions.
     */
    private static int mask(final int slot) {
        switch (slot) {
            case 0:
                return 19;
            case 1:
                return 35;
            case 2:
                return 94;
            case 3:
                return 76;
            case 4:
                return 44;
            case 5:
                return 13;
            default:
                return 18;
        }
    }

    public SegyImportAction2() {
        actionName = STRINGS[42];
        // Sets the name and the buffer size inherited from BaseAction.
        bufferSize = 1024;
    }

    @Override
    protected void afterLoad() {
    }

    /**
     * Must run after resolveOutputPath and the directory creation in execute, because the
     * huge-table subdirectory is made under outputPath. It must also run after checkDictionary,
     * since the mapper captures geometryEnabled here.
     */
    protected boolean initOutputTables() {
        try {
            fileTable.setName(STRINGS[44]);
            // column_append returns the index of the new column, which importSegy later uses to
            // write each file row.
            fileSeqColumn = fileTable.column_append(STRINGS[51], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[43], DataType.Text);
            filePathColumn = fileTable.column_append(STRINGS[17], DataType.Text);

            hugeTablePath = Tools_FileSystem.confirmSubDirectoryExists(this.outputPath, STRINGS[50]);

            geometryTable.setName(STRINGS[46]);
            geometry = new EnsembleTableMapper(geometryTable, geometryEnabled);
            geometry.allTraces = true;

            return true;
        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Only files whose Segy reader reports isFileOK are kept; the others are dropped silently, and
     * the action fails only if the kept files add up to fewer than one trace.
     */
    protected boolean loadFileList() {
        try {
            if (!this.parameters.stringList_exists(STRINGS[6])) {
                this.failureReason = STRINGS[40];
                this.failed = true;
                return false;
            }

            fileNames = this.parameters.stringList_get(STRINGS[6]);
            for (final String fileName : fileNames) {
                final Segy segy = new Segy();

                segy.setFileName(fileName);
                final boolean fileOk = segy.isFileOK();

                if (fileOk) {
                    // Every kept reader shares the same dictionary, which checkDictionary has
                    // already loaded and validated.
                    segy.setSegyDictionary(segyDictionary);
                    segys.add(segy);
                    totalTraces += segy.traceCount();
                }
            }

            if (totalTraces < 1) {
                this.failureReason = STRINGS[4];
                this.failed = true;
                return false;
            }

            return true;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * The base path must already exist and the job directory must not, so an import never writes
     * into an earlier job's output.
     */
    protected boolean resolveOutputPath() {
        try {
            // extract the base output path from the parameters
            if (!this.parameters.string_exists(STRINGS[22])) {
                this.failureReason = STRINGS[60];
                this.failed = true;
                return false;
            }
            this.basePath = this.parameters.string_get(STRINGS[24]);
            if (!Tools_FileSystem.exists_path(this.basePath)) {
                this.failureReason = STRINGS[0];
                this.failed = true;
                return false;
            }

            // the job output path must not exist yet
            this.outputPath = this.basePath + "" + jobName;
            if (!Tools_FileSystem.exists_path(this.outputPath)) {
                return true;
            }
            this.failureReason = STRINGS[7];
            this.failed = true;
            return false;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Reads the geometry flag first, because the header entries it requires depend on it. With
     * geometry on, one set of entries must be present; with it off, two other entries are needed
     * instead. The two entries checked at the end are needed in both modes.
     */
    protected boolean checkDictionary() {
        try {
            this.geometryEnabled = this.parameters.bool_get(STRINGS[10], true);

            if (!this.parameters.string_exists(STRINGS[54])) {
                this.failureReason = STRINGS[30];
                this.failed = true;
                return false;
            }
            final String dictionaryName = this.parameters.string_get(STRINGS[31]);
            this.segyDictionary.setOpenFileName(dictionaryName);
            if (!this.segyDictionary.isFileNameValid()) {
                this.failureReason = STRINGS[19];
                this.failed = true;
                return false;
            }

            if (!this.segyDictionary.hasEntry(STRINGS[34], STRINGS[56])) {
                this.failureReason = STRINGS[59];
                this.failed = true;
                return false;
            }

            if (this.geometryEnabled) {
                if (!this.segyDictionary.hasEntry(STRINGS[28], STRINGS[46])) {
                    this.failureReason = STRINGS[32];
                    this.failed = true;
                    return false;
                }
            } else {
                if (!this.segyDictionary.hasEntry(STRINGS[46], STRINGS[20])) {
                    this.failureReason = STRINGS[11];
                    this.failed = true;
                    return false;
                }

                if (!this.segyDictionary.hasEntry(STRINGS[46], STRINGS[16])) {
                    this.failureReason = STRINGS[15];
                    this.failed = true;
                    return false;
                }
            }

            if (!this.segyDictionary.hasEntry(STRINGS[46], STRINGS[55])) {
                this.failureReason = STRINGS[36];
                this.failed = true;
                return false;
            }

            if (!this.segyDictionary.hasEntry(STRINGS[46], STRINGS[12])) {
                this.failureReason = STRINGS[53];
                this.failed = true;
                return false;
            }

            return true;
        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Names of length 0 or 1 are rejected, so "A" fails and "AB" passes.
     */
    protected boolean readJobName() {
        try {
            // extract the desired pecos job name from the parameters
            if (!this.parameters.string_exists(STRINGS[3])) {
                this.failureReason = STRINGS[37];
                this.failed = true;
                return false;
            }
            this.jobName = this.parameters.string_get(STRINGS[61]);
            if (this.jobName.length() <= 1) {
                this.failureReason = STRINGS[62];
                this.failed = true;
                return false;
            }

            return true;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    @Override
    public boolean execute(final IProgressMonitor monitor) {

        try {
            // Check the segy dictionary
            if (!checkDictionary()) {
                return false;
            }

            // Load the file list. totalTraces is loaded as well
            if (!loadFileList()) {
                return false;
            }

            // Extracts the desired pecos job name
            if (!readJobName()) {
                return false;
            }

            // Gets the job output path
            if (!resolveOutputPath()) {
                return false;
            }

            // Create the output path
            this.outputPath = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, this.jobName);

            // generate the output tables
            if (!initOutputTables()) {
                return false;
            }

            // import all files
            for (final Segy segy : segys) {
                // Once started is true, the remaining files are skipped, and the check after
                // finishedAppending deletes the whole output path and fails the action.
                if (this.started) {
                    continue;
                }
                importSegy(segy, monitor);
            }

            // finish appending to the trace table
            this.traceTable.finishedAppending(null);

            // if the import was stopped, delete the output path
            if (this.started) {
                Tools_FileSystem.deletePathIfExists(this.outputPath);
                this.failureReason = STRINGS[58];
                this.failed = true;
                return false;
            }

            // do memory cleanup
            this.traceTable = null;

            // make the trace table wrapper
            monitor.setMessage_Level1(STRINGS[38]);
            new TraceTable_Huge_Wrapper(this.hugeTablePath);

            // save the geometry and file list tables
            monitor.setMessage_Level1(STRINGS[8]);
            this.geometryTable.saveToPath(this.outputPath);
            this.fileTable.saveToPath(this.outputPath);

            // make the database
            final String databaseEngine = STRINGS[39];
            final String databasePath = this.outputPath + STRINGS[25];
            // Creates a database file in the output directory and copies both tables into it, each
            // with an index on column 0; the elapsed milliseconds are printed to standard output.
            final DatabaseConnection db = JdbcTypeHelper.createTableSource(databaseEngine, false, databasePath);

            final long t0 = System.currentTimeMillis();
            db.createTable(this.geometryTable);
            db.createIndex(this.geometryTable, 0);
            db.createTable(this.fileTable);
            db.createIndex(this.fileTable, 0);
            final long t1 = System.currentTimeMillis();
            System.out.println(STRINGS[41] + Long.toString(t1 - t0));

            // set the segy dictionary file name
            final String dictionaryFileName = this.outputPath + STRINGS[18] + Segy_Dictionary.FILE_EXTENSION;
            // Points the shared dictionary at a file in the output directory; the same name is
            // recorded in the header tree below.
            this.segyDictionary.setFileName(dictionaryFileName);

            // generate pecos file header parameter tree
            final ParameterTree tree = new ParameterTree();
            final Date date = new Date();
            final String dateString = date.toString();
            tree.string_put(STRINGS[2], databaseEngine);
            tree.bool_put(STRINGS[29], this.geometryEnabled);
            // Records the geometry row count and the appended-trace total, so a reader of the
            // header can size the tables without opening them.
            tree.int_put(STRINGS[26], this.geometryTable.row_count());
            tree.long_put(STRINGS[52], this.appendedTraces);
            tree.string_put(STRINGS[21], STRINGS[14]);
            tree.string_put(STRINGS[31], dictionaryFileName);
            tree.string_put(STRINGS[5], dateString);

            // save parameter tree
            final String pecosHeaderPath = this.outputPath + STRINGS[13];
            tree.save(pecosHeaderPath);

            // save the offset and time bin files
            final String TOATPath = this.outputPath + STRINGS[27];
            // Both bin files are written beside the other outputs, each with its own file
            // extension.
            writeBins(this.offsetBins, STRINGS[49]);
            writeBins(this.timeBins, STRINGS[9]);

            return true;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            this.failureReason = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * The first line holds the bin count and the bin size; each later line holds one bin's mean
     * value and weight. Because weight starts at 1e-40, an empty bin writes 0.0 / 1e-40 = 0.0
     * instead of NaN. A bin with two traces at 1.0 and 1.2 writes about 1.1 with weight 2.0. Write
     * errors are only logged.
     */
    protected void writeBins(final ArrayList<Bin> binResults, final String fileExtension) {
        try {
            final String fileName = this.outputPath + "" + fileExtension;
            final BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            writer.write(Integer.toString(binResults.size()));
            writer.write(STRINGS[47]);
            writer.write(Double.toString(this.binSize));
            writer.newLine();

            double valueRead = 0;
            for (final Bin bin : binResults) {
                valueRead = bin.total / bin.weight;
                writer.write(Double.toString(valueRead));
                writer.write(STRINGS[45]);
                writer.write(Double.toString(bin.weight));
                writer.newLine();
            }

            writer.close();

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void accumulateBins(final Ensemble ensemble) {
        try {
            Tools_Ensemble.findFirstValidSample(ensemble);
            int sampleCount = 0;
            double time = 0.0;
            double offset = 0.0;
            int selectedInt = 0;
            // Header entry indexes are looked up once per ensemble, not once per trace.
            final int samplesIndex = ensemble.dictionary().getEntryIndex(STRINGS[57], STRINGS[23]);
            final int offsetIndex = ensemble.dictionary().getEntryIndex(STRINGS[57], STRINGS[63]);
            final int selectedIndex = ensemble.dictionary().getEntryIndex(STRINGS[57], STRINGS[33]);

            for (int i = 0; i < ensemble.traceCount(); i++) {
                final EnsembleTrace eTrace = ensemble.trace(i);
                final FloatArrayWrapper data = eTrace.data();

                sampleCount = eTrace.header().getInt(samplesIndex);
                // Time of the sample reached after sampleCount intervals; for example, a first
                // sample at 0.0, an interval of 0.004 and a count of 1000 give 4.0.
                time = data.getFirstSampleCoord_WithShifts() + data.getSampleInterval() * sampleCount;
                offset = eTrace.header().getDouble(offsetIndex);
                selectedInt = eTrace.header().getInt(selectedIndex);

                // Only traces whose selection header equals exactly 1, with a positive sample
                // count and non-negative offset and time, are added to the bins.
                if (selectedInt != 1 || sampleCount <= 0 || offset < 0 || time < 0) {
                    continue;
                }

                int index = (int) (offset / this.binSize);
                // Both lists grow to the same length, padded with empty bins, so the two get calls
                // below are always in range; an offset of 130 with a bin size of 25 gives index 5
                // and grows each list to 6 entries.
                while (index >= this.offsetBins.size()) {
                    this.offsetBins.add(new Bin());
                }

                while (index >= this.timeBins.size()) {
                    this.timeBins.add(new Bin());
                }

                final Bin timeBin = this.timeBins.get(index);
                final Bin offsetBin = this.offsetBins.get(index);

                timeBin.weight += 1.0;
                timeBin.total += time;
                offsetBin.weight += 1.0;
                offsetBin.total += time + 20.0;
            }
        } catch (final Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The stamping must happen first so that both the geometry mapper and the trace table see the
     * file number and sequence. Exceptions are logged and not rethrown, so one bad block does not
     * stop the import.
     */
    protected void appendEnsemble(final long traceSequence, final Ensemble ensemble) {
        try {
            // add the file number and trace sequence
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[57], STRINGS[1], 0, this.fileSeq, 0);
            Tools_Ensemble.setHeaderLong(ensemble, STRINGS[57], STRINGS[35], 0, traceSequence, 1);

            // Map ensemble geometry,
            this.geometry.mapEnsemble(ensemble);

            // add to the bin accumulators
            accumulateBins(ensemble);

            // create the trace table, if it has not already been created.
            if (this.traceTable == null) {
                // The first appended ensemble serves as the template for the trace table.
                this.traceTable = new TraceTable_Huge(this.hugeTablePath, STRINGS[57], ensemble, 8);
            }

            // Append the ensemble to the table
            final int appendedCount = this.traceTable.appendEnsemble(ensemble);
            this.appendedTraces += appendedCount;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Writes the file's row before reading any traces, so fileSeq in the table matches the number
     * stamped on its traces.
     */
    protected void importSegy(final Segy segy, final IProgressMonitor monitor) {
        try {
            if (this.started) {
                return;
            }

            // construct the file list entry
            final String fileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            final File file = new File(fileName);

            this.fileSeq++;
            final int rowNumber = this.fileTable.row_increment();
            this.fileTable.putInt(rowNumber, this.fileSeqColumn, this.fileSeq);
            this.fileTable.putString(rowNumber, this.fileNameColumn, file.getName());
            // getParent returns null when the name has no directory part, leaving the path cell
            // null.
            this.fileTable.putString(rowNumber, this.filePathColumn, file.getParent());

            // pull in the segy file in blocks
            final Ensemble ensemble = new Ensemble();
            final int ensembleTraces = 2000;
            final long[] traceSequences = new long[ensembleTraces];

            long traceSequence = 0;
            segy.setSegyDictionary(this.segyDictionary);
            // Blocks start at 0, 2000, 4000 and so on; a file of 4500 traces is read in three
            // passes, the last starting at 4000. The loop also ends as soon as started becomes
            // true.
            while (traceSequence < segy.traceCount() && !this.started) {

                for (int i = 0; i < ensembleTraces; i++) {
                    // Requests consecutive trace indices for the whole block, even past the end of
                    // the file on the last pass.
                    traceSequences[i] = traceSequence + i;
                }

                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, traceSequences, ensembleTraces, true, true);

                // Empty blocks are still counted and reported, but they are never appended.
                if (ensemble.traceCount() > 0) {
                    this.appendEnsemble(traceSequence, ensemble);
                }

                this.tracesImported += ensemble.traceCount();
                final String message = String.format(STRINGS[48], this.tracesImported, this.geometryTable.row_count());
                monitor.setMessage_Level1(message);
                monitor.setPercentDone(100.0 * this.tracesImported / this.totalTraces);
                traceSequence += ensembleTraces;
            }

            // Requests garbage collection after each file, so memory from the previous file's
            // blocks can be reclaimed before the next one.
            System.gc();

        } catch (final Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    /**
     * Accumulates a running total and a weight, so writeBins can output the mean as total /
     * weight.
     */
    protected class Bin {
        /**
         * A tiny starting weight keeps total / weight defined for bins that received no traces.
         */
        public double weight = 1e-40;
        public double minimum = 0;
        public double total = 0;
        public double maximum = 0;
    }
}
