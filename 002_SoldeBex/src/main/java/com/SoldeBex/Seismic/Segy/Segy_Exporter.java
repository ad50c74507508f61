/*
 * Writes ensembles into a SEG-Y file in two stages that must come in order. prepareFile checks the
 * settings, fixes the output path and writes the 3200-byte textual header and the 400-byte binary
 * header. Each appendEnsemble call then reopens that file and adds one buffer holding all the
 * ensemble's traces. The fields sampleCount, sampleInterval, headerDictionary and feet are read by
 * both stages, so they should not change between prepareFile and the appends. tracesWritten
 * carries the trace sequence numbers across calls.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes ensembles into a SEG-Y file: {@link #prepareFile()} writes the textual header (ASCII "C" cards from
 * {@link #headerLines}) and the binary header, every {@link #appendEnsemble} adds the ensemble's traces with IBM
 * float samples (format 1, big endian) and the trace header words of {@link #headerDictionary}.
 */
public class Segy_Exporter {

    /** default file name when only {@link #prefix} is given */
    public static final String DEFAULT_FILE_NAME = "export.sgy";

    /** the output file; when null it follows from {@link #prefix} */
    public String fileName = null;
    /** output folder, or path that ".sgy" is added to, used when {@link #fileName} is null */
    public String prefix = null;
    /** samples written per trace (traces are cut or padded with zeros) */
    public int sampleCount = 0;
    /** sample interval in milliseconds; traces of another interval are resampled */
    public float sampleInterval = 4.0f;
    /** factor applied to the samples */
    public float amplitudeScale = 1.0f;
    /** which ensemble header columns go to which trace header bytes; null: the standard words */
    public Segy_Dictionary headerDictionary = null;
    /** lines of the textual header (up to 40) */
    public ArrayList<String> headerLines = new ArrayList<>();

    /**
     * Read only by prepareFile, so setUnits must be called before it; true writes Units word 2,
     * false writes 1.
     */
    protected boolean feet = false;
    /**
     * Stays null until prepareFile resolves the output, and appendEnsemble refuses to run while it
     * is null.
     */
    protected String path = null;
    /**
     * Reset by prepareFile and raised only after a write succeeds, so it numbers the traces of one
     * file from 1.
     */
    protected long tracesWritten = 0;

    public Segy_Exporter() {
    }

    /**
     * Measurement system of the binary header: feet or meters.
     */
    public void setUnits(boolean feet) {
        this.feet = feet;
    }

    /** the file written */
    public String path() {
        return this.path;
    }

    public long tracesWritten() {
        return this.tracesWritten;
    }

    /**
     * fileName takes precedence over prefix. An existing folder gets export.sgy inside it; any
     * other prefix gets ".sgy" appended. For example, the prefix "/data/line7", when it is not a
     * directory, gives "/data/line7.sgy".
     */
    protected String outputPath() throws Exception {
        if (this.fileName != null && !this.fileName.isEmpty())
            return this.fileName;
        if (this.prefix == null || this.prefix.isEmpty())
            throw new Exception("Segy_Exporter: no output file");
        File folder = new File(this.prefix);
        return folder.isDirectory() ? new File(folder, DEFAULT_FILE_NAME).getPath() : this.prefix + ".sgy";
    }

