/*
 * Stores project tables in an H2 database through JDBC with auto commit off, so every change
 * method ends in commit() and a failed export can be rolled back. Change methods first find the
 * stored spelling of a table with storedTableName, a case-insensitive scan of getTableNames, and
 * columnsInOrder gives the stored column spellings; those spellings are quoted into the
 * statements. A table that does not exist makes them return without doing anything. Errors go to
 * ExceptionMonitor and are thrown again, except in addColumn and addColumnIfMissing. Because
 * commit() is the one place where changes become permanent, a subclass overriding it sees every
 * change.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The project tables in an embedded H2 database file inside the project folder. Identifiers keep their case and
 * are compared without regard to it, so names read from the tables can be used in statements as they are.
 * The statements written here take their values as parameters.
 */
public class SqlTableSource extends JdbcDatabase {

    /** file name (without H2's extension) of the database inside the folder */
    public static final String DATABASE_FILE = "project_tables";

    /** settings every connection of the program uses */
    public static final String URL_OPTIONS = ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    /** for subclasses that open another kind of H2 database with {@link #open(String, String)} */
    protected SqlTableSource() {
    }

    /** opens (creating when needed) the database file in the folder path */
    public SqlTableSource(String path) throws Exception {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new java.io.IOException("cannot create the database folder " + path);
        // For the path "/p" the URL is "jdbc:h2:file:/p/project_tables" followed by the options.
        open("jdbc:h2:file:" + new File(folder, DATABASE_FILE).getAbsolutePath() + URL_OPTIONS, path);
    }

    /**
     * Must run before any other method, since every statement here uses the connection it sets.
     */
    protected void open(String jdbcUrl, String databaseName) throws Exception {
        this.url = jdbcUrl;
        this.database = databaseName;
        this.user = "sa";
        this.connection = DriverManager.getConnection(jdbcUrl, user, "");
        // With auto commit off, statements collect in one transaction until commit(), which is
        // what lets exportRows roll back a partial insert.
        this.connection.setAutoCommit(false);
        this.closed = false;
    }

    /** makes the changes of the statements run so far permanent */
    protected void commit() throws Exception {
        // JDBC rejects commit() while auto commit is on, so it is called only when auto commit is
        // off.
        if (!connection.getAutoCommit())
            connection.commit();
    }

    /** an identifier in double quotes, so that any column name (also a keyword such as VALUE) can be used */
    public static String quote(String identifier) {
        // Embedded quotes are doubled, so the name a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** the SQL type name a column of the data type is stored as */
    public static String sqlTypeName(DataType type) {
        // Float and FloatIBM share REAL; Text and every type not listed become VARCHAR.
        switch (type) {
            case Bool:
                return "BOOLEAN";
            case Short:
                return "SMALLINT";
            case Int:
                return "INTEGER";
            case Long:
                return "BIGINT";
            case Float:
            case FloatIBM:
                return "REAL";
            case Double:
                return "DOUBLE PRECISION";
            default:
                return "VARCHAR";
        }
    }

    /** the data type a column of the JDBC type is kept as in text form (keeps Short, Long and Float apart) */
    public static DataType dataTypeOf(int sqlType) {
        // REAL comes back as Float, so a FloatIBM column reads back as Float. JDBC FLOAT is double
        // precision, so it maps to Double. TINYINT is widened to Short.
        switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.Bool;
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.Short;
            case Types.INTEGER:
                return DataType.Int;
            case Types.BIGINT:
                return DataType.Long;
            case Types.REAL:
                return DataType.Float;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.Double;
            default:
                return DataType.Text;
        }
    }

    /** the stored spelling of a table name, or null when there is no such table */
    protected String storedTableName(String tableName) throws Exception {
        // The database is asked again on each call, and the first case-insensitive match wins.
        for (String name : getTableNames())
            if (name.equalsIgnoreCase(tableName))
                return name;
        return null;
    }

