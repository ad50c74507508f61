/*
 * Keeps its state between calls to handleEnsemble, so many ensembles fill one table: rowOfKey maps
 * each key to its row, marineKeyOfCell and nextMarineKey hand out the marine keys, and the
 * conflict counters grow with each ensemble. For each trace, handleEnsemble finds the key (from
 * the header, or through marineKey) and then either adds a row through copyToTable or compares the
 * other values and records differences through addConflict. The public settings should be set
 * before parsing starts, and the result methods read the state afterwards. Failures go to
 * ExceptionMonitor instead of being thrown.
 */
package com.SoldeBex.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the rows of a location table (shots, receivers, ...) from the trace headers of ensembles.
 * <p>
 * The table's columns are the ensemble dictionary entries whose table name is the table's name. One row is kept
 * per value of the key column (by default the first integer column); traces that repeat a key with other values
 * in the remaining columns are counted as conflicts. In marine mode the key is assigned from the position instead:
 * positions in the same cell of a marineInterval grid share one key (1, 2, 3, ... in order of appearance), which is
 * written into the traces' key entry.
 */
public class TableParser {

    //===============================================================================================================
    //  Flag: the normal path needs a non null value

    private static String parserFlag = TableParser.class.getSimpleName();

    public static String flag() {
        return parserFlag;
    }

    //===============================================================================================================

    /** when false handleEnsemble leaves the table unchanged */
    public boolean enabled = true;
    /** derive keys from positions (see class comment) */
    public boolean marineMode = false;
    /** grid cell size for the marine keys */
    public double marineInterval = 25.0;
    /** name of the key column; null picks the first integer column */
    public String keyColumnName = null;
    /** tolerance when comparing values of a key's row */
    public double tolerance = 0.001;
    /** at most this many conflicting values are kept in detail (all are counted) */
    public int maximumStoredConflicts = 100000;

    protected Table_Abstract table;
    protected final HashMap<Long, Integer> rowOfKey = new HashMap<>();
    protected final HashMap<Long, Integer> marineKeyOfCell = new HashMap<>();
    protected int nextMarineKey = 1;
    protected long conflictCount = 0;
    protected int storedConflicts = 0;
    protected final HashMap_Integers<TableParserConflict> conflicts = new HashMap_Integers<>();
    protected final HashMap<String, Long> conflictsPerColumn = new HashMap<>();

    /**
     * A parser that starts with an empty table (its rows are removed).
     */
    public TableParser(Table_Abstract table) {
        this(table, true);
    }

