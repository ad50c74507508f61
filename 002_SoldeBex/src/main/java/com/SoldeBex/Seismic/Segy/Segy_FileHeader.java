/*
 * Holds the 400-byte binary file header of a SEG-Y file. It also holds the byte order used to read
 * its words and the trace length that follows from it. Entry gives the standard words as 0-based
 * offsets and sizes, and value reads one word from the stored bytes in the stored order. The same
 * Entry offsets are used by Segy_Exporter when it writes a header.
 */
package com.SoldeBex.Seismic.Segy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 400 byte binary file header of a SEG-Y file (file bytes 3201-3600) as read by {@link Segy}: its bytes, the
 * byte order the file is read in, and the trace length in bytes that follows from it.
 */
public class Segy_FileHeader {

    /**
     * The standard words of the binary header. {@link #ByteOffset} is 0-based within the 400 bytes (the file byte
     * is 3201 + ByteOffset), {@link #Size} is 2 or 4 bytes.
     */
    public enum Entry {
        /**
         * Offsets are relative to the 400-byte header, so JobID at 0 is file byte 3201 and Units
         * at 54 is file byte 3255.
         */
        JobID(0, 4, "Job identification number"),
        LineNumber(4, 4, "Line number"),
        ReelNumber(8, 4, "Reel number"),
        EnsembleTraceCount(12, 2, "Data traces per ensemble"),
        EnsembleTraceCountAuxiliary(14, 2, "Auxiliary traces per ensemble"),
        SampleIntervalMicro(16, 2, "Sample interval (microseconds)"),
        SampleIntervalMicroOriginal(18, 2, "Sample interval of original recording (microseconds)"),
        SamplesPerTrace(20, 2, "Samples per data trace"),
        SamplesPerTraceOriginal(22, 2, "Samples per data trace of original recording"),
        FormatCode(24, 2, "Data sample format code"),
        TracesPerEnsembleExpected(26, 2, "Ensemble fold"),
        TraceSorting(28, 2, "Trace sorting code"),
        VerticalSum(30, 2, "Vertical sum code"),
        Units(54, 2, "Measurement system (1 meters, 2 feet)"),
        Polarity(56, 2, "Impulse signal polarity"),
        Revision(300, 2, "SEG-Y format revision number"),
        FixedLengthTraces(302, 2, "Fixed length trace flag"),
        ExtendedTextHeaders(304, 2, "Number of extended textual headers");

        public final int ByteOffset;
        public final int Size;
        public final String Description;

        Entry(int byteOffset, int size, String description) {
            this.ByteOffset = byteOffset;
            this.Size = size;
            this.Description = description;
        }
    }

    /** the 400 bytes as stored */
    public final byte[] bytes;
    /** the byte order of the file's binary words */
    public final ByteOrder byteOrder;
    /** the length of a trace in the file: 240 header bytes and the samples */
    public final int bytesPerTrace;

    public Segy_FileHeader(byte[] bytes, ByteOrder byteOrder, int bytesPerTrace) {
        // Copying the array means later changes to the caller's array do not affect this header.
        this.bytes = bytes.clone();
        this.byteOrder = byteOrder;
        this.bytesPerTrace = bytesPerTrace;
    }

    /**
     * The value of a header word in the file's byte order.
     */
    public int value(Entry entry) {
        // The buffer is wrapped on every call, so its position is never shared state. The value is
        // read in the file's order: the same two bytes 0x0F 0xA0 give 4000 as big endian but
        // -24561 as little endian.
        ByteBuffer buffer = ByteBuffer.wrap(this.bytes).order(this.byteOrder);
        // 2-byte words are sign-extended, so a stored 0xFFFF returns -1 rather than 65535.
        return (entry.Size == 2) ? buffer.getShort(entry.ByteOffset) : buffer.getInt(entry.ByteOffset);
    }
}
