/*
 * Declares a store of named, typed tables reached through a JDBC connection. Most default methods
 * are built only on the abstract ones. listColumn and isTimeMode use queryTable. writeTable uses
 * hasTable, dropTable, createTable and exportRows. createIndex and setColumnType issue SQL through
 * executeUpdate. State that must persist between calls sits in WriteState's static maps keyed by
 * connection: setTableName must come before the writeTable(table) that should use the name.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A source of named tables with typed columns: the project database. Implemented over JDBC by
 * {@link JdbcDatabase}; {@link JdbcTypeHelper#createTableSource} hands out the implementations (text files,
 * embedded SQL database, ...). Table and column names are compared without regard to case.
 */
public interface DatabaseConnection {

    /** the JDBC connection the tables are reached through */
    Connection getConnection();

    /** commits pending changes and closes the connection */
    void disconnect();

    boolean isClosed();

    String getUrl();

    void updateValue(String table_name, String column_value);

    void updateRow(String table_name, String s3, String s4, String s5);

    /** appends a column of the given type to a table */
    void addColumn(String table_name, String column_name, DataType data_type);

    /**
     * Appends a column whose type is given by its position in {@link DataType} (0 = Short, 1 = Int, 2 = Float,
     * the order the type combo boxes list).
     */
    default void addColumn(String table_name, String column_name, int type_index) {
        // A type index outside the enum is clamped to its ends: -3 gives the first type, and
        // anything past the end gives the last.
        DataType[] types = DataType.values();
        addColumn(table_name, column_name, types[Math.max(0, Math.min(types.length - 1, type_index))]);
    }

    double queryDouble(String table_name, String where_clause);

    /** one row per column of every table */
    Table_Abstract getColumns() throws Exception;

    /** one row per table */
    Table_Abstract getTables() throws Exception;

    ParameterTree loadParameters(String tableName);

    void saveParameters(String tableName, ParameterTree p);

    /** inserts the rows of the table from start_row on into the database table of the same name */
    void exportRows(Table_Abstract global_table, int start_row) throws Exception;

    void addColumnIfMissing(String table_name, String column_name, DataType column_datatype);

    /** creates an empty database table with the name and the columns of the table */
    void createTable(Table_Abstract table) throws Exception;

    void dropTable(String table_name) throws Exception;

    void updateInt(String table_name, String column_name, int value) throws Exception;

    void updateDouble(String table_name, String column_name, double value) throws Exception;

    void updateBool(String table_name, String column_name, boolean value) throws Exception;

    void ensureColumn(String table_name, String column_name, DataType data_type) throws Exception;

    boolean hasColumn(String table_name, String column_name) throws Exception;

    void dropColumn(String table_name, String column_name) throws Exception;

    boolean hasTable(String table_name) throws Exception;

    ArrayList<String> getTableNames() throws Exception;

    ArrayList<String> intersectColumns(String table_name, String table_name2) throws Exception;

    ArrayList<String> getColumnNames(String table_name) throws Exception;

    /** runs a query and returns its result as a table called table_name (at most max_rows rows when > 0) */
    Table_Abstract queryTable(String table_name, String sql, int max_rows) throws Exception;

    Table_Abstract readResultSet(String table_name, ResultSet resultSet) throws Exception;

    /**
     * Writes one column of a table back into the database table of the same name; rows are matched through the
     * table's key column (the table name followed by the key suffix).
     */
    void updateTable(Table_Abstract table_abstract, String column_edit) throws Exception;

    void fillTable(Table_Abstract table, String table_name, ResultSet resultSet);

    void setDouble(String table_name, String column_name, int index, double val) throws Exception;

    void setInt(String table_name, String column_name, int index, int val) throws Exception;

    /** runs a statement that gives no result set; returns the number of rows changed */
    int executeUpdate(String sql) throws Exception;

    /** the distinct values of a column as text, sorted (e.g. the names a cache table holds) */
    default ArrayList<String> listColumn(String table_name, String column_name) throws Exception {
        // Each identifier is wrapped in double quotes, and any quote inside it is doubled, so a
        // name holding a quote stays one identifier.
        String sql = "SELECT DISTINCT \"" + column_name.replace("\"", "\"\"") + "\" FROM \""
                + table_name.replace("\"", "\"\"") + "\"";
        // A max_rows of 0 fetches every row.
        Table_Abstract result = queryTable(table_name, sql, 0);
        ArrayList<String> values = new ArrayList<String>();
        for (int row = 0; row < result.row_count(); row++) {
            // Only the first result column is read, and null values are dropped. The sort is by
            // text, so "10" comes before "9".
            String value = result.getString(row, 0);
            if (value != null)
                values.add(value);
        }
        java.util.Collections.sort(values);
        return values;
    }

