/*
 * Reads and writes a headered file of fixed-length, byte-compressed trace records, so trace n sits
 * at HEADER_BYTES + n * bytesPerTrace() and is read by seeking. setFileName must run first: it
 * checks the header and sets samplesPerTrace, windowSize, sampleInterval and traceCount, which
 * every read method relies on. Writers call writeHeader once and then append encodeTrace records.
 * Readers decode records either one at a time or straight into the traces of an ensemble. Errors
 * are recorded with ExceptionMonitor; the setter swallows them and leaves isFileOK false, while
 * the readers rethrow them.
 */
package com.SoldeBex.Seismic;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A file of traces stored with one byte a sample. Big endian. A 16 byte file header (the magic {@link #MAGIC},
 * samples per trace, sample interval in ms as float, samples per window), then the traces one after another, each
 * of them: the time of the first sample (float), then for every window a gain (float) and one byte a sample, the
 * byte being the sample times the gain. The gain maps the window's largest magnitude to 125. Traces are appended by
 * the importer and by {@link Segy#outputWindowedCompression}; a trace is known by its place in the file.
 */
public class CompressedSeismicFile implements ISeismicFile {

    public static final int MAGIC = 0x43534631; // "CSF1"
    public static final int HEADER_BYTES = 16;

    protected String fileName = null;
    protected boolean fileOK = false;
    protected int samplesPerTrace = 0;
    protected float sampleInterval = 0.0f;
    /**
     * This starts at 1 so that bytesPerTrace never divides by zero before a header has been read.
     */
    protected int windowSize = 1;
    protected long traceCount = 0;

    public CompressedSeismicFile() {
    }

    /**
     * Opens a file and reads its header.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        // These are cleared before reading so that a failed open leaves isFileOK false and no
        // traces counted.
        this.fileOK = false;
        this.samplesPerTrace = 0;
        this.traceCount = 0;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            if (file.length() < HEADER_BYTES)
                throw new Exception("Not a compressed seismic file (too short): " + fileName);
            if (file.readInt() != MAGIC)
                throw new Exception("Not a compressed seismic file: " + fileName);
            this.samplesPerTrace = file.readInt();
            this.sampleInterval = file.readFloat();
            this.windowSize = file.readInt();
            // The samples must split into whole windows, or the records would not have a fixed
            // length.
            if (this.samplesPerTrace < 1 || this.windowSize < 1 || this.samplesPerTrace % this.windowSize != 0)
                throw new Exception("Bad compressed seismic file header: " + fileName);
            // Integer division drops a partly written last record: with 1084-byte records, a file
            // of 16 + 3 * 1084 + 500 bytes counts 3 traces.
            this.traceCount = (file.length() - HEADER_BYTES) / bytesPerTrace();
            this.fileOK = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public boolean isFileOK() {
        return this.fileOK;
    }

    @Override
    public int samplesPerTrace() {
        return this.samplesPerTrace;
    }

    /** sample interval in milliseconds */
    public float sampleInterval() {
        return this.sampleInterval;
    }

    public long traceCount() {
        return this.traceCount;
    }

    public int bytesPerTrace() {
        return bytesPerTrace(this.samplesPerTrace, this.windowSize);
    }

    protected static int bytesPerTrace(int samplesPerTrace, int windowSize) {
        // The start time takes 4 bytes, then each window takes a 4-byte gain and one byte a
        // sample. For example, 1000 samples in windows of 50 take 4 + 20 * 54 = 1084 bytes.
        return 4 + (samplesPerTrace / windowSize) * (4 + windowSize);
    }

    /**
     * Writes the file header at the start of an (empty) file.
     *
     * @param samplesPerTrace a multiple of windowSize
     */
    public static void writeHeader(RandomAccessFile file, int samplesPerTrace, float sampleInterval, int windowSize) throws Exception {
        if (windowSize < 1 || samplesPerTrace < windowSize || samplesPerTrace % windowSize != 0)
            throw new Exception("Compressed traces need a whole number of windows: " + samplesPerTrace + " samples, windows of " + windowSize);
        // The header is written from offset 0 over whatever is there, and the rest of the file is
        // left as it is.
        file.seek(0);
        file.writeInt(MAGIC);
        file.writeInt(samplesPerTrace);
        file.writeFloat(sampleInterval);
        file.writeInt(windowSize);
    }

    /**
     * The record of one trace (samples.length must be a multiple of windowSize).
     */
    public static byte[] encodeTrace(float[] samples, float startTime, int windowSize) {
        // Samples past the last whole window are dropped: 1010 samples in windows of 50 encode as
        // 20 windows.
        int windowCount = samples.length / windowSize;
        ByteBuffer buffer = ByteBuffer.allocate(bytesPerTrace(windowCount * windowSize, windowSize));
        buffer.putFloat(startTime);
        for (int w = 0; w < windowCount; w++) {
            // The floor keeps the gain finite for a silent window, whose bytes then all round to
            // 0.
            float maxValue = 1.0E-20f;
            for (int i = 0; i < windowSize; i++)
                maxValue = Math.max(maxValue, Math.abs(samples[w * windowSize + i]));
            // Example: a largest magnitude of 0.5 gives gain 250, so -0.3 is stored as -75.
            // |sample * gain| never exceeds 125, which stays inside the byte range.
            float gain = 125.0f / maxValue;
            buffer.putFloat(gain);
            for (int i = 0; i < windowSize; i++)
                buffer.put((byte) Math.round(samples[w * windowSize + i] * gain));
        }
        return buffer.array();
    }

    /**
     * Decodes one trace record into samples; returns the time of the first sample.
     */
    protected float decodeTrace(byte[] record, float[] samples) {
        ByteBuffer buffer = ByteBuffer.wrap(record);
        float startTime = buffer.getFloat();
        // The layout comes from the header fields, so the record must have been written with the
        // same sample count and window size. samples needs at least samplesPerTrace entries.
        int windowCount = this.samplesPerTrace / this.windowSize;
        for (int w = 0; w < windowCount; w++) {
            float gain = buffer.getFloat();
            for (int i = 0; i < this.windowSize; i++) {
                byte value = buffer.get();
                // This reverses the encoding: -75 with gain 250 gives -0.3, within half a step of
                // the stored sample. A zero gain decodes as 0.
                samples[w * this.windowSize + i] = (gain == 0.0f) ? 0.0f : value / gain;
            }
        }
        return startTime;
    }

    /**
     * Reads the samples of one trace (the trace's place in the file).
     */
    public float readTrace(long traceIndex, float[] samples) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
            // This check comes after the file opens, so an unreadable path fails on the open
            // instead; either way the error is recorded and rethrown.
            if (!this.fileOK || traceIndex < 0 || traceIndex >= this.traceCount)
                throw new Exception("Trace " + traceIndex + " is not in " + this.fileName);
            byte[] record = new byte[bytesPerTrace()];
            // Example: trace 2 of 1084-byte records starts at 16 + 2 * 1084 = 2184.
            file.seek(HEADER_BYTES + traceIndex * bytesPerTrace());
            file.readFully(record);
            return decodeTrace(record, samples);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Fills the samples of the ensemble's traces whose {@link Segy#fileIdName} header is fileId (all traces without
     * that entry), reading the trace that the {@link Segy#traceIndexName} header names (the trace's place in the
     * ensemble without it).
     */
    @Override
    public void populateEnsembleWithData(Ensemble ensemble, int fileId) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("Compressed seismic file not open: " + this.fileName);
            // A negative index means the header is not in the dictionary, which switches off the
            // file filter or the stored trace index.
            int indexEntry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Segy.headerTableName, Segy.traceIndexName);
            int fileEntry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Segy.headerTableName, Segy.fileIdName);
            // One record buffer and one sample array serve every trace, and one open file serves
            // the whole ensemble.
            byte[] record = new byte[bytesPerTrace()];
            float[] samples = new float[this.samplesPerTrace];
            try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
                for (int t = 0; t < ensemble.traceCount(); t++) {
                    EnsembleTrace trace = ensemble.trace(t);
                    Column_Abstract header = trace.header();
                    if (fileEntry >= 0 && header.getInt(fileEntry) != fileId)
                        continue;
                    long traceIndex = (indexEntry >= 0) ? header.getLong(indexEntry) : t;
                    // Indices outside the file are skipped without error, so those traces are left
                    // untouched by this method.
                    if (traceIndex < 0 || traceIndex >= this.traceCount)
                        continue;
                    file.seek(HEADER_BYTES + traceIndex * bytesPerTrace());
                    file.readFully(record);
                    float startTime = decodeTrace(record, samples);
                    trace.data().insertArray(samples, samples.length);
                    trace.data().setSampleInterval(this.sampleInterval);
                    // Each trace takes the file's sample interval and the start time from its own
                    // record.
                    trace.data().setFirstSampleCoord(startTime);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