    /**
     * @param table      the location table, its name selects the dictionary entries
     * @param clearTable true removes the table's rows, false keeps them and continues with their keys
     */
    public TableParser(Table_Abstract table, boolean clearTable) {
        this.table = table;
        try {
            // Removes the rows, leaving rowOfKey empty; any error is reported to ExceptionMonitor
            // and the parser is still constructed.
            if (clearTable)
                table.row_clear(false);
            else
                indexExistingRows();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void indexExistingRows() throws Exception {
        // When called from the constructor, keyColumnName is still null, so this picks the table's
        // first integer column unless keyColumnOfTable is overridden.
        int key = keyColumnOfTable();
        // Without a key column nothing is indexed, and every key met later counts as new.
        if (key < 0)
            return;
        for (int row = 0; row < this.table.row_count(); row++) {
            long value = this.table.getLong(row, key);
            // When the table repeats a key, the last row holding it wins.
            this.rowOfKey.put(value, row);
            // Marine keys continue after the largest existing key, so with keys up to 40 the next
            // one is 41; the value is capped at Integer.MAX_VALUE before the cast.
            if (value >= this.nextMarineKey)
                this.nextMarineKey = (int) Math.min(Integer.MAX_VALUE, value + 1);
        }
    }

    protected int keyColumnOfTable() throws Exception {
        // A named key column that the table lacks gives -1.
        if (this.keyColumnName != null)
            return this.table.column_exists(this.keyColumnName) ? this.table.column_indexOfColumn(this.keyColumnName) : -1;
        for (int c = 0; c < this.table.column_count(); c++)
            if (isWhole(this.table.column_type(c)))
                return c;
        return -1;
    }

    protected static boolean isWhole(DataType type) {
        return type == DataType.Int || type == DataType.Short || type == DataType.Long;
    }

    protected static boolean isReal(DataType type) {
        return type == DataType.Float || type == DataType.Double || type == DataType.FloatIBM;
    }

    //===============================================================================================================
    //  Parsing

    /**
     * Adds the rows of keys not seen before and counts the conflicts of keys seen before.
     */
    public void handleEnsemble(Ensemble ensemble) {
        try {
            if (!this.enabled || ensemble.traceCount() < 1)
                return;
            String tableName = this.table.name();
            // Only entries whose table name is this table's name take part, so an ensemble without
            // any adds nothing.
            ArrayList<EnsembleHeaderDictionary.Entry> entries = ensemble.dictionary().getListOfColumns(tableName);
            if (entries.isEmpty())
                return;

            int count = entries.size();
            int[] columns = new int[count];
            int keyEntry = -1;
            int xEntry = -1;
            int yEntry = -1;
            for (int i = 0; i < count; i++) {
                EnsembleHeaderDictionary.Entry entry = entries.get(i);
                // IBM floats get an ordinary Float column when one is appended.
                DataType type = (entry.type == DataType.FloatIBM) ? DataType.Float : entry.type;
                // Missing columns are appended, so the table grows to cover every entry; an
                // existing column keeps its type, which may differ from the entry's.
                columns[i] = this.table.column_exists(entry.value) ? this.table.column_indexOfColumn(entry.value)
                        : this.table.column_append(entry.value, type);
                // Without a name, the key is the first whole-number entry; with a name, the match
                // ignores case.
                boolean isKey = (this.keyColumnName != null) ? entry.value.equalsIgnoreCase(this.keyColumnName)
                        : (keyEntry < 0 && isWhole(entry.type));
                if (isKey)
                    keyEntry = i;
                if (entry.value.equalsIgnoreCase(Tools_Ensemble.xName)) xEntry = i;
                if (entry.value.equalsIgnoreCase(Tools_Ensemble.yName)) yEntry = i;
            }
            // Thrown before any row is added for this ensemble.
            if (keyEntry < 0)
                throw new Exception("TableParser: no key column among the " + tableName + " header entries");
            if (this.marineMode && (xEntry < 0 || yEntry < 0)) {
                // without named coordinates the first two real valued entries are taken as x and y
                for (int i = 0; i < count; i++) {
                    // Skips entries already taken as x or y, so a named x plus one real entry
                    // still yield a pair.
                    if (!isReal(entries.get(i).type) || i == xEntry || i == yEntry)
                        continue;
                    if (xEntry < 0) xEntry = i;
                    else if (yEntry < 0) yEntry = i;
                }
                if (xEntry < 0 || yEntry < 0)
                    throw new Exception("TableParser: marine mode needs the position of the " + tableName + " entries");
            }

            for (int k = 0; k < ensemble.traceCount(); k++) {
                Column_Abstract header = ensemble.trace(k).header();
                long key;
                if (this.marineMode) {
                    // Positions are read as doubles whatever their entry type.
                    key = marineKey(header.getDouble(entries.get(xEntry).index), header.getDouble(entries.get(yEntry).index));
                    // Overwrites the trace's key entry with the marine key, so the ensemble itself
                    // is changed.
                    header.putLong(entries.get(keyEntry).index, key);
                } else {
                    key = header.getLong(entries.get(keyEntry).index);
                }

                Integer row = this.rowOfKey.get(key);
                // For the first trace with a key, its row is copied from that trace, and later
                // traces with the key are only compared against it.
                if (row == null) {
                    int newRow = this.table.row_increment();
                    for (int i = 0; i < count; i++)
                        copyToTable(entries.get(i), header, newRow, columns[i]);
                    this.rowOfKey.put(key, newRow);
                    continue;
                }

                for (int i = 0; i < count; i++) {
                    // The key is never compared, and in marine mode neither is the position that
                    // produced it, since traces in one cell may differ by up to the cell size.
                    if (i == keyEntry || (this.marineMode && (i == xEntry || i == yEntry)))
                        continue;
                    EnsembleHeaderDictionary.Entry entry = entries.get(i);
                    if (entry.type == DataType.Text)
                        continue;
                    double traceValue = header.getDouble(entry.index);
                    double tableValue = this.table.getDouble(row, columns[i]);
                    // With a tolerance of 0.001, a table value of 100.0 and a trace value of
                    // 100.0005 agree, while 100.01 conflicts. Each differing entry of a trace
                    // counts as one conflict.
                    if (Math.abs(traceValue - tableValue) > this.tolerance)
                        addConflict(key, row, columns[i], entry.value, traceValue);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected long marineKey(double x, double y) {
        // A non-positive interval falls back to 1.
        double interval = (this.marineInterval > 0.0) ? this.marineInterval : 1.0;
        long cellX = Math.round(x / interval);
        long cellY = Math.round(y / interval);
        // Packs both cell indices into one long, with x in the high 32 bits and the low 32 bits of
        // y below. For example, with interval 25, x 1012 and y -37 round to cells 40 and -1.
        long cell = (cellX << 32) ^ (cellY & 0xffffffffL);
        Integer key = this.marineKeyOfCell.get(cell);
        if (key == null) {
            // Keys are handed out in order of first appearance, starting from nextMarineKey.
            key = this.nextMarineKey++;
            this.marineKeyOfCell.put(cell, key);
        }
        return key;
    }

    protected void copyToTable(EnsembleHeaderDictionary.Entry entry, Column_Abstract header, int row, int column) throws Exception {
        // The value is written according to the table column's type, not the entry's; a Bool
        // column is true when the value exceeds 0.1.
        DataType type = this.table.column_type(column);
        if (type == DataType.Text) this.table.putString(row, column, header.getString(entry.index));
        else if (type == DataType.Bool) this.table.putBool(row, column, header.getDouble(entry.index) > 0.1);
        else if (type == DataType.Long) this.table.putLong(row, column, header.getLong(entry.index));
        else if (isWhole(type)) this.table.putInt(row, column, header.getInt(entry.index));
        else this.table.putDouble(row, column, header.getDouble(entry.index));
    }

    /**
     * Counts a conflicting value and keeps it (while fewer than maximumStoredConflicts are kept) in the key's
     * {@link TableParserConflict}.
     */
    protected void addConflict(long key, int row, int column, String columnName, double traceValue) {
        // Every conflict is counted, both in total and per column name, even beyond the storage
        // limit.
        this.conflictCount++;
        this.conflictsPerColumn.merge(columnName, 1L, Long::sum);
        // Conflicts are grouped per key, with the key cast to int.
        int id = (int) key;
        TableParserConflict conflict = this.conflicts.get(id);
        if (conflict == null) {
            conflict = new TableParserConflict(id, row, column);
            this.conflicts.put(conflict, id);
        }
        // count covers all of the key's conflicts, while its columns list holds only the stored
        // ones.
        conflict.count++;
        // The limit applies to all keys together, not to each key separately.
        if (this.storedConflicts < this.maximumStoredConflicts) {
            conflict.columns.add(new TableParserConflict.ConflictColumn(columnName, traceValue));
            this.storedConflicts++;
        }
    }

    //===============================================================================================================
    //  Results

    public long totalConflicts() {
        return this.conflictCount;
    }

    /**
     * The conflicts found so far, one per key that had conflicting values, looked up by the key.
     */
    public HashMap_Integers<TableParserConflict> conflicts() {
        return this.conflicts;
    }

    /**
     * Writes the stored conflicting values as comma separated text: key, row, column, table value, trace value.
     */
    public void saveConflicts(String path) {
        // A failure to open or write the file is reported to ExceptionMonitor rather than thrown.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            writer.write("key,row,column,tableValue,traceValue");
            writer.newLine();
            for (TableParserConflict conflict : this.conflicts.getValues()) {
                for (TableParserConflict.ConflictColumn c : conflict.columns) {
                    // The table value is read at save time from the key's row and the named
                    // column, so it reflects the table as it is when saved.
                    double tableValue = this.table.getDouble(conflict.row, this.table.column_indexOfColumn(c.name));
                    writer.write(conflict.id + "," + conflict.row + "," + c.name + "," + tableValue + "," + c.value);
                    writer.newLine();
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * A summary of the table: one row per column with its value range and its number of conflicts.
     */
    public Table_Memory createSimpleTable() {
        Table_Memory summary = new Table_Memory();
        try {
            summary.setName(this.table.name());
            int nameColumn = summary.column_append("Column", DataType.Text);
            int typeColumn = summary.column_append("Type", DataType.Text);
            int minimumColumn = summary.column_append("Minimum", DataType.Double);
            int maximumColumn = summary.column_append("Maximum", DataType.Double);
            int conflictColumn = summary.column_append("Conflicts", DataType.Long);
            for (int c = 0; c < this.table.column_count(); c++) {
                String name = this.table.column_name(c);
                DataType type = this.table.column_type(c);
                int row = summary.row_increment();
                summary.putString(row, nameColumn, name);
                summary.putString(row, typeColumn, type.Description);
                // NaN remains for text columns and for a table without rows.
                double minimum = Double.NaN;
                double maximum = Double.NaN;
                if (type != DataType.Text) {
                    for (int r = 0; r < this.table.row_count(); r++) {
                        double value = this.table.getDouble(r, c);
                        // NaN stands for no value yet, so the first row sets both the minimum and
                        // the maximum.
                        if (Double.isNaN(minimum) || value < minimum) minimum = value;
                        if (Double.isNaN(maximum) || value > maximum) maximum = value;
                    }
                }
                summary.putDouble(row, minimumColumn, minimum);
                summary.putDouble(row, maximumColumn, maximum);
                // Counts come from conflictsPerColumn by column name, so they include all
                // conflicts, stored or not, and columns without any show 0.
                summary.putLong(row, conflictColumn, this.conflictsPerColumn.getOrDefault(name, 0L));
            }
        } catch (Exception e) {
            // On failure, the rows built so far are returned.
            ExceptionMonitor.add(e);
        }
        return summary;
    }
}
