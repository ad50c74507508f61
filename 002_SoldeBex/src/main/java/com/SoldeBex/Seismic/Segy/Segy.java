/*
 * Reads a SEG-Y file and writes changed copies of it. setFileName opens the file once to read the
 * textual and binary headers, settles the byte order, sample format, trace length and position of
 * the first trace, and counts the traces. Every later read reopens the file and finds a trace at a
 * fixed offset through traceStart, so all traces are taken to have the same length. Trace bytes
 * become floats through decodeSamples and ensemble header columns through a Segy_Dictionary, which
 * populateEnsemble and populateEnsembleWithData prepare on the ensemble's dictionary before
 * filling each trace. The copy methods share copyTraces, which repeats the file headers and then
 * writes the traces a predicate keeps.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reader of a SEG-Y file: 3200 byte textual header (EBCDIC or ASCII), 400 byte binary header, optional extended
 * textual headers, then traces of a 240 byte header and the samples. Sample formats 1 (IBM float), 2 (int32),
 * 3 (int16), 5 (IEEE float) and 8 (int8). Big endian; a file whose binary header only makes sense little endian is
 * read little endian.
 * <p>
 * Byte positions in this class are the 1-based positions of the SEG-Y standard.
 */
public class Segy implements ISeismicFile {

    /**
     * Fixed SEG-Y sizes; dataStart, traceStart and copyTraces build every file offset from them.
     */
    public static final int textHeaderBytes = 3200;
    public static final int binaryHeaderBytes = 400;
    public static final int traceHeaderBytes = 240;

    /** table name of the trace header entries that {@link #populateEnsemble} adds to the dictionary */
    public static String headerTableName = "SEGY";

    /** entry receiving the index of the trace in the file */
    public static final String traceIndexName = "TRACE_INDEX";
    /** entry telling which file of a project a trace comes from ({@link #populateEnsembleWithData}) */
    public static final String fileIdName = "FILE_ID";

    protected String fileName = null;
    /**
     * Set only by setFileName; traceStart and every populate, change and copy method check it
     * first, so after a failed open they throw instead of reading at stale offsets.
     */
    protected boolean fileOK = false;
    protected byte[] textHeader = new byte[textHeaderBytes];
    protected byte[] binaryHeader = new byte[binaryHeaderBytes];
    /**
     * Byte order of every header word and sample; setFileName switches it to little endian when
     * the big endian format code is one bytesPerSample does not know.
     */
    protected ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    protected int formatCode = 0;
    protected int bytesPerSample = 4;
    /**
     * From binary header byte 21, or from the first trace header (byte 115) when that is zero;
     * with bytesPerSample it gives bytesPerTrace and so every trace offset.
     */
    protected int samplesPerTrace = 0;
    protected int sampleIntervalMicroseconds = 0;
    /**
     * Offset of the first trace: 3600 bytes plus 3200 for each extended textual header, e.g. 2
     * extended headers give 10000.
     */
    protected long dataStart = textHeaderBytes + binaryHeaderBytes;
    /**
     * Whole traces between dataStart and the end of the file; a trailing partial trace is not
     * counted.
     */
    protected long traceCount = 0;
    public long fileByteCount = 0;
    /** the trace header words that populateEnsemble copies; null: the standard words */
    protected Segy_Dictionary segyDictionary = null;
    /**
     * Hears (this, file name) after every setFileName, whether or not the file could be read.
     */
    protected final GenericObjectListener listenerController = new GenericObjectListener();
    /** populateEnsembleWithData reads the samples (true) or only the header words */
    public boolean loadData = true;

    /**
     * Leaves no file open; isFileOK stays false until setFileName is called.
     */
    public Segy() {
    }

    public Segy(String fileName) {
        setFileName(fileName);
    }

