/*
 * Runs StaticsImport four ways against one project: a first file creates shot and receiver rows, a
 * second updates an existing station with adding turned off, an item list reads a same-named file
 * from a folder of a statics projects root with station numbers shifted, and a malformed file
 * fails. Between the second and third runs the project is closed and reopened, so the values read
 * back are the ones stored in the project database. Each action reads its file and options from
 * parameters and reports row counts in shotRows and receiverRows.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The statics import (ImportDialog2 → StaticsImport) puts a statics table into the project's shot/receiver tables. */
class StaticsImportTest {

    @Test
    void staticsTableFillsShotAndReceiverTables() throws Exception {
        Path home = Files.createTempDirectory("statics_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("lineS"));

        // Rows start with S for a shot or R for a receiver, then station and static, optionally x,
        // y and elevation; fields are separated by spaces, commas or tabs and the # line is
        // skipped. This file therefore gives two shot rows and one receiver row.
        Path file = Files.writeString(Files.createTempDirectory("statics").resolve("statics.txt"),
                "# kind station static x y elevation\n"
                        + "S 101 12.5 1000 2000 55.5\n"
                        + "S,102,13.0\n"
                        + "R 201\t-4.25 1010 2000 54\n");
        StaticsImport action = new StaticsImport();
        action.parameters.string_put(StaticsImport.KEY_FILE, file.toString());
        assertTrue(action.execute(null), action.failureReason);
        assertEquals(2, action.shotRows);
        assertEquals(1, action.receiverRows);

        // a second table updates station 102 and, without adding stations, leaves 103 out
        Path update = Files.writeString(file.resolveSibling("update.txt"), "S 102 14.0\nS 103 9.0\n");
        StaticsImport second = new StaticsImport();
        second.parameters.string_put(StaticsImport.KEY_FILE, update.toString());
        second.parameters.bool_put(StaticsImport.KEY_ADD_STATIONS, false);
        assertTrue(second.execute(null), second.failureReason);
        assertEquals(1, second.shotRows);

        // the values are in the project database: open the project again and read them
        session.closeProject();
        // Reopening loads the tables again from the database, so the checks below see what was
        // stored rather than what was held in memory.
        assertTrue(session.openProject("lineS"));
        Table_Abstract shots = session.shotTable();
        assertEquals(2, shots.row_count());
        int station = shots.column_indexOfColumn("station");
        int statics = shots.column_indexOfColumn(StaticsImport.STATIC_COLUMN);
        int elevation = shots.column_indexOfColumn("elevation");
        // Row order is not assumed: station 101 keeps the elevation 55.5 from the first file, and
        // the only other row must be 102 with its updated static.
        for (int row = 0; row < shots.row_count(); row++) {
            if (shots.getInt(row, station) == 101) {
                assertEquals(12.5, shots.getDouble(row, statics), 1e-9);
                assertEquals(55.5, shots.getDouble(row, elevation), 1e-9);
            } else {
                assertEquals(102, shots.getInt(row, station));
                assertEquals(14.0, shots.getDouble(row, statics), 1e-9);
            }
        }
        Table_Abstract receivers = session.receiverTable();
        assertEquals(1, receivers.row_count());
        assertEquals(201, receivers.getInt(0, receivers.column_indexOfColumn("station")));
        assertEquals(-4.25, receivers.getDouble(0, receivers.column_indexOfColumn(StaticsImport.STATIC_COLUMN)), 1e-9);

        // items: the file of that name from each statics project folder, station numbers shifted by the offsets
        Path root = Files.createTempDirectory("statics_projects");
        Files.createDirectories(root.resolve("east"));
        Files.writeString(root.resolve("east").resolve("statics.txt"), "R 1 3.5\n");
        StaticsImport items = new StaticsImport();
        StaticsImport.Item east = new StaticsImport.Item();
        east.name = "east";
        // The offset shifts station numbers from this folder's file, so receiver 1 in
        // east/statics.txt becomes station 301.
        east.firstOffset = 300;
        items.table.items.add(east);
        items.parameters.string_put(StaticsImport.KEY_ROOT, root.toString());
        items.parameters.string_put(StaticsImport.KEY_FILE, file.toString());
        assertTrue(items.execute(null), items.failureReason);
        // Station 301 is new, so it is added as a second receiver row after 201.
        assertEquals(2, session.receiverTable().row_count());
        assertEquals(301, session.receiverTable().getInt(1, session.receiverTable().column_indexOfColumn("station")));

        // a malformed row fails the import
        Path bad = Files.writeString(file.resolveSibling("bad.txt"), "X 5 1.0\n");
        StaticsImport failing = new StaticsImport();
        failing.parameters.string_put(StaticsImport.KEY_FILE, bad.toString());
        assertFalse(failing.execute(null));
        assertTrue(failing.failed);
    }
}
