/*
 * Stores a fixed grid of float rows in one random-access file, after an 8-byte header holding the
 * row count and the row length as big-endian ints. reset must run before writeRow. The first
 * writeRow fixes the row length, rewrites the header and extends the file to its full size, so
 * rows can then be written in any order. Every file operation is synchronized on the instance, and
 * all of them share one RandomAccessFile until close.
 */
package com.BrasaLin.Stack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The semblance panels of a profile, one row a gather position, kept in a file: a header (row count, row length)
 * and then the rows as floats. The row length is set by the first row written after {@link #reset(int)}; rows
 * not written read as zeros.
 */
public class SemblanceFile {

    protected static final int HEADER_BYTES = 8;

    protected final File file;
    protected RandomAccessFile access;
    protected int rowCount;
    protected int rowLength;

    /** opens the file when it exists, else it is made at the first reset */
    public SemblanceFile(String path) throws IOException {
        this.file = new File(path);
        // A file shorter than the header is not opened, so both counts stay 0 and readRow gives
        // empty arrays until reset.
        if (file.isFile() && file.length() >= HEADER_BYTES) {
            access = new RandomAccessFile(file, "rw");
            rowCount = access.readInt();
            rowLength = access.readInt();
        }
    }

    public String getPath() {
        return file.getPath();
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getRowLength() {
        return rowLength;
    }

    /** empties the file and sets its number of rows */
    public synchronized void reset(int rows) throws IOException {
        if (access == null)
            access = new RandomAccessFile(file, "rw");
        // Truncating first drops rows of any earlier length; the header then records the new row
        // count with a length of 0.
        access.setLength(0);
        rowCount = rows;
        rowLength = 0;
        writeHeader();
    }

    protected void writeHeader() throws IOException {
        access.seek(0);
        access.writeInt(rowCount);
        access.writeInt(rowLength);
    }

    public synchronized void writeRow(int row, float[] values) throws IOException {
        if (access == null)
            throw new IOException("Semblance file not reset: " + file);
        if (row < 0 || row >= rowCount)
            throw new IOException("Row " + row + " outside 0.." + (rowCount - 1));
        if (rowLength == 0) {
            rowLength = values.length;
            writeHeader();
            // setLength fills the unwritten rows with zero bytes, which read back as 0.0f.
            // Example: 3 rows of 100 floats make a file of 8 + 1200 bytes.
            access.setLength(HEADER_BYTES + 4L * rowLength * rowCount);
        }
        if (values.length != rowLength)
            throw new IOException("Row of " + values.length + " values, the file holds " + rowLength);
        // ByteBuffer is big-endian by default, matching the ints that RandomAccessFile writes in
        // the header.
        byte[] bytes = new byte[4 * rowLength];
        java.nio.ByteBuffer.wrap(bytes).asFloatBuffer().put(values);
        access.seek(HEADER_BYTES + 4L * rowLength * row);
        access.write(bytes);
    }

    public synchronized float[] readRow(int row) throws IOException {
        // The result always holds rowLength values and is all zeros when the row cannot be read;
        // while no length is set it is empty.
        float[] values = new float[rowLength];
        if (access == null || row < 0 || row >= rowCount || rowLength == 0)
            return values;
        byte[] bytes = new byte[4 * rowLength];
        access.seek(HEADER_BYTES + 4L * rowLength * row);
        access.readFully(bytes);
        java.nio.ByteBuffer.wrap(bytes).asFloatBuffer().get(values);
        return values;
    }

    /** writes what is buffered to the disk */
    public synchronized void flush() throws IOException {
        if (access != null)
            access.getFD().sync();
    }

    public synchronized void close() throws IOException {
        if (access != null)
            access.close();
        // After close, writeRow throws until reset opens the file again.
        access = null;
    }
}
