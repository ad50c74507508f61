/*
 * Builds a seven-column table covering every primitive data type plus text and writes it through a
 * DatabaseConnection. It then closes that connection and opens a new one on the same folder to
 * check that both values and column types survive. roundTrip drives the shared sequence for the
 * text and SQL sources: create, export, disconnect, reopen, query, edit one column, updateTable,
 * disconnect, reopen and read again. The DBF case follows a shorter path of its own that checks
 * values but not column types, and includes a row whose value is very large.
 */
package com.BrasaLin.JDBC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Table sources keep typed columns across closing and opening again, and write edited columns back. */
class TableSourceTest {

    /**
     * Three rows with i = 0..2; row 2, for example, holds flag true, small -2, count 2000, big
     * 5000000002, ratio 1.0, value 2π and label "a\tb 2". The tab and the space inside the label
     * must come back unchanged, which assertSameValues checks.
     */
    static Table_Abstract typedTable() throws Exception {
        Table_Memory table = new Table_Memory("mixed");
        table.column_append("flag", DataType.Bool);
        table.column_append("small", DataType.Short);
        table.column_append("count", DataType.Int);
        table.column_append("big", DataType.Long);
        table.column_append("ratio", DataType.Float);
        table.column_append("value", DataType.Double);
        table.column_append("label", DataType.Text);
        for (int i = 0; i < 3; i++) {
            int row = table.row_increment();
            table.putBool(row, 0, i % 2 == 0);
            // The Short column is filled through putInt; the values 0, -1 and -2 fit in a short.
            table.putInt(row, 1, -i);
            table.putInt(row, 2, 1000 * i);
            table.putLong(row, 3, 5_000_000_000L + i);
            table.putFloat(row, 4, 0.5f * i);
            table.putDouble(row, 5, Math.PI * i);
            table.putString(row, 6, "a\tb " + i);
        }
        return table;
    }

    /**
     * Every read in this class uses the same select of all columns, so the returned column order
     * is never relied on: callers look each column up by name.
     */
    static Table_Abstract readBack(DatabaseConnection source) throws Exception {
        return source.queryTable("mixed", "SELECT * FROM mixed", 0);
    }

