package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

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
public class Segy {

    public static final int textHeaderBytes = 3200;
    public static final int binaryHeaderBytes = 400;
    public static final int traceHeaderBytes = 240;

    /** table name of the trace header entries that {@link #populateEnsemble} adds to the dictionary */
    public static String headerTableName = "SEGY";

    /**
     * The trace header words {@link #populateEnsemble} copies: name, 1-based byte, size (2 or 4), scaling
     * (0 none, 1 coordinate scalar of bytes 71-72, 2 elevation scalar of bytes 69-70).
     */
    protected static final Object[][] headerWords = {
            {"TRACE_SEQUENCE_LINE", 1, 4, 0},
            {"TRACE_SEQUENCE_FILE", 5, 4, 0},
            {"FFID", 9, 4, 0},
            {"CHANNEL", 13, 4, 0},
            {"SOURCE_POINT", 17, 4, 0},
            {"CDP", 21, 4, 0},
            {"CDP_TRACE", 25, 4, 0},
            {"TRACE_ID", 29, 2, 0},
            {"OFFSET", 37, 4, 0},
            {"RECEIVER_ELEVATION", 41, 4, 2},
            {"SOURCE_ELEVATION", 45, 4, 2},
            {"SOURCE_DEPTH", 49, 4, 2},
            {"SOURCE_X", 73, 4, 1},
            {"SOURCE_Y", 77, 4, 1},
            {"RECEIVER_X", 81, 4, 1},
            {"RECEIVER_Y", 85, 4, 1},
            {"SOURCE_STATIC", 99, 2, 0},
            {"RECEIVER_STATIC", 101, 2, 0},
            {"DELAY_TIME", 109, 2, 0},
            {"SAMPLE_COUNT", 115, 2, 0},
            {"SAMPLE_INTERVAL", 117, 2, 0},
            {"CDP_X", 181, 4, 1},
            {"CDP_Y", 185, 4, 1},
            {"INLINE", 189, 4, 0},
            {"CROSSLINE", 193, 4, 0},
            {"SHOT_POINT", 197, 4, 0},
    };
    /** entry receiving the index of the trace in the file */
    public static final String traceIndexName = "TRACE_INDEX";

    protected String fileName = null;
    protected boolean fileOK = false;
    protected byte[] textHeader = new byte[textHeaderBytes];
    protected byte[] binaryHeader = new byte[binaryHeaderBytes];
    protected ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    protected int formatCode = 0;
    protected int bytesPerSample = 4;
    protected int samplesPerTrace = 0;
    protected int sampleIntervalMicroseconds = 0;
    protected long dataStart = textHeaderBytes + binaryHeaderBytes;
    protected long traceCount = 0;
    protected long fileByteCount = 0;

    public Segy() {
    }

    public Segy(String fileName) {
        setFileName(fileName);
    }

