/*
 * Creates a project in a fresh temporary home, writes twelve shots and twelve receivers into it
 * with plain SQL, and adds one in-memory table to the source database. It then checks how the
 * session answers for the tables of both connections: which connection owns a name, the order of
 * column names, and the split into schema and data columns. It also checks that the guard's value
 * grid covers every station, and that opening another project replaces the sparse CMP gather
 * manager. refresh must follow the direct inserts before anything is read back, and the test
 * leaves the singleton session closed.
 */
package com.BrasaLin.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The session's view of the tables of both databases (project and imported), their schema and data columns, and
 * the value layer it makes over the project's stations.
 */
class SessionTablesTest {

    @Test
    void tablesOfBothDatabasesColumnKindsAndTheStationGrid() throws Exception {
        // The home path is set before createProject, so each run builds project "delta" in an
        // empty temporary folder.
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("delta"));
        DatabaseConnection project = session.getDatabase();
        try (PreparedStatement shot = project.getConnection()
                .prepareStatement("INSERT INTO shots (station, x, y, elevation) VALUES (?, ?, ?, 300)");
                PreparedStatement receiver = project.getConnection()
                        .prepareStatement("INSERT INTO receivers (station, x, y, elevation) VALUES (?, ?, ?, 310)")) {
            // Trace: i = 0 gives shot 100 at (5000, 7000) and receiver 500 at (5010, 7100). i = 11
            // gives shot 111 at (5550, 7220) and receiver 511 at (5560, 6990). The 24 stations
            // therefore span 560 m in x and 230 m in y.
            for (int i = 0; i < 12; i++) {
                shot.setInt(1, 100 + i);
                shot.setInt(2, 5000 + 50 * i);
                shot.setInt(3, 7000 + 20 * i);
                shot.executeUpdate();
                receiver.setInt(1, 500 + i);
                receiver.setInt(2, 5010 + 50 * i);
                receiver.setInt(3, 7100 - 10 * i);
                receiver.executeUpdate();
            }
        }
        session.refresh();

        // The table exists only in memory until createTable writes it to the source database,
        // after which getTableNames must list it beside the project's tables.
        Table_Memory imported = new Table_Memory("picks_in");
        imported.column_append("trace", DataType.Int);
        imported.column_append("time", DataType.Float);
        DatabaseConnection source = session.getSourceDatabase();
        source.createTable(imported);

        List<String> names = session.getTableNames();
        assertTrue(names.containsAll(Arrays.asList("shots", "receivers", "picks_in")), names.toString());
        assertSame(project, session.getConnection("shots"));
        assertSame(source, session.getConnection("picks_in"));
        // A name found in neither database falls back to the project connection, not the source
        // one.
        assertSame(project, session.getConnection("not_yet_made"));

        // With false the names keep their order in the table. With true they come sorted by name.
        assertEquals(Arrays.asList("station", "x", "y", "elevation"), session.getColumnNames("shots", false));
        assertEquals(Arrays.asList("elevation", "station", "x", "y"), session.getColumnNames("shots", true));
        // For shots, station is the only schema column and the other three are data columns in
        // sorted order. For picks_in only time counts as a data column, so trace is left out.
        assertEquals(Arrays.asList("station"), session.getSchemaColumnNames("shots"));
        assertEquals(Arrays.asList("elevation", "x", "y"), session.getDataColumnNames("shots"));
        assertEquals(Arrays.asList("time"), session.getDataColumnNames("picks_in"));
        assertEquals("shots", session.getOriginatingTableName());

        // the layer covers every station of the project
        Guard guard = session.createGuard();
        float[][] values = guard.getValues();
        assertTrue(values.length > 0);
        for (Table_Abstract table : new Table_Abstract[] { session.shotTable(), session.receiverTable() })
            for (int row = 0; row < table.row_count(); row++) {
                // Every station's x and y goes through setWorldLocation, and the bin indices it
                // sets must fall inside the values array in both directions.
                guard.setWorldLocation(table.getDouble(row, table.column_indexOfColumn("x")),
                        table.getDouble(row, table.column_indexOfColumn("y")));
                assertTrue(guard.inlineBinIndex >= 0 && guard.inlineBinIndex < values.length);
                assertTrue(guard.crosslineBinIndex >= 0 && guard.crosslineBinIndex < values[0].length);
            }
        assertTrue(!session.getPolygonPaintable().isValid(), "a project without a polygon file has no polygon");

        // the project opened next reads the sparse CMP gathers of its own folder
        Object gathers = session.getSparseCmpGatherManager();
        // createProject on a second name swaps in a new gather manager object. The project is then
        // closed so later tests start with none open.
        assertTrue(session.createProject("echo"));
        assertNotSame(gathers, session.getSparseCmpGatherManager());
        session.closeProject();
    }
}
