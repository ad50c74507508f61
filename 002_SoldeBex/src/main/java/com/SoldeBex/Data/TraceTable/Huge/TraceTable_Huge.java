/*
 * Keeps per-trace header values on disk one column at a time, with a one-section window of rows
 * per column in memory, and copies rows between that store, ensembles and in-memory tables. Every
 * typed read or write goes through locate, which swaps the column's cached section (writing back
 * changed bytes first) and turns the row into a byte offset; the get and put methods then convert
 * between the stored type and the requested one. Appending raises rowCount before writing each
 * row's values, so the row count in the layout file is only current after saveCurrentSection,
 * close or finishedAppending. Ensemble population copies chosen rows into new traces and records
 * each trace's row, which mergeHeaderValue later uses to write header values back.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A trace header table on disk, one row per trace, addressed with long row numbers.
 * <p>
 * Files in the table folder: {@code <name>.trace_table} holds the layout (row count, section size, column names
 * and types); {@code <name>_<column index>.trace_column} holds the values of one column, fixed width, big endian.
 * Every column keeps one section of rows in memory; values are written back when another section is needed,
 * on {@link #saveCurrentSection()} and on {@link #finishedAppending(Logger)}.
 */
public class TraceTable_Huge implements ITraceTable {

    /**
     * Written first in the layout file and compared on read, together with version, to reject
     * files of another kind.
     */
    protected static final int magicNumber = 0x54525442;
    protected static final int version = 1000;
    public static final String layoutSuffix = ".trace_table";
    public static final String columnSuffix = ".trace_column";
    /** bytes kept for a text value */
    public static final int textWidth = 64;
    /** value appended for numeric columns that the appended data lacks */
    public static final int missingValue = -9999;

    protected String directory;
    protected String tableName;
    /**
     * Number of valid rows; locate rejects any row at or beyond it, so appending must raise it
     * before writing the new row.
     */
    protected long rowCount = 0;
    /**
     * The default pair is consistent: power 6 gives 2^(10 + 6) = 65536 rows per section, the same
     * as rowsPerSection; setSectionPower keeps the two in step afterwards.
     */
    protected int sectionPower = 6;
    protected int rowsPerSection = 1 << 16;
    /**
     * Position in this list is the column index used by every get and put, and also the number in
     * the column's file name, so columns are only ever added at the end.
     */
    protected final ArrayList<ColumnStore> columnList = new ArrayList<>();

    /**
     * One column: its file and the section of rows held in memory
     */
    protected static class ColumnStore {
        public String name;
        public DataType type;
        /**
         * Bytes per value from widthOf; a row's value in the file starts at row * width.
         */
        public int width;
        public File file;
        /**
         * Opened lazily by access and reused; close sets it back to null, so the next access
         * reopens the file.
         */
        public RandomAccessFile access = null;
        /**
         * Index of the section held in buffer, or -1 when none is loaded, which forces the next
         * locate to load one.
         */
        public long section = -1;
        /**
         * Sized rowsPerSection * width; ByteBuffer.allocate gives big-endian order, matching the
         * files.
         */
        public ByteBuffer buffer = null;
        /**
         * True when buffer holds values not yet in the file; flushSection only writes when this is
         * set.
         */
        public boolean dirty = false;

        public ColumnStore(String name, DataType type, File file) {
            this.name = name;
            this.type = type;
            this.width = widthOf(type);
            this.file = file;
        }
    }

    //===============================================================================================================
    //  Construction

    /**
     * Opens an existing table.
     *
     * @param directory the table folder
     * @param tableName the table name
     */
    public TraceTable_Huge(String directory, String tableName) throws Exception {
        this(directory, tableName, false);
    }

