/*
 * Rewrites trace headers in copies of SEG-Y files. For each trace-table row, it takes values from
 * the shot, receiver or trace tables and writes them into a buffered block of traces, then writes
 * each full block to a file named outputPrefix plus the input file name. The constructor and
 * initEntries sort every ColumnEntry by the table it reads from and find its source column. When
 * qualityValue changes, openSegy copies the 3600-byte file header and loads the first block.
 * scanRow fills in the headers, applies that trace's scalars, and writes and reloads blocks, so
 * rows must arrive grouped by file and in trace order.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession.TraceInfo;
import com.BrasaLin.Windows.Refraction.Database.TraceTableExportDialog.ColumnEntry;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SegyTraceBuffer extends TraceTableScanner {

    public int sortIndex = -9999;
    public float sampleRate = -9999;
    public boolean flagged = false;

    protected ArrayList<ColumnEntry> headerEntries;
    protected String outputPrefix;
    protected boolean initialized = false;
    /**
     * Holds the qualityValue of the file that is open now; -9999 makes the first non-negative
     * qualityValue open a file.
     */
    protected int loadedIndex = -9999;
    protected TraceInfo fileInfo = null;
    protected Segy segy = null;

    /**
     * Holds bytes per trace, header included, taken from the binary header's bytesPerTrace; every
     * buffer and file offset is a multiple of it.
     */
    protected int sampleCount;
    protected ByteOrder byteOrder;

    /**
     * bufferTraces is the buffer's capacity in traces; tracesInBuffer is how many traces the
     * current block really holds, which is fewer only for a file's last block.
     */
    protected int bufferTraces;
    protected int tracesInBuffer;

    /**
     * bufferPosition is the current trace within the block, and traceOffset is the same trace's
     * index in the whole file; both advance together after each written row.
     */
    protected int bufferPosition;
    protected int traceOffset;

    protected ByteBuffer traceBuffer;
    protected int headerOffset;

    /**
     * These multipliers apply to entries flagged nullable (scaleX) or unique (scaleY); both are
     * reset to 1.0 for each trace before its scalars are read.
     */
    protected double scaleY;
    protected double scaleX;

    protected String outputFileName;

    private static final String[] STRINGS;

    static {
        // Decodes the packed string table in two passes with different keys.
        final String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\b';
        int position = -1;
        int key = 78;
        boolean secondPass = false;
        while (packedLength > 0) {
            position++;
            final char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Each part after the first is preceded by one char that gives its length; when the
            // first packed text runs out, a second pass starts over with key 39.
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\b';
            position = -1;
            key = 39;
            secondPass = true;
        }
        STRINGS = decoded;
    }

    /**
     * Marks each entry's source table and scaling using only its tableName and columnName; looking
     * columns up in the tables happens later, in initEntries, on the first row.
     */
    public SegyTraceBuffer(final String outputPrefix, final ArrayList<ColumnEntry> entries) throws Exception {
        int[] flags = TraceTableScanner.modeFlags();
        byteOrder = ByteOrder.LITTLE_ENDIAN;
        bufferTraces = 2000;
        tracesInBuffer = 0;
        scaleY = 1.0;
        scaleX = 1.0;
        try {
            headerEntries = entries;
            this.outputPrefix = outputPrefix;
            for (final ColumnEntry ce : headerEntries) {
                ce.hidden = ce.tableName.equalsIgnoreCase(STRINGS[10]);
                ce.indexed = ce.tableName.equalsIgnoreCase(STRINGS[6]);
                ce.primary = ce.tableName.equalsIgnoreCase(STRINGS[15]);
                ce.secondaryType = DataType.Int;
                ce.nullable = ce.columnName.equalsIgnoreCase(STRINGS[8]);
                // Mode flags from the scanner stop the setup early.
                if (flags != null) {
                    return;
                }
                boolean u = false;
                if (ce.columnName.equalsIgnoreCase(STRINGS[7]) || ce.columnName.equalsIgnoreCase(STRINGS[0])) {
                    u = true;
                }
                ce.unique = u;
                if (ce.indexed) {
                }
            }
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void finish() throws Exception {
    }

    /**
     * Runs from the first scanRow. It reclassifies every entry, then for the matching table stores
     * the column index in scale and the column's type in secondaryType, and sets ascending only if
     * that column exists. Entries whose column is missing keep ascending false and are skipped
     * when writing. Exceptions are recorded but not rethrown, so initialized stays true even after
     * a failure.
     */
    protected void initEntries() {
        int[] flags = TraceTableScanner.modeFlags();
        try {
            initialized = true;
            for (final ColumnEntry ce : headerEntries) {
                ce.ascending = false;
                ce.hidden = ce.tableName.equalsIgnoreCase(STRINGS[5]);
                ce.indexed = ce.tableName.equalsIgnoreCase(STRINGS[14]);
                ce.primary = ce.tableName.equalsIgnoreCase(STRINGS[2]);
                ce.secondaryType = DataType.Int;
                ce.nullable = ce.columnName.equalsIgnoreCase(STRINGS[1]);
                if (flags != null) {
                    return;
                }
                boolean u = false;
                if (ce.columnName.equalsIgnoreCase(STRINGS[11])
                        || ce.columnName.equalsIgnoreCase(STRINGS[3])) {
                    u = true;
                }
                ce.unique = u;
                if (ce.indexed) {
                    if (receiverTable.column_exists(ce.columnName)) {
                        ce.ascending = true;
                        ce.scale = receiverTable.column_indexOfColumn(ce.columnName);
                        ce.secondaryType = receiverTable.column_type(ce.scale);
                    }
                }
                if (ce.hidden) {
                    if (shotTable.column_exists(ce.columnName)) {
                        ce.ascending = true;
                        ce.scale = shotTable.column_indexOfColumn(ce.columnName);
                        ce.secondaryType = shotTable.column_type(ce.scale);
                    }
                }
                if (ce.primary) {
                    if (traceTable.column_exists(ce.columnName)) {
                        ce.ascending = true;
                        ce.scale = traceTable.column_indexOfColumn(ce.columnName);
                        ce.secondaryType = traceTable.column_type(ce.scale);
                    }
                }
            }
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reads two signed 16-bit values from the current trace header in the file's byte order; in
     * the SEG-Y trace header layout these are bytes 69-70 and 71-72. A value above 1 multiplies
     * and a value below -1 divides: -100 gives 0.01, 10 gives 10, and 0, 1 or -1 leave 1.0.
     */
    protected void readScaleFactors() {
        try {
            scaleY = 1.0;
            scaleX = 1.0;
            final int xIndex = headerOffset + 68;
            final int yIndex = headerOffset + 70;
            final int x = traceBuffer.getShort(xIndex);
            if (x > 1) {
                scaleX = x;
            }
            if (x < -1) {
                scaleX = -1.0 / x;
            }
            final int y = traceBuffer.getShort(yIndex);
            if (y > 1) {
                scaleY = y;
            }
            if (y < -1) {
                scaleY = -1.0 / y;
            }
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void scanRow() throws Exception {
        int[] flags = TraceTableScanner.modeFlags();
        try {
            // Finding the entries' columns needs the shot, receiver and trace tables, so it waits
            // until the first row.
            if (!initialized) {
                initEntries();
            }
            // A negative qualityValue means the row has no file, so the row is skipped without
            // moving the buffer.
            if (qualityValue < 0) {
                return;
            }
            // A new qualityValue opens that file and starts again at its first trace.
            if (loadedIndex != qualityValue) {
                openSegy();
            }
            if (segy == null) {
                System.out.println(STRINGS[4]);
                return;
            }
            if (timeValue != traceOffset) {
                System.out.println(STRINGS[13]);
                segy = null;
            }
            // headerOffset is where the current trace starts in the block; for example,
            // bufferPosition 3 with sampleCount 4240 gives 12720.
            headerOffset = sampleCount * bufferPosition;
            readScaleFactors();
            int position = 0;
            boolean interrupted = false;
            for (final ColumnEntry ce : headerEntries) {
                // Mode flags from the scanner end the row without advancing the buffer.
                if (flags != null) {
                    position = ce.ascending ? 1 : 0;
                    interrupted = true;
                    break;
                }
                if (ce.ascending) {
                    double f = 0.0;
                    int c = 0;
                    // Each entry reads from the table its flags chose. Doubles become ints by
                    // adding 0.1 and truncating, so 41.9999 becomes 42 while 41.5 stays 41.
                    if (ce.hidden) {
                        if (ce.secondaryType == DataType.Int) {
                            c = shotTable.getInt(shotRow, ce.scale);
                            f = c;
                        } else {
                            f = shotTable.getDouble(shotRow, ce.scale);
                            c = (int) (f + 0.1);
                        }
                    }
                    if (ce.primary) {
                        if (ce.secondaryType == DataType.Int) {
                            c = traceTable.getInt(rowIndex, ce.scale);
                            f = c;
                        } else {
                            f = traceTable.getFloat(rowIndex, ce.scale);
                            c = (int) (f + 0.1);
                        }
                    }
                    if (ce.indexed) {
                        if (ce.secondaryType == DataType.Int) {
                            c = receiverTable.getInt(receiverRow, ce.scale);
                            f = c;
                        } else {
                            f = receiverTable.getDouble(receiverRow, ce.scale);
                            c = (int) (f + 0.1);
                        }
                    }
                    // Scaled values are rounded to the nearest int when they are non-negative:
                    // 1234.7 with scaleX 0.01 gives 12.347, then 12.847, then 12.
                    if (ce.nullable) {
                        f *= scaleX;
                        c = (int) (f + 0.5);
                    }
                    if (ce.unique) {
                        f *= scaleY;
                        c = (int) (f + 0.5);
                    }
                    // precision is treated as a 1-based byte position within the trace;
                    // bufferPosition 2, sampleCount 1000 and precision 181 give buffer index 2180.
                    final int index = bufferPosition * sampleCount + ce.precision - 1;
                    // The value is written at the width of the target type, in the buffer's byte
                    // order; any other type writes nothing.
                    if (ce.dataType == DataType.Short) {
                        traceBuffer.putShort(index, (short) c);
                    } else if (ce.dataType == DataType.Int) {
                        traceBuffer.putInt(index, c);
                    } else if (ce.dataType == DataType.Float) {
                        traceBuffer.putFloat(index, (float) f);
                    }
                }
            }
            // Only a header loop that runs to the end moves on to the next trace.
            if (!interrupted) {
                bufferPosition++;
                traceOffset++;
                position = bufferPosition;
            }
            // A full block is written to the output copy at its original position. With
            // tracesInBuffer 2000 and traceOffset now 2000, the write starts at byte 3600, just
            // after the 3200-byte text header and 400-byte binary header.
            if (position >= tracesInBuffer) {
                final RandomAccessFile raf = new RandomAccessFile(outputFileName, STRINGS[9]);
                raf.seek(3600L + (long) (traceOffset - tracesInBuffer) * sampleCount);
                raf.write(traceBuffer.array(), 0, tracesInBuffer * sampleCount);
                raf.close();
                bufferPosition = 0;
                // Once a file's last trace is written, segy is cleared, so later rows with the
                // same qualityValue print the message and return.
                if (traceOffset >= segy.traceCount()) {
                    segy = null;
                    return;
                }
                // The next block is read from the input at the same byte position it will later be
                // written to in the copy.
                final long index2 = 3600L + (long) traceOffset * sampleCount;
                final RandomAccessFile fis = new RandomAccessFile(fileInfo.path, new String());
                fis.seek(index2);
                tracesInBuffer = bufferTraces;
                // The last block is cut to the file's trace count: with 4500 traces and
                // traceOffset 4000, end 5999 becomes 4499 and tracesInBuffer becomes 500.
                int end = traceOffset + tracesInBuffer - 1;
                if (end >= (int) segy.traceCount()) {
                    end = (int) segy.traceCount() - 1;
                    tracesInBuffer = end - traceOffset + 1;
                }
                fis.read(traceBuffer.array(), 0, tracesInBuffer * sampleCount);
                fis.close();
            }
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Makes the dataset for qualityValue the current one, or leaves segy null if there is no such
     * dataset or it is not a Segy. Any exception is recorded and clears segy, so scanRow then
     * skips that file's rows.
     */
    protected void openSegy() {
        try {
            segy = null;
            loadedIndex = qualityValue;
            fileInfo = refraction.getFileInfo(loadedIndex);
            if (fileInfo != null && fileInfo.dataset instanceof Segy) {
                segy = (Segy) fileInfo.dataset;
            }
            if (segy == null) {
                return;
            }
            byteOrder = segy.binaryHeader().byteOrder;
            sampleCount = segy.binaryHeader().bytesPerTrace;
            // The buffer holds bufferTraces whole traces; its byte order must match the file's for
            // getShort and the put calls to read and write correctly.
            final int size = sampleCount * bufferTraces;
            traceBuffer = ByteBuffer_Shared.buffer(0, size);
            traceBuffer.order(byteOrder);
            final RandomAccessFile fis = new RandomAccessFile(fileInfo.path, new String());
            // The same stream stays at byte 3600 after this read, so the read further down gets
            // the first block of traces and overwrites the copied header in the buffer.
            fis.read(traceBuffer.array(), 0, 3600);
            outputFileName = outputPrefix + new String() + fileInfo.name;
            final RandomAccessFile raf = new RandomAccessFile(outputFileName, STRINGS[12]);
            raf.write(traceBuffer.array(), 0, 3600);
            raf.close();
            bufferPosition = 0;
            traceOffset = 0;
            tracesInBuffer = bufferTraces;
            int end = traceOffset + tracesInBuffer - 1;
            if (end >= (int) segy.traceCount()) {
                end = (int) segy.traceCount() - 1;
                tracesInBuffer = end - traceOffset + 1;
            }
            fis.read(traceBuffer.array(), 0, tracesInBuffer * sampleCount);
            fis.close();
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
            segy = null;
        }
    }
}
