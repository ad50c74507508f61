/*
 * Tests Table_Memory: typed columns and rows, case-insensitive column lookup, row deletion and
 * growth, conversion between cell types on read, binary save and reload, and reuse of parked
 * columns. Every test starts from a new sample() table with one column per storage type and three
 * rows, and the Short column is never written.
 */
package com.SoldeBex.Data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Table_MemoryTest {

    /** A table with one column of every storage type and three rows */
    private static Table_Memory sample() throws Exception {
        // The table name shot matters here: createMapID uses the column named after it, shotID.
        Table_Memory table = new Table_Memory("shot");
        int id = table.column_append("shotID", DataType.Int);
        int big = table.column_append("stamp", DataType.Long);
        int x = table.column_append("x", DataType.Double);
        int t = table.column_append("time", DataType.Float);
        int live = table.column_append("live", DataType.Bool);
        int label = table.column_append("label", DataType.Text);
        table.column_append("scalar", DataType.Short);
        for (int i = 0; i < 3; i++) {
            int row = table.row_increment();
            table.putInt(row, id, 100 + i);
            table.putLong(row, big, 5_000_000_000L + i);
            // The .125 fraction is exact in binary, so the doubles can be compared after reload
            // with no tolerance.
            table.putDouble(row, x, 1234567.125 + i);
            table.putFloat(row, t, 0.5f * i);
            table.putBool(row, live, i != 1);
            table.putString(row, label, "line " + i);
        }
        return table;
    }

    @Test
    void columnsAndRows() throws Exception {
        Table_Memory table = sample();
        assertEquals(7, table.column_count());
        assertEquals(3, table.row_count());
        assertEquals(2, table.column_indexOfColumn("X"), "names are found ignoring case");
        assertEquals(-1, table.column_indexOfColumn("missing"));
        assertEquals(2, table.column_append("x", DataType.Double), "appending an existing name adds nothing");
        assertEquals(DataType.Short, table.column_type(6), "the appended type is kept");
        assertEquals(2, table.createMapID().get(102), "ID column is the one named after the table");
        // Row 1, with ID 101, is the only row whose live value is false, so the map gives 0 for
        // it.
        assertEquals(0, table.createMapTwoColumn("shotID", "live").get(101));

        table.row_delete(1);
        assertEquals(2, table.row_count());
        assertEquals(102, table.getInt(1, 0), "later rows move up");
        assertEquals("line 2", table.getString(1, 5));

        int row = table.row_increment();
        // The new row takes a slot that held data before the delete.
        assertEquals(-999999, table.getInt(row, 0), "a new row is cleared, not left with old values");
        assertEquals("", table.getString(row, 5));
        assertFalse(table.getBool(row, 4));

        // Row 5 lies past the last row, index 2, so the table grows to 6 rows.
        table.putInt(5, 0, 7);
        assertEquals(6, table.row_count(), "writing past the end extends the table");
    }

    @Test
    void typeConversion() throws Exception {
        Table_Memory table = sample();
        // Read as an int, 2.6 rounds to 3 rather than being cut to 2.
        table.putDouble(0, 0, 2.6);
        assertEquals(3, table.getInt(0, 0), "int columns round");
        // The bool column parses text: "0" reads as false, "TRUE" as true, and true reads as 1.0
        // through getDouble.
        table.putString(0, 4, "0");
        assertFalse(table.getBool(0, 4));
        table.putString(0, 4, "TRUE");
        assertTrue(table.getBool(0, 4));
        assertEquals(1.0, table.getDouble(0, 4));
        // Text that cannot be parsed reads as the int sentinel -999999, while digits padded with
        // spaces are trimmed and read.
        table.putString(0, 0, "not a number");
        assertEquals(-999999, table.getInt(0, 0));
        table.putString(0, 0, " 42 ");
        assertEquals(42, table.getInt(0, 0));
        assertEquals(5_000_000_000L, table.getLong(0, 1));
        assertThrows(Exception.class, () -> table.getInt(0, 99));
    }

    @Test
    void binaryRoundTrip(@TempDir Path dir) throws Exception {
        Table_Memory table = sample();
        // Only row 2 gets a trace header index, so reading the index of row 0 after the reload
        // throws.
        table.traceHeader_setIndex(2, 77);
        String file = dir.resolve("shot.bin").toString();
        table.saveBinary(file);

        Table_Memory copy = new Table_Memory();
        copy.readBinary(file);
        assertEquals("shot", copy.name());
        assertEquals(table.row_count(), copy.row_count());
        assertEquals(table.column_listOfNames(), copy.column_listOfNames());
        // Cells are compared as text so that one loop covers every column type.
        for (int c = 0; c < table.column_count(); c++) {
            assertEquals(table.column_type(c), copy.column_type(c));
            for (int r = 0; r < table.row_count(); r++) {
                assertEquals(table.getString(r, c), copy.getString(r, c), "cell " + r + "," + c);
            }
        }
        assertEquals(1234569.125, copy.getDouble(2, 2), "doubles keep every bit");
        assertEquals(77, copy.traceHeader_getIndex(2));
        assertThrows(Exception.class, () -> copy.traceHeader_getIndex(0));

        // readTable takes the folder with a trailing separator plus the table name and finds
        // shot.bin; no receiver table was ever saved.
        Table_Abstract found = Table_Memory.readTable(dir.toString() + File.separator, "shot");
        assertNotNull(found, "readTable finds name + extension in the folder");
        assertEquals(3, found.row_count());
        assertNull(Table_Memory.readTable(dir.toString(), "receiver"));
    }

    @Test
    void unusedColumnsAreReused() throws Exception {
        Table_Memory table = sample();
        // Rows are cleared first, then every column is parked, which leaves a table with no
        // columns.
        table.row_clear(false);
        table.moveColumnsToUnusedStorage();
        assertEquals(0, table.column_count());
        // Appends take parked columns back by name: label returns at index 0 and x at index 1, and
        // x comes back as Int even though it was parked as Double.
        assertEquals(0, table.column_append("label", DataType.Text));
        assertEquals(1, table.column_append("x", DataType.Int));
        // Deleting the parked columns that are still left keeps only the two appended ones.
        table.deleteColumnsInUnusedStorage();
        assertEquals(DataType.Int, table.column_type(1));
        assertEquals(2, table.column_count());
    }

    @Test
    void descriptionsRoundTrip() {
        // Each Description maps back to its own constant, and the lowercase int also gives Int.
        for (DataType type : DataType.values()) {
            assertSame(type, DataType.typeFromDescription(type.Description));
        }
        assertSame(DataType.Int, DataType.typeFromDescription("int"));
        assertEquals(0, DataType.Short.ordinal(), "combo boxes list Short, Int, Float by ordinal");
        assertEquals(2, DataType.Float.ordinal());
    }
}