    @Override
    public ArrayList<String> getTableNames() throws Exception {
        try {
            ArrayList<String> names = new ArrayList<>();
            DatabaseMetaData meta = connection.getMetaData();
            // Both type names are asked for so that user tables are listed whichever of the two
            // the driver reports.
            try (ResultSet tables = meta.getTables(null, null, "%", new String[] { "TABLE", "BASE TABLE" })) {
                while (tables.next()) {
                    String schema = tables.getString("TABLE_SCHEM");
                    // The system tables of INFORMATION_SCHEMA are left out, so only project tables
                    // are named.
                    if (schema != null && schema.equalsIgnoreCase("INFORMATION_SCHEMA"))
                        continue;
                    names.add(tables.getString("TABLE_NAME"));
                }
            }
            return names;
        } catch (Exception e) {
            // The error is recorded and then rethrown, so callers still see the failure.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** the column names of a table in the order of the table */
    protected ArrayList<String> columnsInOrder(String tableName) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        // An unknown table gives an empty list rather than an error.
        String stored = storedTableName(tableName);
        if (stored == null)
            return names;
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + quote(stored) + " WHERE 1=0")) {
            ResultSetMetaData meta = rows.getMetaData();
            // JDBC columns are numbered from 1.
            for (int i = 1; i <= meta.getColumnCount(); i++)
                names.add(meta.getColumnName(i));
        }
        return names;
    }

    @Override
    public ArrayList<String> getColumnNames(String table_name) throws Exception {
        try {
            ArrayList<String> names = columnsInOrder(table_name);
            // Sorting uses case-sensitive String order, so "b", "A", "a" becomes "A", "a", "b";
            // columnsInOrder keeps the table's own order.
            Collections.sort(names);
            return names;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void createTable(Table_Abstract table) throws Exception {
        try {
            String tableName = table.name();
            // An existing table is left as it is, and its columns are not compared with the given
            // table.
            if (tableName == null || tableName.isEmpty() || hasTable(tableName))
                return;
            // For columns x:Int and y:Text this builds CREATE TABLE "t" ("x" INTEGER, "y"
            // VARCHAR).
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(tableName)).append(" (");
            for (int column = 0; column < table.column_count(); column++) {
                if (column > 0)
                    sql.append(", ");
                sql.append(quote(table.column_name(column))).append(' ').append(sqlTypeName(table.column_type(column)));
            }
            sql.append(')');
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(sql.toString());
            }
            commit();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** binds the value of a table cell to a statement parameter according to the column type */
    protected static void bind(PreparedStatement statement, int parameter, Table_Abstract table, int row, int column)
            throws Exception {
        // The setter follows the column type. Short cells are read through getInt and cast, Float
        // and FloatIBM cells use setFloat, and every other type is bound as a string.
        switch (table.column_type(column)) {
            case Bool:
                statement.setBoolean(parameter, table.getBool(row, column));
                break;
            case Short:
                statement.setShort(parameter, (short) table.getInt(row, column));
                break;
            case Int:
                statement.setInt(parameter, table.getInt(row, column));
                break;
            case Long:
                statement.setLong(parameter, table.getLong(row, column));
                break;
            case Float:
            case FloatIBM:
                statement.setFloat(parameter, table.getFloat(row, column));
                break;
            case Double:
                statement.setDouble(parameter, table.getDouble(row, column));
                break;
            default:
                statement.setString(parameter, table.getString(row, column));
                break;
        }
    }

    @Override
    public void exportRows(Table_Abstract global_table, int start_row) throws Exception {
        try {
            String stored = storedTableName(global_table.name());
            if (stored == null)
                return;
            // only the columns that the database table has
            ArrayList<String> databaseColumns = columnsInOrder(stored);
            ArrayList<Integer> columns = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // Columns are matched case-insensitively and take the database's spelling. Columns
            // only in the memory table are left out, and database columns not named in the insert
            // get their column default.
            for (int column = 0; column < global_table.column_count(); column++) {
                String name = global_table.column_name(column);
                for (String databaseColumn : databaseColumns) {
                    if (databaseColumn.equalsIgnoreCase(name)) {
                        columns.add(column);
                        names.add(databaseColumn);
                        break;
                    }
                }
            }
            // With no columns in common nothing is inserted and nothing is committed.
            if (columns.isEmpty())
                return;

            // For columns a and b this builds INSERT INTO "t" ("a", "b") VALUES (?, ?).
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(stored)).append(" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(quote(names.get(i)));
                marks.append('?');
            }
            sql.append(") VALUES (").append(marks).append(')');

            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                int pending = 0;
                // A negative start_row counts as 0. A start at or past the row count inserts
                // nothing but still commits.
                for (int row = Math.max(0, start_row); row < global_table.row_count(); row++) {
                    for (int i = 0; i < columns.size(); i++)
                        bind(statement, i + 1, global_table, row, columns.get(i));
                    statement.addBatch();
                    // Batches are sent every 2000 rows. For 4500 rows that is 2000 and 2000 inside
                    // the loop, then the last 500 below.
                    if (++pending >= 2000) {
                        statement.executeBatch();
                        pending = 0;
                    }
                }
                if (pending > 0)
                    statement.executeBatch();
            }
            // One commit covers all batches, so the rows of one call become permanent together.
            commit();
        } catch (Exception e) {
            // The rollback undoes batches already executed but not committed. A failing rollback
            // is attached as suppressed, so the original error is the one thrown.
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (Exception rollbackError) {
                e.addSuppressed(rollbackError);
            }
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void addColumn(String table_name, String column_name, DataType data_type) {
        try {
            String stored = storedTableName(table_name);
            // Nothing happens when the table is missing or already has the column.
            if (stored == null || hasColumn(stored, column_name))
                return;
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("ALTER TABLE " + quote(stored) + " ADD COLUMN " + quote(column_name) + ' '
                        + sqlTypeName(data_type));
            }
            commit();
        } catch (Exception e) {
            // The error is only recorded, not thrown, so callers cannot tell the column was not
            // added.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void addColumnIfMissing(String table_name, String column_name, DataType column_datatype) {
        try {
            // Checked here so that ColumnsModified is broadcast only when the column was missing.
            if (hasColumn(table_name, column_name))
                return;
            addColumn(table_name, column_name, column_datatype);
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void ensureColumn(String table_name, String column_name, DataType data_type) throws Exception {
        // Errors are recorded inside addColumnIfMissing and not thrown, although the signature
        // allows it.
        addColumnIfMissing(table_name, column_name, data_type);
    }

    @Override
    public void dropTable(String table_name) throws Exception {
        try {
            String stored = storedTableName(table_name);
            // A missing table is not an error; the method just returns.
            if (stored == null)
                return;
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DROP TABLE " + quote(stored));
            }
            commit();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void dropColumn(String table_name, String column_name) throws Exception {
        try {
            String stored = storedTableName(table_name);
            if (stored == null)
                return;
            // The match is case-insensitive and the first match is dropped under its stored
            // spelling. When no column matches, nothing is changed or committed.
            for (String name : columnsInOrder(stored)) {
                if (!name.equalsIgnoreCase(column_name))
                    continue;
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("ALTER TABLE " + quote(stored) + " DROP COLUMN " + quote(name));
                }
                commit();
                return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Writes a column of the table into the database table of the same name, row by row in the order the
     * database keeps the rows (the order "SELECT *" gives them in); the column is added when missing.
     */
    @Override
    public void updateTable(Table_Abstract table_abstract, String column_edit) throws Exception {
        try {
            String stored = storedTableName(table_abstract.name());
            if (stored == null)
                return;
            int column = table_abstract.column_indexOfColumn(column_edit);
            // A column the memory table does not have leaves the database untouched.
            if (column < 0)
                return;
            DataType type = table_abstract.column_type(column);
            // The column is created with the memory column's type before the update needs it as a
            // target.
            addColumnIfMissing(stored, column_edit, type);
            String storedColumn = column_edit;
            // Finds the stored spelling of the column, falling back to the given name when none
            // matches.
            for (String name : columnsInOrder(stored))
                if (name.equalsIgnoreCase(column_edit))
                    storedColumn = name;

            ArrayList<Long> rowIds = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT _ROWID_ FROM " + quote(stored) + " ORDER BY _ROWID_")) {
                while (rows.next())
                    rowIds.add(rows.getLong(1));
            }
            String sql = "UPDATE " + quote(stored) + " SET " + quote(storedColumn) + " = ? WHERE _ROWID_ = ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // With 5 database rows and 3 memory rows, only the first 3 are updated. Memory
                // rows beyond the database rows are not inserted.
                int count = Math.min(rowIds.size(), table_abstract.row_count());
                for (int row = 0; row < count; row++) {
                    bind(statement, 1, table_abstract, row, column);
                    statement.setLong(2, rowIds.get(row));
                    statement.addBatch();
                }
                // All updates go in one batch, followed by a single commit.
                statement.executeBatch();
            }
            commit();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        // Free statements are committed like every other change, since auto commit is off and they
        // would otherwise stay pending.
        int count = super.executeUpdate(sql);
        commit();
        return count;
    }
}