    /**
     * Opens an existing table; with wholeColumns every column is held in memory completely (one section).
     */
    protected TraceTable_Huge(String directory, String tableName, boolean wholeColumns) throws Exception {
        try {
            this.directory = directory;
            this.tableName = tableName;
            readLayout();
            if (wholeColumns) {
                // The largest column decides: a Text column needs rowCount * 64 bytes, so the
                // limit below allows about 33.5 million rows of text.
                long bytesPerColumn = 0;
                for (ColumnStore c : this.columnList)
                    bytesPerColumn = Math.max(bytesPerColumn, this.rowCount * c.width);
                // A section buffer is a single byte array indexed by int, so one column's bytes
                // must fit below Integer.MAX_VALUE.
                if (bytesPerColumn > Integer.MAX_VALUE - 16)
                    throw new Exception("Trace table " + tableName + " has too many rows to be held in memory: " + this.rowCount);
                // One section covering every row means locate loads each column once and never
                // swaps; at least 1024 rows so a small table still gets a usable buffer, e.g. 500
                // rows gives 1024.
                this.rowsPerSection = (int) Math.max(1024L, this.rowCount);
            }
        } catch (Exception e) {
            // Every public entry point records the exception with ExceptionMonitor and rethrows
            // it, so callers still see the failure.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Creates a new empty table whose columns are the template's dictionary entries of this table
     * (entry name = tableName), in dictionary order.
     *
     * @param sectionPower sections hold 2^(10 + sectionPower) rows
     */
    public TraceTable_Huge(String directory, String tableName, Ensemble template, int sectionPower) throws Exception {
        try {
            this.directory = directory;
            this.tableName = tableName;
            // Must run before addColumn and create, since create writes the section power into the
            // layout.
            setSectionPower(sectionPower);
            EnsembleHeaderDictionary dictionary = template.dictionary();
            for (int i = 0; i < dictionary.size(); i++) {
                EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
                // Only entries belonging to this table become columns, matched case-insensitively;
                // a column name already taken is skipped, so duplicates in the dictionary add one
                // column.
                if (entry.name.equalsIgnoreCase(tableName) && !column_exists(entry.value))
                    addColumn(entry.value, entry.type);
            }
            create();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Creates a new empty table with the columns of a template table.
     *
     * @param sectionPower sections hold 2^(10 + sectionPower) rows
     */
    public TraceTable_Huge(String directory, String tableName, Table_Abstract template, int sectionPower) throws Exception {
        try {
            this.directory = directory;
            this.tableName = tableName;
            setSectionPower(sectionPower);
            for (int i = 0; i < template.column_count(); i++) {
                String name = template.column_name(i);
                // Names are compared case-insensitively, so template columns differing only in
                // case collapse to the first one.
                if (!column_exists(name))
                    addColumn(name, template.column_type(i));
            }
            create();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void setSectionPower(int power) {
        // Clamped to 0..14, so sections hold 1024 to 16,777,216 rows; at the top a Text column
        // needs 16,777,216 * 64 = 1,073,741,824 bytes, which still fits an int-sized buffer.
        this.sectionPower = Math.max(0, Math.min(14, power));
        this.rowsPerSection = 1 << (10 + this.sectionPower);
    }

    protected void addColumn(String name, DataType type) {
        // FloatIBM values are kept as ordinary floats here, so the stored type, and the type
        // written to the layout, is Float.
        if (type == DataType.FloatIBM)
            type = DataType.Float;
        // The file number is the column's index at the time it is added, e.g. the third column of
        // table "hdr" uses hdr_2.trace_column.
        File file = new File(this.directory, this.tableName + "_" + this.columnList.size() + columnSuffix);
        this.columnList.add(new ColumnStore(name, type, file));
    }

    protected void create() throws Exception {
        File folder = new File(this.directory);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new Exception("Cannot create the trace table folder " + this.directory);
        // A new table starts empty: every column file is cut to zero length, even if files of an
        // earlier table with this name exist.
        this.rowCount = 0;
        for (ColumnStore c : this.columnList) {
            try (RandomAccessFile file = new RandomAccessFile(c.file, "rw")) {
                file.setLength(0);
            }
        }
        // Writing the layout last records the columns and a row count of zero, so the table can be
        // reopened with the two-argument constructor.
        writeLayout();
    }

    /**
     * Float, Int and every type not listed take 4 bytes.
     */
    protected static int widthOf(DataType type) {
        if (type == DataType.Short) return 2;
        if (type == DataType.Double || type == DataType.Long) return 8;
        if (type == DataType.Bool) return 1;
        if (type == DataType.Text) return textWidth;
        return 4;
    }

    protected File layoutFile() {
        return new File(this.directory, this.tableName + layoutSuffix);
    }

    /**
     * Layout order: magic, version, row count (long), section power, column count, then name and
     * type name per column as modified UTF-8 strings; readLayout reads the same order.
     */
    protected void writeLayout() throws Exception {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(layoutFile())))) {
            out.writeInt(magicNumber);
            out.writeInt(version);
            out.writeLong(this.rowCount);
            out.writeInt(this.sectionPower);
            out.writeInt(this.columnList.size());
            for (ColumnStore c : this.columnList) {
                out.writeUTF(c.name);
                out.writeUTF(c.type.name());
            }
        }
    }

    protected void readLayout() throws Exception {
        File layout = layoutFile();
        if (!layout.isFile())
            throw new Exception("No trace table " + this.tableName + " in " + this.directory);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(layout)))) {
            // The short-circuit means the version is only read when the magic number matched.
            if (in.readInt() != magicNumber || in.readInt() != version)
                throw new Exception("Not a trace table file: " + layout.getPath());
            this.rowCount = in.readLong();
            // The stored power is clamped again, so rowsPerSection is always derived from it
            // rather than stored.
            setSectionPower(in.readInt());
            int count = in.readInt();
            this.columnList.clear();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // DataType.valueOf throws IllegalArgumentException for a type name it does not
                // know, which the constructor records and rethrows.
                DataType type = DataType.valueOf(in.readUTF());
                // addColumn rebuilds each file name from the column's position, so the files must
                // keep their numbering between sessions.
                addColumn(name, type);
            }
        }
    }

    //===============================================================================================================
    //  Layout access

    @Override
    public String path() {
        return this.directory;
    }

    @Override
    public String name() {
        return this.tableName;
    }

    @Override
    public long rowCount() {
        return this.rowCount;
    }

    @Override
    public int column_count() {
        return this.columnList.size();
    }

    @Override
    public boolean column_exists(String name) throws Exception {
        for (ColumnStore c : this.columnList)
            if (c.name.equalsIgnoreCase(name))
                return true;
        return false;
    }

    @Override
    public int column_indexOfColumn(String name) throws Exception {
        // Returns the first case-insensitive match and throws rather than returning -1 when there
        // is none.
        for (int i = 0; i < this.columnList.size(); i++)
            if (this.columnList.get(i).name.equalsIgnoreCase(name))
                return i;
        throw new Exception("Trace table " + this.tableName + " has no column " + name);
    }

    @Override
    public String column_name(int column) throws Exception {
        return this.columnList.get(column).name;
    }

    @Override
    public DataType column_type(int column) throws Exception {
        return this.columnList.get(column).type;
    }

    @Override
    public int column_append(String name, DataType type) throws Exception {
        try {
            // An existing name (any case) returns its index without changing the column's type or
            // values.
            for (int i = 0; i < this.columnList.size(); i++)
                if (this.columnList.get(i).name.equalsIgnoreCase(name))
                    return i;
            addColumn(name, type);
            ColumnStore c = this.columnList.get(this.columnList.size() - 1);
            RandomAccessFile file = access(c);
            // Emptying the file first drops whatever a file of that name held before.
            file.setLength(0);
            // One value slot per existing row; the new column has no section loaded, so its first
            // read loads from this file.
            file.setLength(this.rowCount * c.width);
            // The layout is rewritten at once so the new column survives a reopen even before the
            // next save.
            writeLayout();
            return this.columnList.size() - 1;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void setColumnValue(int column, float value) throws Exception {
        try {
            ColumnStore c = this.columnList.get(column);
            // Walks the rows in order, so each section change in locate writes back the previous
            // section before loading the next.
            for (long row = 0; row < this.rowCount; row++)
                putFloat(row, column, value);
            // Writes the last section touched; the layout is unchanged because row count and
            // columns stay the same.
            flushSection(c);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * A column keeps one section of rows in memory (a whole column for {@link TraceTable}); this compares the size
     * of that section for the type with the memory the virtual machine can still hand out.
     */
    @Override
    public boolean needToExpandTableMemory(DataType type) {
        // The section size actually allocated: rowsPerSection, or fewer rows for a small table, at
        // least one. Example: 65536 rows of Double need 524,288 bytes.
        long rows = Math.max(1L, Math.min(this.rowsPerSection, this.rowCount));
        long needed = rows * widthOf(type);
        Runtime runtime = Runtime.getRuntime();
        // Memory the heap can still grow into: the maximum heap less what is currently in use.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return needed > available;
    }

    @Override
    public int populateTable(Table_Abstract table, long firstRow, int maxRows) throws Exception {
        try {
            int columns = this.columnList.size();
            int[] targets = new int[columns];
            for (int i = 0; i < columns; i++) {
                ColumnStore c = this.columnList.get(i);
                // Each column of this table is mapped to a target column by name, appending it to
                // the target with the same type when it is absent.
                targets[i] = table.column_exists(c.name) ? table.column_indexOfColumn(c.name) : table.column_append(c.name, c.type);
            }
            // Rows from firstRow (negative taken as 0) up to maxRows further, cut at rowCount:
            // firstRow 100, maxRows 50, rowCount 120 copies rows 100 to 119 and returns 20.
            long last = Math.min(this.rowCount, Math.max(0L, firstRow) + Math.max(0, maxRows));
            int appended = 0;
            for (long row = Math.max(0L, firstRow); row < last; row++) {
                // row_increment supplies the target row index for each copied row.
                int target = table.row_increment();
                for (int i = 0; i < columns; i++) {
                    DataType type = this.columnList.get(i).type;
                    // Each value is read with the getter matching this column's stored type, so no
                    // conversion happens on the way out.
                    if (type == DataType.Text) table.putString(target, targets[i], getString(row, i));
                    else if (type == DataType.Bool) table.putBool(target, targets[i], getBool(row, i));
                    else if (type == DataType.Long) table.putLong(target, targets[i], getLong(row, i));
                    else if (isWhole(type)) table.putInt(target, targets[i], getInt(row, i));
                    else table.putDouble(target, targets[i], getDouble(row, i));
                }
                appended++;
            }
            return appended;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> columns() throws Exception {
        ArrayList<String> names = new ArrayList<>();
        for (ColumnStore c : this.columnList)
            names.add(c.name);
        return names;
    }

    @Override
    public ArrayList<String> columns(String prefix) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        // Upper-casing both sides makes the prefix test case-insensitive.
        String start = prefix.toUpperCase();
        for (ColumnStore c : this.columnList)
            if (c.name.toUpperCase().startsWith(start))
                names.add(c.name);
        return names;
    }

    //===============================================================================================================
    //  Section cache

    /**
     * Makes the section holding row the column's current one and returns the byte offset of the row in it.
     */
    protected int locate(ColumnStore c, long row, boolean forWriting) throws Exception {
        // The check uses rowCount, so appenders must increment rowCount before writing a new row.
        if (row < 0 || row >= this.rowCount)
            throw new Exception("Row " + row + " is outside trace table " + this.tableName + " (" + this.rowCount + " rows)");
        // Example with 1024 rows per section: row 2500 lies in section 2.
        long section = row / this.rowsPerSection;
        if (c.section != section)
            loadSection(c, section);
        if (forWriting)
            c.dirty = true;
        // Byte offset inside the section buffer: row 2500 of an Int column with 1024-row sections
        // is (2500 - 2048) * 4 = 1808.
        return (int) (row - section * this.rowsPerSection) * c.width;
    }

    protected RandomAccessFile access(ColumnStore c) throws Exception {
        if (c.access == null)
            c.access = new RandomAccessFile(c.file, "rw");
        return c.access;
    }

    protected void loadSection(ColumnStore c, long section) throws Exception {
        flushSection(c);
        // Fits an int because sections hold at most 2^24 rows of at most 64 bytes, or are checked
        // against the int limit when whole columns are held.
        int bytes = this.rowsPerSection * c.width;
        // The buffer is reused across sections of the same size; close drops it.
        if (c.buffer == null || c.buffer.capacity() != bytes)
            c.buffer = ByteBuffer.allocate(bytes);
        byte[] array = c.buffer.array();
        // Cleared first so rows not yet in the file, such as rows just being appended, read as
        // zero rather than values of the previous section.
        Arrays.fill(array, (byte) 0);
        RandomAccessFile file = access(c);
        long position = section * (long) bytes;
        // The file may end inside or before this section; only the bytes that exist are read, the
        // rest stay zero.
        long available = Math.min(bytes, file.length() - position);
        if (available > 0) {
            file.seek(position);
            file.readFully(array, 0, (int) available);
        }
        c.section = section;
        c.dirty = false;
    }

    protected void flushSection(ColumnStore c) throws Exception {
        // Nothing to write when unchanged or when no section was ever loaded.
        if (!c.dirty || c.section < 0)
            return;
        long firstRow = c.section * this.rowsPerSection;
        // Only rows below rowCount are written, so the last section writes just its used part:
        // rowCount 2500 with 1024-row sections writes 452 rows of section 2.
        long rows = Math.min(this.rowsPerSection, this.rowCount - firstRow);
        if (rows > 0) {
            RandomAccessFile file = access(c);
            file.seek(firstRow * c.width);
            file.write(c.buffer.array(), 0, (int) rows * c.width);
        }
        c.dirty = false;
    }

    /**
     * Writes all changed values and the layout (row count) to disk.
     */
    @Override
    public void saveCurrentSection() throws Exception {
        try {
            // Values written through any column reach disk only here, on a section change or on
            // close.
            for (ColumnStore c : this.columnList)
                flushSection(c);
            // Rewriting the layout is what stores the row count that appending has raised.
            writeLayout();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Saves and closes the column files (they are opened again when needed).
     */
    public void close() throws Exception {
        try {
            saveCurrentSection();
            // Reset each column so the next access reopens the file and reloads its section from
            // disk.
            for (ColumnStore c : this.columnList) {
                if (c.access != null)
                    c.access.close();
                c.access = null;
                c.section = -1;
                c.buffer = null;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Values

    protected static boolean isWhole(DataType type) {
        // Bool counts as a whole number, so reading and writing it goes through getLong and
        // putLong.
        return type == DataType.Short || type == DataType.Int || type == DataType.Long || type == DataType.Bool;
    }

    @Override
    public long getLong(long row, int column) throws Exception {
        ColumnStore c = this.columnList.get(column);
        int offset = locate(c, row, false);
        if (c.type == DataType.Short) return c.buffer.getShort(offset);
        if (c.type == DataType.Int) return c.buffer.getInt(offset);
        if (c.type == DataType.Long) return c.buffer.getLong(offset);
        if (c.type == DataType.Bool) return c.buffer.get(offset) != 0 ? 1L : 0L;
        // Float, Double and Text reach this line; their value is rounded to the nearest whole
        // number, so 2.5 gives 3.
        return Math.round(getDouble(row, column));
    }

    @Override
    public double getDouble(long row, int column) throws Exception {
        ColumnStore c = this.columnList.get(column);
        // Whole types are read as long and widened here; the split on isWhole keeps getLong and
        // getDouble from calling each other endlessly.
        if (isWhole(c.type))
            return getLong(row, column);
        int offset = locate(c, row, false);
        if (c.type == DataType.Double) return c.buffer.getDouble(offset);
        if (c.type == DataType.Text) {
            try {
                // Text is parsed as a number after trimming; unparsable text reads as
                // missingValue, -9999.
                return Double.parseDouble(getString(row, column).trim());
            } catch (NumberFormatException e) {
                return missingValue;
            }
        }
        // Only Float columns remain at this point.
        return c.buffer.getFloat(offset);
    }

    @Override
    public int getInt(long row, int column) throws Exception {
        // Narrowed without range checks; a Long value beyond the int range wraps.
        return (int) getLong(row, column);
    }

    @Override
    public float getFloat(long row, int column) throws Exception {
        return (float) getDouble(row, column);
    }

    @Override
    public boolean getBool(long row, int column) throws Exception {
        ColumnStore c = this.columnList.get(column);
        if (isWhole(c.type))
            return getLong(row, column) != 0;
        // Non-whole values count as true only when their magnitude exceeds 0.1, so 0.05 reads as
        // false and -1.0 as true.
        return Math.abs(getDouble(row, column)) > 0.1;
    }

    @Override
    public String getString(long row, int column) throws Exception {
        ColumnStore c = this.columnList.get(column);
        if (c.type == DataType.Text) {
            int offset = locate(c, row, false);
            byte[] array = c.buffer.array();
            int length = 0;
            // A text value ends at its first zero byte or after the full 64 bytes when no zero
            // byte appears.
            while (length < c.width && array[offset + length] != 0)
                length++;
            return new String(array, offset, length, StandardCharsets.UTF_8);
        }
        // Bool is tested before the other whole types so it prints as true or false rather than 1
        // or 0.
        if (c.type == DataType.Bool)
            return Boolean.toString(getBool(row, column));
        if (isWhole(c.type))
            return Long.toString(getLong(row, column));
        if (c.type == DataType.Double)
            return Double.toString(getDouble(row, column));
        return Float.toString(getFloat(row, column));
    }

    @Override
    public void putLong(long row, int column, long value) throws Exception {
        ColumnStore c = this.columnList.get(column);
        if (!isWhole(c.type)) {
            putDouble(row, column, value);
            return;
        }
        int offset = locate(c, row, true);
        // Values beyond the column's range are clamped, not wrapped: 40000 into a Short column
        // stores 32767.
        if (c.type == DataType.Short) c.buffer.putShort(offset, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        else if (c.type == DataType.Int) c.buffer.putInt(offset, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value)));
        else if (c.type == DataType.Long) c.buffer.putLong(offset, value);
        else c.buffer.put(offset, (byte) (value != 0 ? 1 : 0));
    }

    @Override
    public void putDouble(long row, int column, double value) throws Exception {
        ColumnStore c = this.columnList.get(column);
        if (isWhole(c.type)) {
            // Doubles written to a Bool column use the same 0.1 threshold as getBool; other whole
            // columns store the rounded value, so 7.6 stores 8.
            if (c.type == DataType.Bool)
                putLong(row, column, Math.abs(value) > 0.1 ? 1 : 0);
            else
                putLong(row, column, Math.round(value));
            return;
        }
        if (c.type == DataType.Text) {
            // A Text column stores the number's Double.toString form, e.g. 3.0 becomes "3.0".
            putString(row, column, Double.toString(value));
            return;
        }
        int offset = locate(c, row, true);
        if (c.type == DataType.Double) c.buffer.putDouble(offset, value);
        else c.buffer.putFloat(offset, (float) value);
    }

    @Override
    public void putInt(long row, int column, int value) throws Exception {
        putLong(row, column, value);
    }

    @Override
    public void putFloat(long row, int column, float value) throws Exception {
        putDouble(row, column, value);
    }

    @Override
    public void putBool(long row, int column, boolean value) throws Exception {
        putLong(row, column, value ? 1 : 0);
    }

    public void putString(long row, int column, String value) throws Exception {
        ColumnStore c = this.columnList.get(column);
        if (c.type != DataType.Text) {
            double number;
            try {
                // Numeric columns parse the text after trimming; text that is not a number stores
                // missingValue instead of failing.
                number = Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                number = missingValue;
            }
            putDouble(row, column, number);
            return;
        }
        int offset = locate(c, row, true);
        byte[] array = c.buffer.array();
        // Text longer than the column width is cut to 64 bytes.
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(text.length, c.width);
        // The whole slot is zeroed before copying so a shorter value does not keep the tail of an
        // earlier one, and an empty string reads back as empty.
        Arrays.fill(array, offset, offset + c.width, (byte) 0);
        System.arraycopy(text, 0, array, offset, length);
    }

    //===============================================================================================================
    //  Appending

    /**
     * Adds one row per trace. A column takes the value of the dictionary entry (table name, column name) of each
     * trace, or {@link #missingValue} (false, empty text) when the ensemble has no such entry.
     *
     * @return the number of rows appended
     */
    public int appendEnsemble(Ensemble ensemble) throws Exception {
        try {
            int columns = this.columnList.size();
            int[] entries = new int[columns];
            // Dictionary lookups are done once per call; a negative index marks a column the
            // ensemble does not have.
            for (int i = 0; i < columns; i++)
                entries[i] = ensemble.dictionary().getEntryIndex_ReturnInvalid(this.tableName, this.columnList.get(i).name);

            int appended = 0;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                Column_Abstract header = trace.header();
                // rowCount is raised before the values are written, since locate rejects rows at
                // or beyond it; the new row's section reads as zeros until written.
                long row = this.rowCount++;
                for (int i = 0; i < columns; i++) {
                    if (entries[i] < 0)
                        putMissing(row, i);
                    else
                        copyFromHeader(header, entries[i], row, i);
                }
                // Recording the row links the trace to its table row, which mergeHeaderValue
                // relies on to write header values back.
                trace.traceTableRow = row;
                appended++;
            }
            return appended;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Adds the rows of a table; columns are matched by name, columns the table lacks get {@link #missingValue}.
     *
     * @return the number of rows appended
     */
    public int appendTable(Table_Abstract source) throws Exception {
        try {
            int columns = this.columnList.size();
            int[] sourceColumns = new int[columns];
            for (int i = 0; i < columns; i++) {
                String name = this.columnList.get(i).name;
                // -1 marks a column the source table lacks; it gets putMissing for every row.
                sourceColumns[i] = source.column_exists(name) ? source.column_indexOfColumn(name) : -1;
            }
            for (int r = 0; r < source.row_count(); r++) {
                // As in appendEnsemble, the row count grows before the row's values are written so
                // locate accepts the new row.
                long row = this.rowCount++;
                for (int i = 0; i < columns; i++) {
                    DataType type = this.columnList.get(i).type;
                    int s = sourceColumns[i];
                    if (s < 0) putMissing(row, i);
                    else if (type == DataType.Text) putString(row, i, source.getString(r, s));
                    else if (type == DataType.Bool) putBool(row, i, source.getBool(r, s));
                    else if (type == DataType.Long) putLong(row, i, source.getLong(r, s));
                    else if (isWhole(type)) putInt(row, i, source.getInt(r, s));
                    else putDouble(row, i, source.getDouble(r, s));
                }
            }
            // Every source row is appended, so the source's row count is the number added.
            return source.row_count();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Prepares an existing table for appending: opens every column file and cuts it to the stored row count, so
     * values an interrupted append left behind the last row are dropped.
     */
    public void createAppender() throws Exception {
        try {
            for (ColumnStore c : this.columnList) {
                // Changed values are written before the file is cut, so rows below rowCount are
                // not lost.
                flushSection(c);
                RandomAccessFile file = access(c);
                long length = this.rowCount * c.width;
                // Cuts values written past the last stored row; a file shorter than rowCount *
                // width is extended instead.
                if (file.length() != length)
                    file.setLength(length);
                // Only a section reaching past rowCount can contain dropped rows; forgetting it
                // forces a reload from the cut file.
                if (c.section >= 0 && (c.section + 1) * (long) this.rowsPerSection > this.rowCount)
                    c.section = -1; // the held section may hold values of dropped rows
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Makes the section holding the next row to be appended the current one of every column and positions the
     * column files after the stored rows.
     *
     * @return the index the next appended row gets (the row count)
     */
    public long seekToEnd() throws Exception {
        try {
            // With 1024-row sections and 2048 rows, the next row 2048 lies in section 2, which
            // loadSection fills with zeros because the file ends before it.
            long section = this.rowCount / this.rowsPerSection;
            for (ColumnStore c : this.columnList) {
                if (c.section != section)
                    loadSection(c, section);
                // File positions are only moved here; values still reach the file through the
                // section cache.
                access(c).seek(this.rowCount * c.width);
            }
            return this.rowCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Numeric columns get -9999 through putLong, which Float and Double columns route to
     * putDouble; Bool gets false and Text an all-zero slot.
     */
    protected void putMissing(long row, int column) throws Exception {
        DataType type = this.columnList.get(column).type;
        if (type == DataType.Bool) putBool(row, column, false);
        else if (type == DataType.Text) putString(row, column, "");
        else putLong(row, column, missingValue);
    }

    /**
     * Each header value is read with the getter matching this column's stored type, and the put
     * method stores it with that type's clamping or rounding.
     */
    protected void copyFromHeader(Column_Abstract header, int entry, long row, int column) throws Exception {
        DataType type = this.columnList.get(column).type;
        if (type == DataType.Bool) putBool(row, column, header.getDouble(entry) > 0.1); // unset entries read negative
        else if (type == DataType.Long) putLong(row, column, header.getLong(entry));
        else if (type == DataType.Int || type == DataType.Short) putInt(row, column, header.getInt(entry));
        else if (type == DataType.Text) putString(row, column, header.getString(entry));
        else putDouble(row, column, header.getDouble(entry));
    }

    /**
     * The reverse of copyFromHeader: the value is read with this column's type and written into
     * the trace header entry; Double takes the last branch.
     */
    protected void copyToHeader(Column_Abstract header, int entry, long row, int column) throws Exception {
        DataType type = this.columnList.get(column).type;
        if (type == DataType.Bool) header.putBool(entry, getBool(row, column));
        else if (type == DataType.Long) header.putLong(entry, getLong(row, column));
        else if (type == DataType.Int || type == DataType.Short) header.putInt(entry, getInt(row, column));
        else if (type == DataType.Float) header.putFloat(entry, getFloat(row, column));
        else if (type == DataType.Text) header.putString(entry, getString(row, column));
        else header.putDouble(entry, getDouble(row, column));
    }

    /**
     * Ends appending: writes all values and the layout and closes the column files.
     *
     * @param logger receives a summary line, may be null
     */
    public void finishedAppending(Logger logger) throws Exception {
        try {
            // close saves values and layout first, so the logged row count matches what is on
            // disk.
            close();
            if (logger != null)
                logger.log(Level.INFO, "Trace table " + this.tableName + ": " + this.rowCount + " rows, "
                        + this.columnList.size() + " columns in " + this.directory);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Ensembles

    /**
     * Adds the table's columns to the ensemble dictionary and returns their entry indices.
     */
    protected int[] prepareEntries(Ensemble ensemble) throws Exception {
        // One dictionary entry per column, in column order, so entries[i] belongs to column i in
        // copyToHeader.
        int[] entries = new int[this.columnList.size()];
        for (int i = 0; i < entries.length; i++) {
            ColumnStore c = this.columnList.get(i);
            entries[i] = ensemble.dictionary().addEntry(this.tableName, c.name, c.type);
        }
        return entries;
    }

    protected void addTrace(Ensemble ensemble, long row, int[] entries) throws Exception {
        EnsembleTrace trace = ensemble.addTrace();
        trace.traceTableRow = row;
        Column_Abstract header = trace.header();
        // The header index is an int, so rows above Integer.MAX_VALUE are added without one.
        if (row <= Integer.MAX_VALUE)
            header.traceHeader_setIndex((int) row);
        for (int i = 0; i < entries.length; i++)
            copyToHeader(header, entries[i], row, i);
    }

    @Override
    public void populateEnsemble(Ensemble ensemble, Column_Long rows, int count) throws Exception {
        try {
            int[] entries = prepareEntries(ensemble);
            for (int i = 0; i < count; i++) {
                long row = rows.getLong(i);
                // Requested rows outside the table are skipped rather than causing an error, so
                // fewer traces than count may be added.
                if (row >= 0 && row < this.rowCount)
                    addTrace(ensemble, row, entries);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void populateEnsemble(Ensemble ensemble, String column, int low, int high) throws Exception {
        try {
            int key = column_indexOfColumn(column);
            int[] entries = prepareEntries(ensemble);
            for (long row = 0; row < this.rowCount; row++) {
                // Both bounds are inclusive; a non-whole key column is rounded by getInt, so 4.6
                // matches a range of 5 to 5.
                int value = getInt(row, key);
                if (value >= low && value <= high)
                    addTrace(ensemble, row, entries);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void populateEnsemble(Ensemble ensemble, String column, int low, int high, String column2, int low2, int high2) throws Exception {
        try {
            int key = column_indexOfColumn(column);
            int key2 = column_indexOfColumn(column2);
            int[] entries = prepareEntries(ensemble);
            for (long row = 0; row < this.rowCount; row++) {
                int value = getInt(row, key);
                // The second key is only read for rows passing the first range, which saves
                // reading its sections for rows already rejected.
                if (value < low || value > high)
                    continue;
                int value2 = getInt(row, key2);
                if (value2 >= low2 && value2 <= high2)
                    addTrace(ensemble, row, entries);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void populateEnsemble(Ensemble ensemble, String column, List<Integer> keys) throws Exception {
        try {
            int key = column_indexOfColumn(column);
            // A set gives constant-time lookups per row; duplicate keys in the list have no
            // effect.
            HashSet<Integer> wanted = new HashSet<>(keys);
            int[] entries = prepareEntries(ensemble);
            for (long row = 0; row < this.rowCount; row++) {
                if (wanted.contains(getInt(row, key)))
                    addTrace(ensemble, row, entries);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void mergeHeaderValue(Ensemble ensemble, String column) throws Exception {
        try {
            int target = column_indexOfColumn(column);
            // The entry is looked up under this table's name, so the ensemble must hold the column
            // under the same table and column name.
            int entry = ensemble.dictionary().getEntryIndex(this.tableName, column);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // Only traces whose recorded row lies inside the table are written back; values
                // stay in the section cache until the next save.
                if (trace.traceTableRow >= 0 && trace.traceTableRow < this.rowCount)
                    copyFromHeader(trace.header(), entry, trace.traceTableRow, target);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
