/*
 * Checks that RefractionSession handles a project folder through a full lifecycle. It creates the
 * project with its parameter file and lists it among projectNames. It writes a row through the
 * database, closes the project and reopens it from disk. It re-reads changed tables on refresh,
 * keeps the project open across reloadSession, and refuses to create a name that already exists.
 */
package com.BrasaLin.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The session opens the tables of a project folder and sees what is written to them. */
class RefractionSessionTest {

    static Path home;

    @BeforeAll
    static void homeFolder() throws Exception {
        // The home folder is kept in the field so the test can look for the project's files under
        // it.
        home = Files.createTempDirectory("statics_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
    }

    @Test
    void projectTablesOpenFromTheFolderAndFollowChanges() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("line7"));
        assertTrue(RefractionSession.projectNames().contains("line7"));
        // The project folder is named after the project, directly under home, and holds the
        // parameter file.
        assertTrue(Files.isRegularFile(home.resolve("line7").resolve(RefractionSession.PARAMETER_FILE)));

        // The row goes in through plain SQL, so the test checks that the reopened project reads
        // the database rather than anything kept in memory.
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (101, 0, 0, 312.5)");
        session.closeProject();
        assertFalse(session.isOpen());

        assertTrue(session.openProject("line7"));
        Table_Abstract shots = session.shotTable();
        assertEquals(1, shots.row_count());
        assertEquals(101, shots.getInt(0, shots.column_indexOfColumn("station")));
        // The receiver table exists in the database but is empty, so it opens with 0 rows.
        assertEquals(0, session.receiverTable().row_count());
        assertTrue(session.getDatabase().getTableNames().contains("receivers"));

        session.getDatabase().executeUpdate("UPDATE shots SET elevation = 300");
        // The tables only show the update after refresh.
        session.refresh();
        assertEquals(300.0, session.shotTable().getDouble(0, session.shotTable().column_indexOfColumn("elevation")));

        assertTrue(session.reloadSession());
        assertEquals("line7", session.getProjectName());
        // After the reload the same project is open, and asking to create it again returns false.
        assertFalse(session.createProject("line7"), "a project is not made twice");
    }
}
