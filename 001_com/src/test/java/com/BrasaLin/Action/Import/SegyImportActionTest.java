/*
 * Builds a project whose eleven receivers lie on a straight line with one shot at its middle, then
 * runs two steps of a SEG-Y import by hand. saveTablesToDatabase writes the action's header and
 * file tables into the project database and leaves the receiver rows in place. initVelocityModel
 * then takes the line's direction and extent from the stations, and the test copies them into a
 * LinearVelocityModel to check its binning along the line.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.LinearVelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/** The end of a SEG-Y import: its tables go into the project database and a line gets its hand-laid bins. */
class SegyImportActionTest {

    /**
     * One Int column named as given, one row per value in argument order.
     */
    static Table_Memory table(String name, String column, int... values) throws Exception {
        Table_Memory t = new Table_Memory();
        t.setName(name);
        int c = t.column_append(column, DataType.Int);
        for (int v : values)
            t.putInt(t.row_increment(), c, v);
        return t;
    }

    @Test
    void importedTablesAreSavedAndTheLineIsBinned() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("r8_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("segy8"));
        // stations along a line at 30 degrees from the x axis, 0 .. 1000 m from the origin
        DatabaseConnection db = session.getDatabase();
        // Station 100 + k sits 100 k m along the line at 30 degrees, so stations 100 to 110 span 0
        // to 1000 m and the shot is at 500 m.
        double c = Math.cos(Math.toRadians(30)), s = Math.sin(Math.toRadians(30));
        try (PreparedStatement insert = db.getConnection()
                .prepareStatement("INSERT INTO receivers (station, x, y, elevation) VALUES (?, ?, ?, 0)")) {
            for (int k = 0; k <= 10; k++) {
                insert.setInt(1, 100 + k);
                insert.setDouble(2, 100 * k * c);
                insert.setDouble(3, 100 * k * s);
                insert.executeUpdate();
            }
        }
        try (PreparedStatement insert = db.getConnection()
                .prepareStatement("INSERT INTO shots (station, x, y, elevation) VALUES (1, ?, ?, 0)")) {
            insert.setDouble(1, 500 * c);
            insert.setDouble(2, 500 * s);
            insert.executeUpdate();
        }
        // Refreshed after the direct SQL inserts, before the session's shot and receiver tables
        // are handed to the action.
        session.refresh();

        SegyImportAction action = new SegyImportAction();
        action.shotTable = session.shotTable();
        action.receiverTable = session.receiverTable();
        action.headerTable = table("segy_headers", "sequence", 1000, 1001);
        action.fileTable = table("segy_files", "file", 7);
        action.saveTablesToDatabase();
        assertTrue(db.getTableNames().contains("segy_headers"));
        Table_Abstract files = db.queryTable("segy_files", "SELECT * FROM segy_files", 0);
        assertEquals(1, files.row_count());
        assertEquals(7, files.getInt(0, files.column_indexOfColumn("file")));
        // All eleven receivers are still in the database after the save.
        assertEquals(11, db.queryTable("receivers", "SELECT * FROM receivers", 0).row_count());

        // the velocity-model step of execute(): the line's direction and extent from the stations
        session.initVelocityModel();
        // Only the size of velocityX is compared with cos 30°, so either direction along the line
        // passes; depthMin to depthMax must span the line's 1000 m.
        assertEquals(c, Math.abs(session.velocityX), 1e-9);
        assertEquals(1000.0, Math.abs(session.depthMax - session.depthMin), 1e-6);
        LinearVelocityModel model = new LinearVelocityModel();
        model.setVelocityX(session.velocityX);
        model.setVelocityY(session.velocityY);
        model.setDepthRange(session.depthMin, session.depthMax);
        session.setVelocityModel(model);
        // A 1000 m range is expected to give about one bin per metre; one bin more or fewer is
        // allowed.
        assertTrue(Math.abs(model.binCount() - 1000) <= 1, "1 m bins over 1000 m");
        // The two ends of the line, 0 m and 1000 m, must fall about 1000 bins apart.
        int first = model.indexAt(0, 0), last = model.indexAt(1000 * c, 1000 * s);
        assertEquals(1000, Math.abs(last - first), 1);
        // A point at 500.5 m along the line must land in a bin whose x lies within 1 m of the 500
        // m point's x.
        assertEquals(500 * c, model.binX(model.indexAt(500.5 * c, 500.5 * s)), 1.0);
        session.closeProject();
    }
}