    /** changes the type of a column of a database table (the values are converted by the database) */
    default void setColumnType(String table_name, String column_name, DataType data_type) throws Exception {
        executeUpdate("ALTER TABLE " + SqlTableSource.quote(table_name) + " ALTER COLUMN "
                + SqlTableSource.quote(column_name) + " SET DATA TYPE " + SqlTableSource.sqlTypeName(data_type));
    }

    /** adds an index on one column of a database table (nothing when it is there already) */
    default void createIndex(String table_name, String column_name) throws Exception {
        // Every character that isn't a letter, digit or underscore becomes an underscore: table
        // "traces" with column "x y" gives "traces_x_y_index". IF NOT EXISTS goes by this name, so
        // a repeated call does nothing.
        String index = (table_name + "_" + column_name + "_index").replaceAll("[^A-Za-z0-9_]", "_");
        executeUpdate("CREATE INDEX IF NOT EXISTS " + SqlTableSource.quote(index) + " ON "
                + SqlTableSource.quote(table_name) + " (" + SqlTableSource.quote(column_name) + ")");
    }

    /** adds an index on the column (by position) of the database table of the table's name */
    default void createIndex(Table_Abstract table, int column) throws Exception {
        createIndex(table.name(), table.column_name(column));
    }

    /** writes the rows of a table into the database as the table of that name (replacing one of that name) */
    default void writeTable(Table_Abstract table, String tableName) throws Exception {
        // createTable and exportRows use the table's own name, so the name is switched to the
        // target for the call. The finally block restores it even when a step throws.
        String name = table.name();
        try {
            table.setName(tableName);
            // An existing table of that name is dropped first, so its rows are replaced rather
            // than appended to.
            if (hasTable(tableName))
                dropTable(tableName);
            createTable(table);
            exportRows(table, 0);
        } finally {
            table.setName(name);
        }
    }

    /**
     * What a connection remembers between the calls of a table import: the name that the next
     * {@link #writeTable(Table_Abstract)} writes under ({@link #setTableName(String)}) and the status given to each
     * table written ({@link #setTableStatus(Table_Abstract, int)}), both per connection.
     */
    final class WriteState {
        /**
         * Weak keys drop a connection's entries once the connection is no longer referenced
         * elsewhere. The synchronized wrapper lets several threads use the maps.
         */
        static final java.util.Map<DatabaseConnection, String> pendingNames =
                java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        /**
         * Per connection, table name to status; a later status for the same name replaces the
         * earlier one.
         */
        static final java.util.Map<DatabaseConnection, java.util.HashMap<String, Integer>> statuses =
                java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

        private WriteState() {
        }
    }

    /** the name under which the next {@link #writeTable(Table_Abstract)} of this connection writes its table */
    default void setTableName(String tableName) {
        WriteState.pendingNames.put(this, tableName);
    }

    /**
     * Writes the rows of a table into the database under the name set by {@link #setTableName(String)} (the
     * table's own name when none was set), replacing a table of that name; the name is used once.
     */
    default void writeTable(Table_Abstract table) throws Exception {
        // remove reads and clears the pending name in one step, so it applies to one write only.
        String tableName = WriteState.pendingNames.remove(this);
        writeTable(table, tableName != null ? tableName : table.name());
    }

    /** records the status of a table of this connection (0 = written in full), by the table's name */
    default void setTableStatus(Table_Abstract table, int status) throws Exception {
        // The inner map is created on the first status recorded for a connection.
        WriteState.statuses.computeIfAbsent(this, c -> new java.util.HashMap<>()).put(table.name(), status);
    }

    /** the table that says in which domain the traces of a database are */
    String DOMAIN_TABLE = "domain_settings";
    /** its column: true when the samples are times, false when they are depths */
    String TIME_MODE_KEY = "time_mode";

    /**
     * whether the samples of this database's traces are times (true) or depths (false): column
     * {@link #TIME_MODE_KEY} of the first row of table {@link #DOMAIN_TABLE}; times when the database does not say
     */
    default boolean isTimeMode() {
        try {
            // Without the table or the column, the domain is taken to be time.
            if (!hasTable(DOMAIN_TABLE) || !hasColumn(DOMAIN_TABLE, TIME_MODE_KEY))
                return true;
            // One row is enough, since only the first row counts.
            Table_Abstract rows = queryTable(DOMAIN_TABLE, "SELECT " + SqlTableSource.quote(TIME_MODE_KEY) + " FROM "
                    + SqlTableSource.quote(DOMAIN_TABLE), 1);
            if (rows.row_count() < 1)
                return true;
            String value = rows.getString(0, 0);
            if (value == null)
                return true;
            value = value.trim();
            // Only "false" (in any case) or "0" mean depths. Any other text, such as "no" or an
            // empty value, means times.
            return !(value.equalsIgnoreCase("false") || value.equals("0"));
        } catch (Exception e) {
            // Any error is reported and answered as time mode, so callers of isTimeMode never see
            // an exception.
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
            return true;
        }
    }
}
