/*
 * Creates a project, writes a well table straight through SQL, and checks that
 * WellDataLoader.loadTable keeps only rows with both location and time, carries the other columns
 * along, and returns null for a missing column or table.
 */
package com.BrasaLin.Well;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A well data set gives the rows that have a location and a time, with all their columns. */
class WellDataLoaderTest {

    @Test
    void rowsWithLocationAndTime() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_home").toString());
        assertTrue(RefractionSession.getInstance().createProject("wells"));
        DatabaseConnection db = RefractionSession.getInstance().getDatabase();
        db.executeUpdate("CREATE TABLE wellpicks (wx DOUBLE, wy DOUBLE, twt DOUBLE, vel DOUBLE)");
        // The middle row has a NULL time, so only rows with times 150 and 170 remain. Row 1 of the
        // result is therefore the one with vel 2000.
        db.executeUpdate("INSERT INTO wellpicks VALUES (10, 20, 150, 1800), (30, 40, NULL, 1900), (50, 60, 170, 2000)");

        Table_Abstract picks = WellDataLoader.loadTable(db, "wellpicks", "wx", "wy", "twt");
        assertEquals(2, picks.row_count(), "the row without a time is left out");
        assertEquals(2000.0, picks.getDouble(1, picks.column_indexOfColumn("vel")) , 1e-9, "other columns come along");
        // A location or time column missing from the table gives null, not an empty table. An
        // absent table also gives null.
        assertNull(WellDataLoader.loadTable(db, "wellpicks", "wx", "wy", "depth"), "a missing column gives no table");
        assertNull(WellDataLoader.loadTable(db, "nowell", "wx", "wy", "twt"));
    }
}