    /**
     * Opens a file and reads its headers; {@link #isFileOK()} tells whether it is a readable SEG-Y file.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.fileOK = false;
        this.traceCount = 0;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            this.fileByteCount = file.length();
            if (this.fileByteCount < textHeaderBytes + binaryHeaderBytes)
                throw new Exception("Not a SEG-Y file (too short): " + fileName);
            file.readFully(this.textHeader);
            file.readFully(this.binaryHeader);

            this.byteOrder = ByteOrder.BIG_ENDIAN;
            if (bytesPerSample(binaryShort(25)) < 0) {
                this.byteOrder = ByteOrder.LITTLE_ENDIAN;
                if (bytesPerSample(binaryShort(25)) < 0)
                    throw new Exception("Unsupported SEG-Y sample format in " + fileName);
            }
            this.formatCode = binaryShort(25);
            this.bytesPerSample = bytesPerSample(this.formatCode);
            this.sampleIntervalMicroseconds = binaryShort(17) & 0xffff;
            this.samplesPerTrace = binaryShort(21) & 0xffff;

            int extendedHeaders = binaryShort(305);
            this.dataStart = textHeaderBytes + binaryHeaderBytes + (long) Math.max(0, extendedHeaders) * textHeaderBytes;

            if (this.samplesPerTrace == 0 && this.fileByteCount >= this.dataStart + traceHeaderBytes) {
                // the binary header may leave it to the trace headers
                byte[] header = new byte[traceHeaderBytes];
                file.seek(this.dataStart);
                file.readFully(header);
                this.samplesPerTrace = headerShort(header, 115) & 0xffff;
                if (this.sampleIntervalMicroseconds == 0)
                    this.sampleIntervalMicroseconds = headerShort(header, 117) & 0xffff;
            }
            this.traceCount = (this.fileByteCount - this.dataStart) / bytesPerTrace();
            this.fileOK = this.traceCount >= 0;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.fileOK = false;
        }
    }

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
        return ByteBuffer.wrap(this.binaryHeader).order(this.byteOrder).getShort(position - 1);
    }

    //===============================================================================================================
    //  File information

    public boolean isFileOK() {
        return this.fileOK;
    }

    public String fileName() {
        return this.fileName;
    }

    public long traceCount() {
        return this.traceCount;
    }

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
        boolean ascii = this.textHeader[0] == 'C';
        if (!ascii && Charset.isSupported("IBM037"))
            return new String(this.textHeader, Charset.forName("IBM037"));
        return new String(this.textHeader, StandardCharsets.ISO_8859_1);
    }

    //===============================================================================================================
    //  Traces

    protected long traceStart(long traceIndex) throws Exception {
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
        if (type == DataType.Short) return buffer.getShort(position - 1);
        if (type == DataType.Float) return buffer.getFloat(position - 1);
        if (type == DataType.FloatIBM) return ibmToFloat(buffer.getInt(position - 1));
        return buffer.getInt(position - 1);
    }

    protected void decodeSamples(byte[] bytes, int start, float[] samples) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(this.byteOrder);
        int count = Math.min(samples.length, this.samplesPerTrace);
        for (int i = 0; i < count; i++) {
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
        int fraction = bits & 0x00ffffff;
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
        if (value == 0.0f || !Float.isFinite(value))
            return 0;
        int sign = (value < 0.0f) ? 0x80000000 : 0;
        double magnitude = Math.abs((double) value);
        int exponent = 64;
        while (magnitude >= 1.0 && exponent < 127) {
            magnitude /= 16.0;
            exponent++;
        }
        while (magnitude < 1.0 / 16.0 && exponent > 0) {
            magnitude *= 16.0;
            exponent--;
        }
        int fraction = (int) (magnitude * 0x01000000) & 0x00ffffff;
        return sign | (exponent << 24) | fraction;
    }

    //===============================================================================================================
    //  Ensembles

    /**
     * Adds a trace for every listed trace index that lies in the file (the first count of traceIndices).
     *
     * @param readHeaders copy the standard trace header words into the dictionary table {@link #headerTableName}
     * @param readData    read the samples
     */
    public void populateEnsemble(Ensemble ensemble, long[] traceIndices, int count, boolean readHeaders, boolean readData) throws Exception {
        try {
            if (!this.fileOK)
                throw new Exception("SEG-Y file not open: " + this.fileName);
            int[] entries = readHeaders ? prepareEntries(ensemble) : null;
            int indexEntry = ensemble.dictionary().addEntry(headerTableName, traceIndexName, DataType.Long);
            byte[] bytes = new byte[bytesPerTrace()];
            float[] samples = new float[this.samplesPerTrace];
            try (RandomAccessFile file = new RandomAccessFile(this.fileName, "r")) {
                for (int i = 0; i < Math.min(count, traceIndices.length); i++) {
                    long traceIndex = traceIndices[i];
                    if (traceIndex < 0 || traceIndex >= this.traceCount)
                        continue;
                    file.seek(traceStart(traceIndex));
                    file.readFully(bytes, 0, readData ? bytes.length : traceHeaderBytes);

                    EnsembleTrace trace = ensemble.addTrace();
                    Column_Abstract header = trace.header();
                    header.putLong(indexEntry, traceIndex);
                    if (entries != null)
                        fillHeader(bytes, header, entries);
                    if (readData) {
                        decodeSamples(bytes, traceHeaderBytes, samples);
                        trace.data().insertArray(samples, samples.length);
                        trace.data().setSampleInterval(sampleInterval());
                        trace.data().setFirstSampleCoord(headerShort(bytes, 109));
                    }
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
        long[] traceIndices = new long[Math.max(0, count)];
        for (int i = 0; i < traceIndices.length; i++)
            traceIndices[i] = (long) firstTrace + i;
        populateEnsemble(ensemble, traceIndices, traceIndices.length, readHeaders, readData);
    }

    protected int[] prepareEntries(Ensemble ensemble) throws Exception {
        int[] entries = new int[headerWords.length];
        for (int w = 0; w < headerWords.length; w++) {
            boolean scaled = (Integer) headerWords[w][3] != 0;
            entries[w] = ensemble.dictionary().addEntry(headerTableName, (String) headerWords[w][0],
                    scaled ? DataType.Double : DataType.Int);
        }
        return entries;
    }

    protected void fillHeader(byte[] bytes, Column_Abstract header, int[] entries) throws Exception {
        double coordinateScale = scale(headerShort(bytes, 71));
        double elevationScale = scale(headerShort(bytes, 69));
        for (int w = 0; w < headerWords.length; w++) {
            int position = (Integer) headerWords[w][1];
            int size = (Integer) headerWords[w][2];
            int scaling = (Integer) headerWords[w][3];
            int raw = (size == 2) ? headerShort(bytes, position) : headerInt(bytes, position);
            if (scaling == 0)
                header.putInt(entries[w], raw);
            else
                header.putDouble(entries[w], raw * (scaling == 1 ? coordinateScale : elevationScale));
        }
    }

    /**
     * SEG-Y scalar: positive multiplies, negative divides, zero means one.
     */
    protected static double scale(int scalar) {
        if (scalar == 0) return 1.0;
        return (scalar > 0) ? scalar : 1.0 / -scalar;
    }
}