    /**
     * Expects exactly the three rows of typedTable, in their original order. Doubles are compared
     * within 1e-12 but floats exactly, so a source must return the same float it was given. The
     * Int column's type is not checked, only its values.
     */
    static void assertSameValues(Table_Abstract back) throws Exception {
        assertEquals(3, back.row_count());
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0, back.getBool(i, back.column_indexOfColumn("flag")));
            assertEquals(-i, back.getInt(i, back.column_indexOfColumn("small")));
            assertEquals(1000 * i, back.getInt(i, back.column_indexOfColumn("count")));
            assertEquals(5_000_000_000L + i, back.getLong(i, back.column_indexOfColumn("big")));
            assertEquals(0.5f * i, back.getFloat(i, back.column_indexOfColumn("ratio")));
            assertEquals(Math.PI * i, back.getDouble(i, back.column_indexOfColumn("value")), 1e-12);
            assertEquals("a\tb " + i, back.getString(i, back.column_indexOfColumn("label")));
        }
        assertEquals(DataType.Bool, back.column_type(back.column_indexOfColumn("flag")));
        assertEquals(DataType.Short, back.column_type(back.column_indexOfColumn("small")));
        assertEquals(DataType.Long, back.column_type(back.column_indexOfColumn("big")));
        assertEquals(DataType.Float, back.column_type(back.column_indexOfColumn("ratio")));
        assertEquals(DataType.Double, back.column_type(back.column_indexOfColumn("value")));
        assertEquals(DataType.Text, back.column_type(back.column_indexOfColumn("label")));
    }

    /**
     * The supplier must build a fresh connection on the same folder each time it is called. first
     * is disconnected before the supplier runs, so every later read sees only what was stored. The
     * second stage rewrites value to 10, 11 and 12, and updateTable given that column name must
     * change the stored rows, which the third connection confirms.
     */
    void roundTrip(DatabaseConnection first, java.util.function.Supplier<DatabaseConnection> reopen) throws Exception {
        Table_Abstract table = typedTable();
        first.createTable(table);
        first.exportRows(table, 0);
        first.disconnect();

        DatabaseConnection second = reopen.get();
        assertTrue(second.hasTable("MIXED"), "table names are compared without case");
        assertSameValues(readBack(second));

        // a changed column written back reaches the stored rows, in row order
        Table_Abstract back = readBack(second);
        int value = back.column_indexOfColumn("value");
        for (int i = 0; i < 3; i++)
            back.putDouble(i, value, 10.0 + i);
        second.updateTable(back, "value");
        second.disconnect();

        DatabaseConnection third = reopen.get();
        Table_Abstract again = readBack(third);
        for (int i = 0; i < 3; i++)
            assertEquals(10.0 + i, again.getDouble(i, again.column_indexOfColumn("value")), 1e-12);
        third.disconnect();
    }

    /**
     * Turns the checked exception of a connection constructor into an IllegalStateException that
     * keeps the cause, so the opener fits Supplier.get, which cannot throw checked exceptions.
     */
    static DatabaseConnection open(java.util.concurrent.Callable<DatabaseConnection> opener) {
        try {
            return opener.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void textSourceKeepsTypedColumns() throws Exception {
        // Each test works in its own temporary directory, so tables stored by one source never
        // meet another.
        Path folder = Files.createTempDirectory("text_source");
        roundTrip(new TextTableSource(false, folder.toString()),
                () -> open(() -> new TextTableSource(false, folder.toString())));
        // The text source keeps its tables under a "tables" subfolder, one .txt file per table,
        // named after the table.
        assertTrue(Files.isRegularFile(folder.resolve("tables").resolve("mixed.txt")));
    }

    @Test
    void sqlSourceKeepsTypedColumns() throws Exception {
        Path folder = Files.createTempDirectory("sql_source");
        roundTrip(new SqlTableSource(folder.toString()), () -> open(() -> new SqlTableSource(folder.toString())));
    }

    @Test
    void dbfSourceKeepsValues() throws Exception {
        Path folder = Files.createTempDirectory("dbf_source");
        Table_Memory table = new Table_Memory("stations");
        table.column_append("station", DataType.Int);
        table.column_append("x", DataType.Double);
        table.column_append("ok", DataType.Bool);
        table.column_append("name", DataType.Text);
        int row = table.row_increment();
        table.putInt(row, 0, 101);
        table.putDouble(row, 1, 12.25);
        table.putBool(row, 2, true);
        table.putString(row, 3, "north");
        // Row 1 sets only x; its other columns keep whatever the memory table holds by default and
        // are never checked.
        table.putDouble(table.row_increment(), 1, 123456789012.25);   // a value too wide for 8 decimals
        DatabaseConnection source = new DbfTableSource(false, folder.toString());
        source.createTable(table);
        source.exportRows(table, 0);
        source.disconnect();

        DatabaseConnection again = new DbfTableSource(false, folder.toString());
        Table_Abstract back = again.queryTable("stations", "SELECT * FROM stations", 0);
        assertEquals(101, back.getInt(0, back.column_indexOfColumn("station")));
        assertEquals(12.25, back.getDouble(0, back.column_indexOfColumn("x")), 1e-9);
        // The large value must come back within 1e-6, so both its integer digits and its .25 have
        // to survive the store.
        assertEquals(123456789012.25, back.getDouble(1, back.column_indexOfColumn("x")), 1e-6);
        assertTrue(back.getBool(0, back.column_indexOfColumn("ok")));
        assertEquals("north", back.getString(0, back.column_indexOfColumn("name")));
        again.disconnect();
    }
}
