/*
 * Holds a table in memory as parallel lists: one column object per column, the DataType it was
 * appended with, and an optional per-row connector carrying a trace index, all tied together by
 * rowCount. Cell access goes through column(), readColumn() or writeColumn(), and a write past the
 * last row first grows the table with cleared rows. readTable() picks binary or XML loading by a
 * leading marker, and saveBinary() writes the binary form. Methods record any exception with
 * ExceptionMonitor and rethrow it. Changes set modified, which binary save and load clear.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A table held completely in memory: a list of typed columns (Column_Abstract) sharing one row count.
 *
 * Column names are looked up ignoring case (an exact match wins), so tables coming back from databases that
 * change the case of identifiers still find their columns. Rows that are added or cleared hold the "empty" value
 * of their column (-999999 for numbers, "" for text, false for flags).
 */
public class Table_Memory extends Table_Abstract {

    /** Record marker and version of the binary table file */
    protected static final int binaryMagic = 0x54424C4D;
    /**
     * readBinary() rejects any other version number, so a change to the layout written by
     * saveBinary() needs a new value here.
     */
    protected static final int binaryVersion = 1;

    /** Value used for numeric cells that hold nothing */
    protected static final int emptyNumber = -999999;

    protected String tableName = defaultName;
    /**
     * rowCount is the row count every method goes by; after row_clear(false) or a shrinking
     * row_countset() the columns may still hold older values past it, and row_countset() clears
     * rows again as they come back into range.
     */
    protected int rowCount = 0;

    /** The columns, with the type each one was appended with (a Short column is kept in an int column) */
    protected final ArrayList<Column_Abstract> columns = new ArrayList<>();
    /**
     * Index i of columnTypes belongs to index i of columns; every method that adds, removes or
     * replaces a column changes both lists together.
     */
    protected final ArrayList<DataType> columnTypes = new ArrayList<>();

    /** Columns parked by moveColumnsToUnusedStorage(), reused by column_append() when name and type match */
    protected final ArrayList<Column_Abstract> unusedColumns = new ArrayList<>();
    /**
     * Parallel to unusedColumns in the same way; takeUnusedColumn() removes from both at the same
     * index.
     */
    protected final ArrayList<DataType> unusedTypes = new ArrayList<>();

    /** Per row link to the trace the row describes */
    protected final ArrayList<EnsembleConnector> connectors = new ArrayList<>();

    public Table_Memory() {
    }

    public Table_Memory(String name) {
        this.tableName = name;
    }

    //===============================================================================================================
    //  Reading a stored table

    /**
     * Read the table called name that was stored in the folder path, either by saveToPath() (XML) or by
     * saveBinary(). The file is the one named exactly name, or name followed by an extension.
     *
     * @return the table, or null when there is no such file or it cannot be read
     */
    public static Table_Memory readTable(String path, String name) {
        try {
            File file = findTableFile(path, name);
            if (file == null) return null;

            Table_Memory table = new Table_Memory(name);
            // The first four bytes decide the format: the binary marker sends the file to
            // readBinary(), and anything else is imported as XML.
            if (isBinaryTable(file)) {
                table.readBinary(file.getPath());
            } else {
                table.importXML(file.getPath());
            }
            return table;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Any read failure is recorded and becomes a null result, the same as a missing file.
            return null;
        }
    }

    /**
     * Find the file of a stored table: path may be the file itself, the folder (with or without a trailing
     * separator) or a folder prefix that the name is appended to.
     */
    protected static File findTableFile(String path, String name) {
        if (path == null) return null;
        // Without a name, path must name the table file itself.
        if (name == null || name.isEmpty()) {
            File direct = new File(path);
            return direct.isFile() ? direct : null;
        }

        // Plain concatenation covers a folder path ending in a separator and a prefix path alike,
        // e.g. "/data/" + "shots".
        File joined = new File(path + name);
        if (joined.isFile()) return joined;

        String base = name;
        File folder = new File(path);
        // When path is not a folder it is taken as a prefix: path "/data/run_" with name "shots"
        // searches folder "/data" for "run_shots".
        if (!folder.isDirectory()) {
            folder = joined.getParentFile();
            base = joined.getName();
        }
        if (folder == null || !folder.isDirectory()) return null;

        File exact = new File(folder, base);
        if (exact.isFile()) return exact;

        File[] candidates = folder.listFiles();
        if (candidates == null) return null;
        File found = null;
        for (File candidate : candidates) {
            String fileName = candidate.getName();
            if (!candidate.isFile() || !fileName.startsWith(base)) continue;
            String rest = fileName.substring(base.length());
            // Only one extension is accepted after the base name: "shots.xml" matches, while
            // "shots.xml.bak" and "shots2.xml" do not.
            if (!rest.startsWith(".") || rest.indexOf('.', 1) >= 0) continue;
            // Several extensions: prefer the most recently written one
            if (found == null || candidate.lastModified() > found.lastModified()) found = candidate;
        }
        return found;
    }