    /**
     * Opens a file and reads its headers; {@link #isFileOK()} tells whether it is a readable SEG-Y file.
     */
    public void setFileName(String fileName) {
        // State is reset before the try, so a file that fails to open leaves fileOK false and
        // traceCount 0 rather than the previous file's values.
        this.fileName = fileName;
        this.fileOK = false;
        this.traceCount = 0;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            this.fileByteCount = file.length();
            // The 3200 byte textual and 400 byte binary headers must both be present before
            // anything is read.
            if (this.fileByteCount < textHeaderBytes + binaryHeaderBytes)
                throw new Exception("Not a SEG-Y file (too short): " + fileName);
            file.readFully(this.textHeader);
            file.readFully(this.binaryHeader);

            // Reset because a previous file may have been little endian, and binaryShort reads in
            // the current byteOrder.
            this.byteOrder = ByteOrder.BIG_ENDIAN;
            // Byte order probe on the format code at byte 25: a little endian file with format 5
            // stores 05 00, which big endian reads as 1280, an unknown format (-1), so the little
            // endian reading, 5, is tried next. If neither order gives a known format the file is
            // rejected.
            if (bytesPerSample(binaryShort(25)) < 0) {
                this.byteOrder = ByteOrder.LITTLE_ENDIAN;
                if (bytesPerSample(binaryShort(25)) < 0)
                    throw new Exception("Unsupported SEG-Y sample format in " + fileName);
            }
            this.formatCode = binaryShort(25);
            this.bytesPerSample = bytesPerSample(this.formatCode);
            // Interval and sample count are masked to 0..65535 so that values of 32768 or more do
            // not turn negative.
            this.sampleIntervalMicroseconds = binaryShort(17) & 0xffff;
            this.samplesPerTrace = binaryShort(21) & 0xffff;

            // A negative count of extended headers is treated as none by the Math.max below.
            int extendedHeaders = binaryShort(305);
            this.dataStart = textHeaderBytes + binaryHeaderBytes + (long) Math.max(0, extendedHeaders) * textHeaderBytes;

            // Only when the file holds at least one whole trace header after dataStart can the
            // first trace's sample count (byte 115) and interval (byte 117) stand in for the
            // binary header's.
            if (this.samplesPerTrace == 0 && this.fileByteCount >= this.dataStart + traceHeaderBytes) {
                // the binary header may leave it to the trace headers
                byte[] header = new byte[traceHeaderBytes];
                file.seek(this.dataStart);
                file.readFully(header);
                this.samplesPerTrace = headerShort(header, 115) & 0xffff;
                if (this.sampleIntervalMicroseconds == 0)
                    this.sampleIntervalMicroseconds = headerShort(header, 117) & 0xffff;
            }
            // Example: dataStart 3600, 250 int32 samples give 240 + 1000 = 1240 bytes a trace; a
            // 7420 byte file holds 3820 / 1240 = 3 traces and 100 bytes left over. bytesPerTrace
            // is at least 240, so the division never divides by zero.
            this.traceCount = (this.fileByteCount - this.dataStart) / bytesPerTrace();
            // The count is below zero only when dataStart lies at least a whole trace past the end
            // of the file.
            this.fileOK = this.traceCount >= 0;
        } catch (Exception e) {
            // The exception is recorded and not passed on; callers learn of the failure only from
            // isFileOK.
            ExceptionMonitor.add(e);
            this.fileOK = false;
        }
        // Sent after success and failure alike, so listeners must check isFileOK themselves.
        this.listenerController.broadcast(this, fileName);
    }

    /**
     * Returns -1 for formats this reader cannot decode; setFileName relies on that as its byte
     * order test.
     */
    protected static int bytesPerSample(int format) {
        switch (format) {
            case 1:
            case 2:
            case 5:
                return 4;
            case 3:
                return 2;
            case 8:
                return 1;
            default:
                return -1;
        }
    }

    protected int binaryShort(int position) {
        // Position is 1-based as in the SEG-Y standard, hence the -1, and the word is read in the
        // current byteOrder, which setFileName may change between two calls.
        return ByteBuffer.wrap(this.binaryHeader).order(this.byteOrder).getShort(position - 1);
    }

    //===============================================================================================================
    //  File information

    /**
     * Listeners hear (this, file name) whenever a file was opened.
     */
    public GenericObjectListener getListenerController() {
        return this.listenerController;
    }

    /**
     * The binary file header with the byte order and trace length the file is read with.
     */
    public Segy_FileHeader binaryHeader() {
        // A new Segy_FileHeader is built from the stored binary header bytes on each call.
        return new Segy_FileHeader(this.binaryHeader, this.byteOrder, bytesPerTrace());
    }

    public boolean isFileOK() {
        return this.fileOK;
    }

    public String fileName() {
        return this.fileName;
    }

    public long traceCount() {
        return this.traceCount;
    }

    @Override
    public int samplesPerTrace() {
        return this.samplesPerTrace;
    }

    /**
     * Sample interval in milliseconds.
     */
    public float sampleInterval() {
        return this.sampleIntervalMicroseconds / 1000.0f;
    }

    public int formatCode() {
        return this.formatCode;
    }

    public int bytesPerTrace() {
        return traceHeaderBytes + this.samplesPerTrace * this.bytesPerSample;
    }

    public long fileByteCount() {
        return this.fileByteCount;
    }

    /** the 3200 bytes of the textual header as stored */
    public byte[] ebcdicBytes() {
        // Returns a clone, so callers cannot change the stored header.
        return this.textHeader.clone();
    }

    /** the 400 bytes of the binary header as stored */
    public byte[] headerBytes() {
        return this.binaryHeader.clone();
    }

    /**
     * The textual header as text: EBCDIC is converted unless the bytes already read as ASCII ("C" card starts).
     */
    public String textHeader() {
        // An ASCII header starts with the letter C of its first card; anything else is taken as
        // EBCDIC and converted with IBM037 where the runtime supports that charset.
        boolean ascii = this.textHeader[0] == 'C';
        if (!ascii && Charset.isSupported("IBM037"))
            return new String(this.textHeader, Charset.forName("IBM037"));
        // ISO_8859_1 maps each byte to one character, so the text always has 3200 characters.
        return new String(this.textHeader, StandardCharsets.ISO_8859_1);
    }

    //===============================================================================================================
    //  Traces

    protected long traceStart(long traceIndex) throws Exception {
        // Offset of a trace in the file, e.g. dataStart 3600 and 1240 bytes a trace put trace 2 at
        // 3600 + 2 * 1240 = 6080. Throws when the file is not open or the index is outside 0 ..
        // traceCount-1.
        if (!this.fileOK)
            throw new Exception("SEG-Y file not open: " + this.fileName);
        if (traceIndex < 0 || traceIndex >= this.traceCount)
            throw new Exception("Trace " + traceIndex + " is outside " + this.fileName + " (" + this.traceCount + " traces)");
        return this.dataStart + traceIndex * bytesPerTrace();
    }

    /**
     * The 240 bytes of a trace header.
     */
    public byte[] readTraceHeader(long traceIndex) throws Exception {
        // The file is opened again for each call; the exception is recorded and then passed on to
        // the caller.
        try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
            byte[] header = new byte[traceHeaderBytes];
            file.seek(traceStart(traceIndex));
            file.readFully(header);
            return header;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The samples of a trace as floats (as many as fit in samples).
     */
    public void readTrace(long traceIndex, float[] samples) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
            // The whole trace is read, header included, because decodeSamples takes sample
            // positions from the start of the trace bytes.
            byte[] bytes = new byte[bytesPerTrace()];
            file.seek(traceStart(traceIndex));
            file.readFully(bytes);
            decodeSamples(bytes, traceHeaderBytes, samples);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * A 2 byte header word (1-based byte position).
     */
    public int headerShort(byte[] header, int position) {
        // Signed; callers wanting 0..65535 mask the result with 0xffff, as setFileName does.
        return ByteBuffer.wrap(header).order(this.byteOrder).getShort(position - 1);
    }

    /**
     * A 4 byte header word (1-based byte position).
     */
    public int headerInt(byte[] header, int position) {
        return ByteBuffer.wrap(header).order(this.byteOrder).getInt(position - 1);
    }

    /**
     * A header word of the given type: Short, Int, Float (IEEE) or FloatIBM.
     */
    public double headerValue(byte[] header, int position, DataType type) {
        ByteBuffer buffer = ByteBuffer.wrap(header).order(this.byteOrder);
        // Any type other than Short, Float and FloatIBM is read as a 4 byte integer.
        if (type == DataType.Short) return buffer.getShort(position - 1);
        if (type == DataType.Float) return buffer.getFloat(position - 1);
        if (type == DataType.FloatIBM) return ibmToFloat(buffer.getInt(position - 1));
        return buffer.getInt(position - 1);
    }

    protected void decodeSamples(byte[] bytes, int start, float[] samples) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(this.byteOrder);
        // Only as many samples as both the array and the trace hold are written; elements of
        // samples past that count are left as they were.
        int count = Math.min(samples.length, this.samplesPerTrace);
        for (int i = 0; i < count; i++) {
            // Byte offset of sample i, e.g. with start 240 and 4 byte samples sample 3 begins at
            // 252.
            int p = start + i * this.bytesPerSample;
            switch (this.formatCode) {
                case 1:
                    samples[i] = ibmToFloat(buffer.getInt(p));
                    break;
                case 2:
                    samples[i] = buffer.getInt(p);
                    break;
                case 3:
                    samples[i] = buffer.getShort(p);
                    break;
                case 5:
                    samples[i] = buffer.getFloat(p);
                    break;
                // setFileName accepts only formats 1, 2, 3, 5 and 8, so this case decodes format
                // 8, one signed byte a sample.
                default:
                    samples[i] = bytes[p];
                    break;
            }
        }
    }

    /**
     * IBM System/360 single precision: sign bit, 7 bit exponent of 16 biased by 64, 24 bit fraction.
     */
    public static float ibmToFloat(int bits) {
        // Example: 0x41100000 has exponent 0x41 - 64 = 1 and fraction 0x100000 / 0x1000000 = 1/16,
        // giving 1/16 * 16 = 1.0; the sign bit makes the int negative and the result negative.
        int fraction = bits & 0x00ffffff;
        // A zero fraction gives 0.0 whatever the sign and exponent bits hold.
        if (fraction == 0)
            return 0.0f;
        int exponent = ((bits >>> 24) & 0x7f) - 64;
        double value = fraction / (double) 0x01000000 * Math.pow(16.0, exponent);
        return (float) ((bits < 0) ? -value : value);
    }

    /**
     * The IBM single precision bits of a float (truncating the fraction).
     */
    public static int floatToIbm(float value) {
        // Zero, NaN and infinities all become the all-zero word.
        if (value == 0.0f || !Float.isFinite(value))
            return 0;
        int sign = (value < 0.0f) ? 0x80000000 : 0;
        double magnitude = Math.abs((double) value);
        int exponent = 64;
        // Normalizes the magnitude into 1/16 .. 1 by powers of 16, keeping the exponent within
        // 0..127. Example: 1.0 is divided once to 0.0625 with exponent 65, giving fraction
        // 0x100000 and the word 0x41100000, the reverse of ibmToFloat.
        while (magnitude >= 1.0 && exponent < 127) {
            magnitude /= 16.0;
            exponent++;
        }
        while (magnitude < 1.0 / 16.0 && exponent > 0) {
            magnitude *= 16.0;
            exponent--;
        }
        // The cast drops the low fraction bits instead of rounding them.
        int fraction = (int) (magnitude * 0x01000000) & 0x00ffffff;
        return sign | (exponent << 24) | fraction;
    }

    //===============================================================================================================
    //  Ensembles

    /**
     * The dictionary whose entries populateEnsemble copies into the ensemble header (null: the standard words of
     * {@link Segy_Dictionary#addDefaultEntries()}).
     */
    public void setSegyDictionary(Segy_Dictionary dictionary) {
        this.segyDictionary = dictionary;
    }

    /**
     * The default dictionary is built on first use and kept, so its prepared column indices serve
     * every later call until setSegyDictionary replaces it.
     */
    protected Segy_Dictionary dictionaryInUse() {
        if (this.segyDictionary == null) {
            this.segyDictionary = new Segy_Dictionary();
            this.segyDictionary.addDefaultEntries();
        }
        return this.segyDictionary;
    }

    /**
     * Adds a trace for every listed trace index that lies in the file (the first count of traceIndices).
     *
     * @param readHeaders copy the dictionary's trace header words into the ensemble header
     * @param readData    read the samples
     */
    public void populateEnsemble(Ensemble ensemble, long[] traceIndices, int count, boolean readHeaders, boolean readData) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            // Without readHeaders no dictionary columns are added, and the trace headers get only
            // TRACE_INDEX.
            Segy_Dictionary dictionary = readHeaders ? dictionaryInUse() : null;
            // The dictionary must be prepared on this ensemble's dictionary before
            // fillTraceHeader, which writes at the column indices this call records.
            if (dictionary != null)
                dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            int indexEntry = ensemble.dictionary().addEntry(headerTableName, traceIndexName, DataType.Long);
            // One byte array serves all traces; buffer wraps it, so fillTraceHeader sees each
            // trace as soon as readFully has replaced the bytes.
            byte[] bytes = new byte[bytesPerTrace()];
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(this.byteOrder);
            try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
                // A count beyond the array is cut to its length, and indices outside the file are
                // skipped without adding a trace, so the ensemble may get fewer traces than asked
                // for.
                for (int i = 0; i < Math.min(count, traceIndices.length); i++) {
                    long traceIndex = traceIndices[i];
                    if (traceIndex < 0 || traceIndex >= this.traceCount)
                        continue;
                    file.seek(traceStart(traceIndex));
                    // Without readData only the 240 header bytes are read; the rest of the array
                    // then keeps bytes of an earlier trace, but nothing reads them.
                    file.readFully(bytes, 0, readData ? bytes.length : traceHeaderBytes);

                    EnsembleTrace trace = ensemble.addTrace();
                    Column_Abstract header = trace.header();
                    // The file index is kept in each trace so that populateEnsembleWithData can
                    // later find the same trace again.
                    header.putLong(indexEntry, traceIndex);
                    if (dictionary != null)
                        dictionary.fillTraceHeader(buffer, 0, header);
                    if (readData)
                        putSamples(trace, bytes);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Adds the traces firstTrace .. firstTrace+count-1 (as far as they exist).
     */
    public void populateEnsemble(Ensemble ensemble, int firstTrace, int count, boolean readHeaders, boolean readData) throws Exception {
        // Builds consecutive indices, e.g. firstTrace 10 and count 3 give 10, 11, 12; a negative
        // count gives none, and the long cast keeps firstTrace + i from overflowing int. Indices
        // past the end of the file are skipped by the other overload.
        long[] traceIndices = new long[Math.max(0, count)];
        for (int i = 0; i < traceIndices.length; i++)
            traceIndices[i] = (long) firstTrace + i;
        populateEnsemble(ensemble, traceIndices, traceIndices.length, readHeaders, readData);
    }

    protected void putSamples(EnsembleTrace trace, byte[] traceBytes) {
        // The trace receives a full samplesPerTrace floats, with its interval in milliseconds and
        // its first sample at the delay recording time of byte 109, a signed 2 byte word.
        float[] samples = new float[this.samplesPerTrace];
        decodeSamples(traceBytes, traceHeaderBytes, samples);
        trace.data().insertArray(samples, samples.length);
        trace.data().setSampleInterval(sampleInterval());
        trace.data().setFirstSampleCoord(headerShort(traceBytes, 109));
    }

    /**
     * Fills the traces of an ensemble that come from this file: those whose {@link #fileIdName} header is fileId
     * (all traces when the ensemble has no such entry). The trace read is the one its {@link #traceIndexName}
     * header names (its place in the ensemble without that entry). The dictionary's header words are refreshed,
     * and the samples read when {@link #loadData} is set.
     */
    @Override
    public void populateEnsembleWithData(Ensemble ensemble, int fileId) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            // Unlike populateEnsemble, the dictionary is always used here, so the header words are
            // refreshed even when loadData is false.
            Segy_Dictionary dictionary = dictionaryInUse();
            dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            // Both lookups give a negative index when the ensemble has no such column; a missing
            // FILE_ID means every trace is taken as coming from this file.
            int indexEntry = ensemble.dictionary().getEntryIndex_ReturnInvalid(headerTableName, traceIndexName);
            int fileEntry = ensemble.dictionary().getEntryIndex_ReturnInvalid(headerTableName, fileIdName);
            byte[] bytes = new byte[bytesPerTrace()];
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(this.byteOrder);
            try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
                for (int t = 0; t < ensemble.traceCount(); t++) {
                    EnsembleTrace trace = ensemble.trace(t);
                    Column_Abstract header = trace.header();
                    // Traces of other files in a project's ensemble are left untouched.
                    if (fileEntry >= 0 && header.getInt(fileEntry) != fileId)
                        continue;
                    // Without a TRACE_INDEX column the trace's place t in the ensemble is taken as
                    // its index in the file; indices outside the file are skipped.
                    long traceIndex = (indexEntry >= 0) ? header.getLong(indexEntry) : t;
                    if (traceIndex < 0 || traceIndex >= this.traceCount)
                        continue;
                    file.seek(traceStart(traceIndex));
                    file.readFully(bytes, 0, this.loadData ? bytes.length : traceHeaderBytes);
                    dictionary.fillTraceHeader(buffer, 0, header);
                    if (this.loadData) {
                        putSamples(trace, bytes);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Changed copies of the file

    protected void putShort(byte[] bytes, int offset, int value) {
        // Unlike headerShort the offset here is 0-based, and the value is written in the file's
        // byte order.
        ByteBuffer.wrap(bytes).order(this.byteOrder).putShort(offset, (short) value);
    }

    /**
     * Sets the sample interval (microseconds) of the binary header and of every trace header, in the file itself.
     */
    public void changeSampleInterval(int microseconds) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            byte[] word = new byte[2];
            putShort(word, 0, microseconds);
            try (RandomAccessFile file = new RandomAccessFile(this.fileName, "rw")) {
                // The interval is written into the binary header and then at trace offset 116, the
                // 0-based position of trace header byte 117, for every trace.
                file.seek(textHeaderBytes + Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset);
                file.write(word);
                for (long t = 0; t < this.traceCount; t++) {
                    file.seek(traceStart(t) + 116);
                    file.write(word);
                }
            }
            // The stored header and field change only after the file was written, so a failed
            // write leaves them as they were.
            putShort(this.binaryHeader, Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, microseconds);
            this.sampleIntervalMicroseconds = microseconds & 0xffff;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Writes the file headers (textual, binary, extended) to a new file, then the traces that keep(trace bytes)
     * lets through, changed by it; returns how many traces were written.
     */
    protected long copyTraces(String path, int outputBytesPerTrace, java.util.function.Predicate<byte[]> keep) throws Exception {
        long written = 0;
        try (RandomAccessFile in = new RandomAccessFile(this.fileName, "r");
             RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            // Truncates an existing output file so no bytes of an earlier, longer file remain
            // after the copy.
            out.setLength(0);
            // Everything before the first trace, the textual, binary and any extended headers, is
            // copied unchanged.
            byte[] headers = new byte[(int) this.dataStart];
            in.readFully(headers);
            out.write(headers);
            byte[] bytes = new byte[bytesPerTrace()];
            for (long t = 0; t < this.traceCount; t++) {
                in.seek(traceStart(t));
                in.readFully(bytes);
                // keep may change the trace bytes in place before they are written, as
                // outputCompressedVersion does with the sample count.
                if (!keep.test(bytes))
                    continue;
                // Only the first outputBytesPerTrace bytes of each trace are written, which is how
                // a shorter copy cuts the samples.
                out.write(bytes, 0, outputBytesPerTrace);
                written++;
            }
            return written;
        }
    }

    /**
     * A SEG-Y copy whose traces are cut to their first sampleCount samples (binary and trace headers changed).
     */
    public void outputCompressedVersion(String path, int sampleCount) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            // Kept within 1 .. samplesPerTrace, e.g. 500 asked of 250 sample traces gives 250, and
            // 0 gives 1.
            int samples = Math.max(1, Math.min(sampleCount, this.samplesPerTrace));
            copyTraces(path, traceHeaderBytes + samples * this.bytesPerSample, bytes -> {
                // Offset 114 is the 0-based position of trace header byte 115, the trace's sample
                // count.
                putShort(bytes, 114, samples);
                return true;
            });
            byte[] word = new byte[2];
            putShort(word, 0, samples);
            // The copied binary header still holds the old sample count, so it is overwritten
            // after the copy; rw mode keeps the rest of the file.
            try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
                out.seek(textHeaderBytes + Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset);
                out.write(word);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Writes the traces in the compressed format of {@link CompressedSeismicFile}: one byte a sample with a gain
     * for every window of windowSize samples.
     */
    public void outputWindowedCompression(String path, int windowSize) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            int window = Math.max(1, windowSize);
            // Rounds up to whole windows, e.g. 1001 samples and window 100 give 11 windows and a
            // 1100 float array whose last 99 values stay zero.
            int windowCount = Math.max(1, (this.samplesPerTrace + window - 1) / window);
            float[] samples = new float[windowCount * window];
            byte[] bytes = new byte[bytesPerTrace()];
            try (RandomAccessFile in = new RandomAccessFile(this.fileName, "r");
                 RandomAccessFile out = new RandomAccessFile(path, "rw")) {
                out.setLength(0);
                // The compressed file is told the padded length, not samplesPerTrace, so every
                // trace it holds has a whole number of windows.
                CompressedSeismicFile.writeHeader(out, samples.length, sampleInterval(), window);
                for (long t = 0; t < this.traceCount; t++) {
                    in.seek(traceStart(t));
                    in.readFully(bytes);
                    // decodeSamples writes only the first samplesPerTrace values, so clearing
                    // first keeps the padding at zero for every trace.
                    java.util.Arrays.fill(samples, 0.0f);
                    decodeSamples(bytes, traceHeaderBytes, samples);
                    // The delay recording time of trace header byte 109 is passed with the
                    // samples, since the compressed trace keeps no SEG-Y trace header.
                    out.write(CompressedSeismicFile.encodeTrace(samples, headerShort(bytes, 109), window));
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * A SEG-Y copy with only the traces whose 4 byte header word at byteOffset (0-based) lies in first .. last.
     *
     * @return the number of traces written
     */
    public long outputHeaderFilteredVersion(String path, int byteOffset, int first, int last) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            // The 4 byte word must lie fully inside the 240 byte header, so byteOffset runs from 0
            // to 236.
            if (byteOffset < 0 || byteOffset + 4 > traceHeaderBytes)
                throw new Exception("Header byte " + (byteOffset + 1) + " is outside the trace header");
            return copyTraces(path, bytesPerTrace(), bytes -> {
                // Bounds are inclusive, e.g. byteOffset 188 (inline, bytes 189-192) with first 100
                // and last 200 keeps inlines 100 through 200; kept traces are copied whole.
                int value = ByteBuffer.wrap(bytes).order(this.byteOrder).getInt(byteOffset);
                return value >= first && value <= last;
            });
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
