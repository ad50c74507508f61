/*
 * Keeps the project's whole shot and receiver tables plus an ordered list of named lines, each
 * with its own pair of tables. Lines are found by a case-insensitive name match. The same lookup
 * guards setNames, which writes record names only into a table that belongs to the named line. The
 * index getters and the find methods share the list order, so an index from findShotIndex can be
 * passed to getShotTable(int).
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;

import java.util.ArrayList;
import java.util.List;

/**
 * The project tables that the ECHOS wizards work on: the project's shot and receiver tables and, for each line
 * (known by its name or file path), the line's own shot and receiver tables. The wizards' line selection lists the
 * lines by name.
 */
public class DataSource {

    /** column into which {@link #setNames} writes the ECHOS record names */
    public static final String NAME_COLUMN = "echos_name";

    protected final Table_Abstract shotTable;
    protected final Table_Abstract recTable;
    /**
     * Kept in the order of adding; a replaced line keeps its place.
     */
    protected final List<Line> lines = new ArrayList<>();

    /** one line: its name and its shot and receiver tables (either may be null) */
    protected static class Line {
        final String name;
        final Table_Abstract shots;
        final Table_Abstract receivers;

        Line(String name, Table_Abstract shots, Table_Abstract receivers) {
            this.name = name;
            this.shots = shots;
            this.receivers = receivers;
        }
    }

    public DataSource(Table_Abstract shotTable, Table_Abstract recTable) {
        this.shotTable = shotTable;
        this.recTable = recTable;
    }

    /**
     * The open project's tables: its shot and receiver tables, both as the whole tables and as the one line named
     * after the project.
     */
    public static DataSource fromSession(com.BrasaLin.Refraction.RefractionSession session) {
        DataSource source = new DataSource(session.shotTable(), session.receiverTable());
        // The same two tables serve both as the whole tables and as the single line.
        source.addLine(session.getProjectName(), session.shotTable(), session.receiverTable());
        return source;
    }

    /** adds a line with its tables; a line of the same name is replaced */
    public void addLine(String name, Table_Abstract shots, Table_Abstract receivers) {
        // Replacement keeps the old position: adding "A", then "B", then "a" leaves the new "a" at
        // index 0.
        int index = findLineIndex(name);
        Line line = new Line(name, shots, receivers);
        if (index >= 0)
            lines.set(index, line);
        else
            lines.add(line);
    }

    /** number of lines */
    public int getCount() {
        return lines.size();
    }

    /** name of the line at index */
    public String getItem(int index) {
        // Unlike the table getters, this throws for an index out of range.
        return lines.get(index).name;
    }

    public Table_Abstract getShotTable() {
        return shotTable;
    }

    public Table_Abstract getRecTable() {
        return recTable;
    }

    /** the shot table of the line at index; null for an index out of range */
    public Table_Abstract getShotTable(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index).shots : null;
    }

    /** the receiver table of the line at index; null for an index out of range */
    public Table_Abstract getRecTable(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index).receivers : null;
    }

    /** index of the line of that name (case ignored), -1 when there is none */
    public int findLineIndex(String name) {
        if (name == null)
            return -1;
        // Only the query is trimmed: " line1 " finds a stored "Line1", but "L1" does not find a
        // stored " L1".
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).name.equalsIgnoreCase(name.trim()))
                return i;
        return -1;
    }

    /** index of the line of that name that has a shot table, -1 when there is none */
    public int findShotIndex(String name) {
        int index = findLineIndex(name);
        // A line without a shot table counts as not found.
        return index >= 0 && lines.get(index).shots != null ? index : -1;
    }

    /** index of the line of that name that has a receiver table, -1 when there is none */
    public int findRecIndex(String name) {
        int index = findLineIndex(name);
        return index >= 0 && lines.get(index).receivers != null ? index : -1;
    }

    /**
     * Writes the names, in order, into the rows of a table of the line (column {@link #NAME_COLUMN}, added when
     * missing); rows beyond the names keep their value. Throws when the table is not one of that line's.
     */
    public void setNames(Table_Abstract table, String lineName, List<String> names) throws Exception {
        int index = findLineIndex(lineName);
        // Tables are matched by identity, so a separate table with the same content is rejected; a
        // null or unknown line name also throws.
        if (index < 0 || table == null || (lines.get(index).shots != table && lines.get(index).receivers != table))
            throw new Exception("The table is not one of the line " + lineName);
        // A missing column is appended as text, and the index it returns is used for the writes.
        int column = table.column_exists(NAME_COLUMN) ? table.column_indexOfColumn(NAME_COLUMN)
                : table.column_append(NAME_COLUMN, DataType.Text);
        // 5 names on a 3-row table write rows 0 to 2, and 2 names on 4 rows leave rows 2 and 3 as
        // they were.
        int count = Math.min(names.size(), table.row_count());
        for (int row = 0; row < count; row++)
            table.putString(row, column, names.get(row));
    }
}
