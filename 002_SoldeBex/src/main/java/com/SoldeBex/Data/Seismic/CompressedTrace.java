/*
 * Stores a trace with one byte per sample instead of four. The array constructor cuts the samples
 * into chunks, scales each chunk so its peak magnitude becomes 127 and rounds to bytes, keeping
 * one float gain per chunk. write() and the RandomAccessFile constructor move the same record to
 * and from a file in the same field order, so the two must change together. getData() divides
 * every byte by its chunk's gain to give approximate samples back.
 */
package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

/**
 * A trace stored with one byte per sample. The samples are cut in chunks of chunkLength samples; every chunk has
 * its own gain so that its largest magnitude maps to 127.
 * <p>
 * File record (big endian): traceNumber int, fileNumber int, groupNumber long, firstSampleCoord float,
 * sampleInterval float, sample count int, chunk length int, chunk count int, one float gain per chunk, one byte
 * per sample.
 */
public class CompressedTrace {

    public int traceNumber;
    public int fileNumber;
    public long groupNumber;
    public float firstSampleCoord;
    public float sampleInterval;

    public int chunkLength;
    public int chunkCount;
    /** gain of every chunk: sample = byte / gain */
    public float[] gains;
    /** one byte per sample, its length is the sample count */
    public byte[] samples;

    /**
     * Compresses data.
     *
     * @param chunkLength samples per chunk
     * @param chunkCount  the number of chunks the caller planned for; the chunks actually stored are as many as
     *                    the data length needs (fewer for shorter data, more for longer data)
     */
    public CompressedTrace(int traceNumber, int fileNumber, long groupNumber, double firstSampleCoord,
                           double sampleInterval, int chunkLength, int chunkCount, float[] data) {
        this.traceNumber = traceNumber;
        this.fileNumber = fileNumber;
        this.groupNumber = groupNumber;
        this.firstSampleCoord = (float) firstSampleCoord;
        this.sampleInterval = (float) sampleInterval;
        // A chunk length below 1 is raised to 1, which keeps the divisions here and in getData()
        // away from zero.
        this.chunkLength = Math.max(1, chunkLength);

        int sampleCount = data.length;
        // Ceiling division: 10 samples in chunks of 4 give (10 + 3) / 4 = 3 chunks, the last
        // holding 2 samples; the chunkCount argument plays no part in this.
        int needed = (sampleCount + this.chunkLength - 1) / this.chunkLength;
        this.chunkCount = needed;
        this.gains = new float[this.chunkCount];
        this.samples = new byte[sampleCount];

        for (int chunk = 0; chunk < this.chunkCount; chunk++) {
            int start = chunk * this.chunkLength;
            int end = Math.min(sampleCount, start + this.chunkLength);
            float peak = 0.0f;
            for (int i = start; i < end; i++)
                peak = Math.max(peak, Math.abs(data[i]));
            // An all-zero chunk, or one whose peak is infinite or NaN, gets gain 0, so all its
            // bytes become 0 and getData() returns zeros for it. Example: peak 2.54 gives gain 50,
            // so a sample 1.0 is stored as 50 and -2.54 as -127.
            float gain = (peak > 0.0f && Float.isFinite(peak)) ? 127.0f / peak : 0.0f;
            this.gains[chunk] = gain;
            for (int i = start; i < end; i++) {
                int value = Math.round(data[i] * gain);
                // The clamp keeps the value inside -127..127 even when float rounding pushes the
                // peak sample just past 127, so -128 is never produced.
                this.samples[i] = (byte) Math.max(-127, Math.min(127, value));
            }
        }
    }

    /**
     * Reads a trace record written by {@link #write(RandomAccessFile)} at the file's current position.
     */
    public CompressedTrace(RandomAccessFile file) throws Exception {
        try {
            this.traceNumber = file.readInt();
            this.fileNumber = file.readInt();
            this.groupNumber = file.readLong();
            this.firstSampleCoord = file.readFloat();
            this.sampleInterval = file.readFloat();
            int sampleCount = file.readInt();
            this.chunkLength = file.readInt();
            this.chunkCount = file.readInt();
            // Rejects counts that write() cannot produce; the product is taken as long so it
            // cannot overflow, and requiring it to cover sampleCount keeps every gains[i /
            // chunkLength] lookup in getData() inside the array.
            if (sampleCount < 0 || this.chunkLength < 1 || this.chunkCount < 0
                    || (long) this.chunkCount * this.chunkLength < sampleCount)
                throw new Exception("CompressedTrace: corrupt trace record");
            this.gains = new float[this.chunkCount];
            for (int chunk = 0; chunk < this.chunkCount; chunk++)
                this.gains[chunk] = file.readFloat();
            this.samples = new byte[sampleCount];
            file.readFully(this.samples);
        } catch (Exception e) {
            // The failure is recorded with ExceptionMonitor and then rethrown for the caller to
            // handle.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void write(RandomAccessFile file) throws Exception {
        try {
            file.writeInt(this.traceNumber);
            file.writeInt(this.fileNumber);
            file.writeLong(this.groupNumber);
            file.writeFloat(this.firstSampleCoord);
            file.writeFloat(this.sampleInterval);
            // The sample count is taken from the array length; no separate field holds it.
            file.writeInt(this.samples.length);
            file.writeInt(this.chunkLength);
            file.writeInt(this.chunkCount);
            for (int chunk = 0; chunk < this.chunkCount; chunk++)
                file.writeFloat(this.gains[chunk]);
            file.write(this.samples);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Decompresses the samples into target (as many as fit; the rest of target is set to zero).
     */
    public void getData(float[] target) {
        int count = Math.min(target.length, this.samples.length);
        for (int i = 0; i < count; i++) {
            // Integer division picks the chunk: with chunk length 4, sample 9 uses gain 2.
            float gain = this.gains[i / this.chunkLength];
            target[i] = (gain != 0.0f) ? this.samples[i] / gain : 0.0f;
        }
        // Target entries past the stored samples are zeroed, so no old values remain in them.
        for (int i = count; i < target.length; i++)
            target[i] = 0.0f;
    }
}