    /**
     * Creates the file (replacing one that exists) with its textual and binary headers.
     */
    public void prepareFile() throws Exception {
        try {
            // The count is stored as a signed 16-bit word, so 32767 is the largest value that can
            // be written.
            if (this.sampleCount < 1 || this.sampleCount > 32767)
                throw new Exception("Segy_Exporter: cannot write " + this.sampleCount + " samples per trace");
            if (!(this.sampleInterval > 0.0f))
                throw new Exception("Segy_Exporter: sample interval must be positive");
            // The default dictionary is kept in the field, so later appendEnsemble calls reuse it.
            if (this.headerDictionary == null) {
                this.headerDictionary = new Segy_Dictionary();
                this.headerDictionary.addDefaultEntries();
            }
            this.path = outputPath();
            this.tracesWritten = 0;

            byte[] text = new byte[Segy.textHeaderBytes];
            for (int line = 0; line < 40; line++) {
                String card = String.format("C%2d %s", line + 1, line < this.headerLines.size() ? this.headerLines.get(line) : "");
                // Characters outside US-ASCII are replaced by '?' through the standard getBytes
                // replacement.
                byte[] bytes = card.getBytes(StandardCharsets.US_ASCII);
                int length = Math.min(80, bytes.length);
                System.arraycopy(bytes, 0, text, 80 * line, length);
                for (int i = length; i < 80; i++)
                    text[80 * line + i] = ' ';
            }

            // Words that are not set below stay zero.
            ByteBuffer binary = ByteBuffer.allocate(Segy.binaryHeaderBytes).order(ByteOrder.BIG_ENDIAN);
            binary.putInt(Segy_FileHeader.Entry.JobID.ByteOffset, 1);
            // Milliseconds are converted to microseconds, so 4.0 ms becomes 4000.
            binary.putShort(Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, (short) Math.round(1000.0 * this.sampleInterval));
            binary.putShort(Segy_FileHeader.Entry.SampleIntervalMicroOriginal.ByteOffset, (short) Math.round(1000.0 * this.sampleInterval));
            binary.putShort(Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset, (short) this.sampleCount);
            binary.putShort(Segy_FileHeader.Entry.SamplesPerTraceOriginal.ByteOffset, (short) this.sampleCount);
            binary.putShort(Segy_FileHeader.Entry.FormatCode.ByteOffset, (short) 1);
            binary.putShort(Segy_FileHeader.Entry.Units.ByteOffset, (short) (this.feet ? 2 : 1));
            // In SEG-Y this encodes revision 1.0, with the major number in the high byte.
            binary.putShort(Segy_FileHeader.Entry.Revision.ByteOffset, (short) 0x0100);
            binary.putShort(Segy_FileHeader.Entry.FixedLengthTraces.ByteOffset, (short) 1);

            try (RandomAccessFile file = new RandomAccessFile(this.path, "rw")) {
                // Mode "rw" does not truncate, so without this a longer old file would keep stale
                // traces after the new headers.
                file.setLength(0);
                file.write(text);
                file.write(binary.array());
            }
        } catch (Exception e) {
            // The error is recorded in the shared monitor and also passed on to the caller.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Appends all traces of an ensemble.
     */
    public void appendEnsemble(Ensemble ensemble) throws Exception {
        appendEnsemble(ensemble, false);
    }

    /**
     * Appends the traces of an ensemble.
     *
     * @param skipKilled leave out killed traces
     */
    public void appendEnsemble(Ensemble ensemble, boolean skipKilled) throws Exception {
        try {
            if (this.path == null)
                throw new Exception("Segy_Exporter: prepareFile was not called");
            // With 240 header bytes and 1000 samples of 4 bytes each, a trace takes 4240 bytes.
            int bytesPerTrace = Segy.traceHeaderBytes + 4 * this.sampleCount;
            // Killed traces are dropped before anything else happens, so the buffer size and the
            // sequence numbers count only the traces that are written.
            ArrayList<EnsembleTrace> traces = new ArrayList<>();
            for (int t = 0; t < ensemble.traceCount(); t++)
                if (!skipKilled || !ensemble.trace(t).killed)
                    traces.add(ensemble.trace(t));

            // The whole ensemble is built in memory and written in one call.
            ByteBuffer buffer = ByteBuffer.allocate(bytesPerTrace * traces.size()).order(ByteOrder.BIG_ENDIAN);
            float[] samples = new float[this.sampleCount];
            CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
            for (int t = 0; t < traces.size(); t++) {
                EnsembleTrace trace = traces.get(t);
                int start = t * bytesPerTrace;
                // Sequence numbers start at 1 and continue across calls: after 120 traces, the
                // next ensemble starts at 121.
                long sequence = this.tracesWritten + t + 1;
                // Offsets 0 and 4 take the line and reel sequence numbers, and offset 28 takes
                // trace identification code 1. All three are written before the dictionary, so
                // dictionary entries at these bytes replace them.
                buffer.putInt(start, (int) sequence);
                buffer.putInt(start + 4, (int) sequence);
                buffer.putShort(start + 28, (short) 1);
                this.headerDictionary.writeTraceHeader(buffer, start, ensemble.dictionary(), trace.header());

                FloatArrayWrapper data = trace.data();
                float firstTime = data.getFirstSampleCoord_WithShifts();
                // A trace is resampled only when it has samples and its interval differs from
                // sampleInterval; any other trace is copied as it is.
                if (data.length() > 0 && Math.abs(data.getSampleInterval() - this.sampleInterval) > 1e-6f) {
                    interpolator.prepareInput(trace);
                    interpolator.interpolate(samples, firstTime, this.sampleInterval);
                } else {
                    data.copyToArray(samples);
                }
                // the words that describe the samples are those of the samples written
                buffer.putShort(start + 108, (short) Math.round(firstTime));
                buffer.putShort(start + 114, (short) this.sampleCount);
                buffer.putShort(start + 116, (short) Math.round(1000.0 * this.sampleInterval));
                // The scale is applied before the conversion to 4-byte IBM floats.
                for (int s = 0; s < this.sampleCount; s++)
                    buffer.putInt(start + Segy.traceHeaderBytes + 4 * s, Segy.floatToIbm(this.amplitudeScale * samples[s]));
            }

            try (RandomAccessFile file = new RandomAccessFile(this.path, "rw")) {
                // The buffer is appended after everything already in the file, so traces follow in
                // call order.
                file.seek(file.length());
                file.write(buffer.array());
            }
            // If the write fails, the counter is not advanced, and the next call reuses the same
            // sequence numbers.
            this.tracesWritten += traces.size();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