    protected static boolean isBinaryTable(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Files shorter than four bytes, or that cannot be opened, count as not binary, so
            // readTable() passes them to the XML import.
            return in.length() >= 4 && in.readInt() == binaryMagic;
        } catch (Exception ex) {
            return false;
        }
    }

    //===============================================================================================================
    //  Name

    @Override
    public String name() throws Exception {
        try {
            // A null name is an error here and not a null result, so callers always get a string
            // back.
            if (tableName == null) throw new Exception("Table_Memory: the table has no name");
            return tableName;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void setName(String newName) {
        tableName = newName;
        modified = true;
    }

    //===============================================================================================================
    //  Cell access

    protected Column_Abstract column(int column) throws Exception {
        // The one place column indexes are range checked; the cell, name and type accessors all
        // rely on it.
        if (column < 0 || column >= columns.size()) {
            throw new Exception("Table_Memory: column " + column + " does not exist in " + tableName
                    + " (" + columns.size() + " columns)");
        }
        return columns.get(column);
    }

    protected Column_Abstract readColumn(int row, int column) throws Exception {
        // Only negative rows are rejected here; a row at or past rowCount is passed on, and what
        // it gives there is decided by the column class.
        if (row < 0) throw new Exception("Table_Memory: negative row " + row + " in " + tableName);
        return column(column);
    }

    /** Writing past the last row extends the table to that row */
    protected Column_Abstract writeColumn(int row, int column) throws Exception {
        // The column is checked before the table grows, so a bad column index throws without
        // changing rowCount. Example: with 3 rows, writing row 5 calls row_countset(6), which
        // clears rows 3 to 5 before the caller stores its value into row 5.
        Column_Abstract target = readColumn(row, column);
        if (row >= rowCount) row_countset(row + 1);
        modified = true;
        return target;
    }

    @Override
    public void putBool(int row, int column, boolean value) throws Exception {
        try {
            writeColumn(row, column).putBool(row, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public boolean getBool(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getBool(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void putInt(int row, int column, int value) throws Exception {
        try {
            writeColumn(row, column).putInt(row, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public int getInt(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getInt(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void putLong(int row, int column, long value) throws Exception {
        try {
            writeColumn(row, column).putLong(row, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public long getLong(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getLong(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void putFloat(int row, int column, float value) throws Exception {
        try {
            writeColumn(row, column).putFloat(row, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public float getFloat(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getFloat(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void putDouble(int row, int column, double value) throws Exception {
        try {
            writeColumn(row, column).putDouble(row, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public double getDouble(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getDouble(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void putString(int row, int column, String value) throws Exception {
        try {
            // A null string is stored as "", the same value clearCell() uses for an empty text
            // cell.
            writeColumn(row, column).putString(row, value == null ? "" : value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public String getString(int row, int column) throws Exception {
        try {
            return readColumn(row, column).getString(row);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * @param precision number of decimals for floating columns (ignored by the others)
     */
    @Override
    public String getString(int row, int column, int precision) throws Exception {
        try {
            return readColumn(row, column).getString(row, precision);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Copy the values of one column into another as doubles; the target is appended as a Double column when it
     * does not exist yet.
     */
    @Override
    public synchronized void column_copy_double(String sourceName, String targetName) throws Exception {
        try {
            int source = column_indexOfColumn(sourceName);
            if (source < 0) throw new Exception("Table_Memory: no column " + sourceName + " in " + tableName);
            // An existing target keeps its own type and receives the values through putDouble();
            // only a missing target is created as a Double column.
            int target = column_exists(targetName) ? column_indexOfColumn(targetName)
                                                   : column_append(targetName, DataType.Double);
            for (int row = 0; row < rowCount; row++) {
                putDouble(row, target, getDouble(row, source));
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //===============================================================================================================
    //  Columns

    @Override
    public int column_count() {
        return columns.size();
    }

    @Override
    public boolean column_exists(String name) throws Exception {
        try {
            return column_indexOfColumn(name) >= 0;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Append a column. When a column of that name exists already its index is returned and nothing is added.
     *
     * @return the index of the column
     */
    @Override
    public synchronized int column_append(String name, DataType type) throws Exception {
        try {
            if (type == null) throw new Exception("Table_Memory: no type given for column " + name);

            // The lookup falls back to ignoring case, so a column whose name differs only in case
            // is returned here too, whatever its type.
            int existing = column_indexOfColumn(name);
            if (existing >= 0) return existing;

            // A parked column with the same name and type is reused before a new one is created.
            Column_Abstract column = takeUnusedColumn(name, type);
            if (column == null) column = createColumn(name, type, rowCount);

            columns.add(column);
            columnTypes.add(type);
            int index = columns.size() - 1;
            // Every existing row of the new column is set to its empty value, which also
            // overwrites any values a reused column still held.
            for (int row = 0; row < rowCount; row++) {
                clearCell(row, index);
            }
            modified = true;
            return index;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Create an empty column able to hold the given type
     */
    public static Column_Abstract createColumn(String name, DataType type, int size) throws Exception {
        // Short is kept in an int column and FloatIBM in a float column; columnTypes keeps the
        // requested type, so column_type() still reports Short or FloatIBM.
        switch (type) {
            case Short:
            case Int:
                return new Column_Int(name, size);
            case Long:
                return new Column_Long(name, size);
            case Float:
            case FloatIBM:
                return new Column_Float(name, size);
            case Double:
                return new Column_Double(name, size);
            case Bool:
                return new Column_Bool(name, size);
            case Text:
                return new Column_Text(name, size);
            default:
                throw new Exception("Table_Memory: unknown column type " + type);
        }
    }

    /** An empty column for readBinary(), named by the column record itself */
    protected static Column_Abstract createUnnamedColumn(DataType type) throws Exception {
        // Uses the same type-to-class mapping as createColumn(), so a type saved by saveBinary()
        // reads back into the same column class.
        switch (type) {
            case Short:
            case Int:
                return new Column_Int();
            case Long:
                return new Column_Long();
            case Float:
            case FloatIBM:
                return new Column_Float();
            case Double:
                return new Column_Double();
            case Bool:
                return new Column_Bool();
            case Text:
                return new Column_Text();
            default:
                throw new Exception("Table_Memory: unknown column type " + type);
        }
    }

    protected Column_Abstract takeUnusedColumn(String name, DataType type) throws Exception {
        for (int i = 0; i < unusedColumns.size(); i++) {
            // The name must match exactly here, unlike in column_indexOfColumn(); both parallel
            // lists are cut at the same index so they stay aligned.
            if (unusedTypes.get(i) == type && unusedColumns.get(i).name().equals(name)) {
                unusedTypes.remove(i);
                return unusedColumns.remove(i);
            }
        }
        return null;
    }

    @Override
    public synchronized ArrayList<String> column_listOfNames() throws Exception {
        try {
            ArrayList<String> names = new ArrayList<>(columns.size());
            for (Column_Abstract column : columns) {
                names.add(column.name());
            }
            return names;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public String column_name(int column) throws Exception {
        try {
            return column(column).name();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public DataType column_type(int column) throws Exception {
        try {
            // Called only for its range check, so a bad index throws the same message as the other
            // accessors.
            column(column);
            return columnTypes.get(column);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * @return the index of the column with that name (exact match first, then ignoring case), -1 if none
     */
    @Override
    public synchronized int column_indexOfColumn(String name) throws Exception {
        try {
            if (name == null) return -1;
            // Two passes make an exact match win: with columns "Depth" and "DEPTH", a search for
            // "DEPTH" returns the second column and "depth" returns the first.
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).name().equals(name)) return i;
            }
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).name().equalsIgnoreCase(name)) return i;
            }
            return -1;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void column_setToValue(int column, double value) throws Exception {
        try {
            for (int row = 0; row < rowCount; row++) {
                // Each value goes through putDouble(), so the column's own type decides how it is
                // stored.
                putDouble(row, column, value);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void column_removeAll() throws Exception {
        // Only the columns go; rowCount and the trace indexes are kept.
        columns.clear();
        columnTypes.clear();
        modified = true;
    }

    /**
     * Set range to the minimum and maximum of the named column over all rows (invalid when the table is empty)
     */
    @Override
    public synchronized void column_range(String name, Range_Double range) throws Exception {
        try {
            int column = column_indexOfColumn(name);
            if (column < 0) throw new Exception("Table_Memory: no column " + name + " in " + tableName);
            // The range is cleared first, so a table with no rows leaves it in its cleared state.
            range.clearRange();
            for (int row = 0; row < rowCount; row++) {
                range.expandRange(getDouble(row, column));
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void moveColumnsToUnusedStorage() {
        // Parked columns are appended, so they build up across calls until
        // deleteColumnsInUnusedStorage(); rowCount and the trace indexes stay as they were.
        unusedColumns.addAll(columns);
        unusedTypes.addAll(columnTypes);
        columns.clear();
        columnTypes.clear();
        modified = true;
    }

    @Override
    public synchronized void deleteColumnsInUnusedStorage() {
        unusedColumns.clear();
        unusedTypes.clear();
    }

    //===============================================================================================================
    //  Rows

    /** Put the empty value of its column into one cell */
    protected void clearCell(int row, int column) throws Exception {
        Column_Abstract target = columns.get(column);
        // Text and Bool cells get "" and false; every numeric type, the floating ones included, is
        // given -999999 through the column's putInt().
        switch (columnTypes.get(column)) {
            case Text:
                target.putString(row, "");
                break;
            case Bool:
                target.putBool(row, false);
                break;
            default:
                target.putInt(row, emptyNumber);
                break;
        }
    }

    /**
     * Set the number of rows; new rows are cleared
     */
    @Override
    public synchronized void row_countset(int targetLength) throws Exception {
        try {
            if (targetLength < 0) throw new Exception("Table_Memory: negative row count " + targetLength);
            int previous = rowCount;
            // Shrinking lowers rowCount and drops surplus trace indexes; growing clears each new
            // row but adds no trace index, so those rows have none until traceHeader_setIndex() is
            // called.
            rowCount = targetLength;
            for (int row = previous; row < targetLength; row++) {
                row_clearRowValues(row);
            }
            while (connectors.size() > targetLength) {
                connectors.remove(connectors.size() - 1);
            }
            modified = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public int row_count() {
        return rowCount;
    }

    @Override
    public synchronized void row_delete(int row) throws Exception {
        try {
            if (row < 0 || row >= rowCount) {
                throw new Exception("Table_Memory: row " + row + " does not exist in " + tableName);
            }
            for (Column_Abstract column : columns) {
                // Each column removes the row, so the rows after it move up by one in every column
                // together.
                column.remove(row);
            }
            // The trace index list can be shorter than rowCount, so it is cut only when it reaches
            // the deleted row.
            if (row < connectors.size()) connectors.remove(row);
            rowCount--;
            modified = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void row_clearRowValues(int row) throws Exception {
        try {
            for (int column = 0; column < columns.size(); column++) {
                clearCell(row, column);
            }
            modified = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Add a cleared row at the end
     *
     * @return the index of the new row
     */
    @Override
    public synchronized int row_increment() throws Exception {
        try {
            // The old row count is the index of the row that row_countset() adds and clears.
            int row = rowCount;
            row_countset(rowCount + 1);
            return row;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Remove all rows, the columns stay.
     *
     * @param deletePastRow also release the memory the columns hold for the old rows
     */
    @Override
    public synchronized void row_clear(boolean deletePastRow) throws Exception {
        try {
            rowCount = 0;
            connectors.clear();
            // With deletePastRow false the columns keep their old values beyond row 0; with true
            // each column is replaced by a new empty column of the same name and type.
            if (deletePastRow) {
                for (int i = 0; i < columns.size(); i++) {
                    columns.set(i, createColumn(columns.get(i).name(), columnTypes.get(i), 0));
                }
            }
            modified = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //===============================================================================================================
    //  Maps

    /**
     * Map from the ID of a row to the row. The ID column is the first column whose name begins with the table name
     * (tables are created with their key first, named after the table), or else the first column.
     */
    @Override
    public synchronized HashMap_Integer createMapID() throws Exception {
        try {
            if (columns.isEmpty()) throw new Exception("Table_Memory: " + tableName + " has no ID column");
            int idColumn = 0;
            // The prefix test ignores case: in table "Shot" with columns "X" and "ShotID", the IDs
            // come from "ShotID"; with no match the first column is used.
            String prefix = (tableName == null) ? "" : tableName.toLowerCase();
            if (!prefix.isEmpty()) {
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).name().toLowerCase().startsWith(prefix)) {
                        idColumn = i;
                        break;
                    }
                }
            }
            HashMap_Integer map = new HashMap_Integer();
            for (int row = 0; row < rowCount; row++) {
                // Every ID is read as an int, whatever the column's type.
                map.put(getInt(row, idColumn), row);
            }
            return map;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Map from the value in one column to the value in another, row by row (a later row wins for equal keys)
     */
    @Override
    public synchronized HashMap_Integer createMapTwoColumn(String columnNameKey, String columnNameValue) throws Exception {
        try {
            int keyColumn = column_indexOfColumn(columnNameKey);
            int valueColumn = column_indexOfColumn(columnNameValue);
            if (keyColumn < 0) throw new Exception("Table_Memory: no column " + columnNameKey + " in " + tableName);
            if (valueColumn < 0) throw new Exception("Table_Memory: no column " + columnNameValue + " in " + tableName);
            HashMap_Integer map = new HashMap_Integer();
            for (int row = 0; row < rowCount; row++) {
                map.put(getInt(row, keyColumn), getInt(row, valueColumn));
            }
            return map;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //===============================================================================================================
    //  Trace header index of each row

    @Override
    public synchronized int traceHeader_getIndex(int rowCurrent) throws Exception {
        try {
            // A row never given an index, whether beyond the list or padded with null, has no
            // trace index and throws.
            if (rowCurrent < 0 || rowCurrent >= connectors.size() || connectors.get(rowCurrent) == null) {
                throw new Exception("Table_Memory: row " + rowCurrent + " of " + tableName + " has no trace index");
            }
            return connectors.get(rowCurrent).traceIndex;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void traceHeader_setIndex(int rowCurrent, int index) throws Exception {
        try {
            // Unlike the cell writes, this does not extend the table; the row must already exist.
            if (rowCurrent < 0 || rowCurrent >= rowCount) {
                throw new Exception("Table_Memory: row " + rowCurrent + " does not exist in " + tableName);
            }
            // The list is padded with nulls so that list position equals row number.
            while (connectors.size() <= rowCurrent) {
                connectors.add(null);
            }
            EnsembleConnector connector = new EnsembleConnector();
            connector.traceIndex = index;
            connectors.set(rowCurrent, connector);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //===============================================================================================================
    //  Binary storage: header, then for every column its type and the column's own record, then trace indexes

    @Override
    public synchronized void saveBinary(String files) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(files, "rw")) {
            // Truncating first keeps bytes from an older, longer file from remaining after the new
            // record.
            file.setLength(0);
            file.writeInt(binaryMagic);
            file.writeInt(binaryVersion);
            file.writeUTF(tableName == null ? "" : tableName);
            file.writeInt(rowCount);
            file.writeInt(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                // The type is stored by its enum name and read back with valueOf(), so renaming a
                // DataType constant makes older files unreadable.
                file.writeUTF(columnTypes.get(i).name());
                columns.get(i).save(file);
            }
            file.writeInt(connectors.size());
            for (EnsembleConnector connector : connectors) {
                // Integer.MIN_VALUE marks a row without a trace index, so that value cannot itself
                // be stored as a trace index.
                file.writeInt(connector == null ? Integer.MIN_VALUE : connector.traceIndex);
            }
            modified = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public synchronized void readBinary(String files) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(files, "r")) {
            if (file.readInt() != binaryMagic) throw new Exception("Table_Memory: " + files + " is not a table file");
            int version = file.readInt();
            if (version != binaryVersion) throw new Exception("Table_Memory: unknown table file version " + version);

            String name = file.readUTF();
            int rows = file.readInt();
            int columnTotal = file.readInt();

            ArrayList<Column_Abstract> readColumns = new ArrayList<>(columnTotal);
            ArrayList<DataType> readTypes = new ArrayList<>(columnTotal);
            for (int i = 0; i < columnTotal; i++) {
                // An unknown type name makes valueOf() throw, which ends the read.
                DataType type = DataType.valueOf(file.readUTF());
                Column_Abstract column = createUnnamedColumn(type);
                // Each column reads its own record, including its name, which is why the columns
                // are created unnamed.
                column.read(file);
                // Freshly read columns are marked unmodified, in step with modified = false below.
                column.clearModificationFlag();
                readColumns.add(column);
                readTypes.add(type);
            }

            ArrayList<EnsembleConnector> readConnectors = new ArrayList<>();
            int connectorTotal = file.readInt();
            for (int i = 0; i < connectorTotal; i++) {
                int traceIndex = file.readInt();
                EnsembleConnector connector = null;
                if (traceIndex != Integer.MIN_VALUE) {
                    connector = new EnsembleConnector();
                    connector.traceIndex = traceIndex;
                }
                readConnectors.add(connector);
            }

            // Fields are replaced only after the whole file has been read, so a failure part way
            // leaves the table as it was; an empty stored name keeps the current name.
            tableName = name.isEmpty() ? tableName : name;
            rowCount = rows;
            columns.clear();
            columns.addAll(readColumns);
            columnTypes.clear();
            columnTypes.addAll(readTypes);
            connectors.clear();
            connectors.addAll(readConnectors);
            modified = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
}
