/*
 * Checks what worker editors read from the session. ColumnCatalog lists columns by table kind and
 * only shows a newly added database column after RefractionUtils.refresh. That still holds after
 * the database is closed and reopened with activate. The sequence settings start at their
 * defaults, are saved with saveSession and come back on reloadSession.
 */
package com.BrasaLin.Refraction;

import static org.junit.jupiter.api.Assertions.*;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the worker editors read from the session: the columns offered by kind of table (ColumnCatalog, the quiet
 * table refresh before a list is filled, a database let go and made ready again) and the settings of the session's
 * processing sequence, which stay with the project.
 */
class SessionColumnsAndSequenceSettingsTest {

    @Test
    void columnsByKindFollowTheTablesAndSequenceSettingsStayWithTheProject() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("i8b_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("seq1"));

        ColumnCatalog catalog = session.getColumnCatalog();
        // A new shot table offers exactly the STATION_COLUMNS, in their order.
        assertEquals(List.of(RefractionSession.STATION_COLUMNS), catalog.getColumns(RefractionSession.SHOT_TABLE));

        // a column added to the receiver table shows after the quiet refresh, for its table and for both
        session.getDatabase().addColumn(RefractionSession.RECEIVER_TABLE, "uphole_time", DataType.Double);
        // The column added through the database stays hidden until the quiet refresh.
        assertFalse(catalog.getColumns(RefractionSession.RECEIVER_TABLE).contains("uphole_time"));
        RefractionUtils.refresh();
        assertTrue(catalog.getColumns(RefractionSession.RECEIVER_TABLE).contains("uphole_time"));
        assertFalse(catalog.getColumns(RefractionSession.SHOT_TABLE).contains("uphole_time"));
        // getSecondaryNames puts the new column after the four station columns.
        assertEquals(List.of("station", "x", "y", "elevation", "uphole_time"), RefractionUtils.getSecondaryNames());

        // the database let go is opened again by activate()
        session.closeDatabase();
        assertFalse(session.isOpen());
        // activate reopens the database and returns true. The catalog still sees the added column,
        // because it lives in the project's tables.
        assertTrue(session.activate());
        assertTrue(catalog.getColumns(RefractionSession.RECEIVER_TABLE).contains("uphole_time"));

        // sequence settings: defaults, then saved with the session and read back with the project
        assertFalse(session.isSequenceEnabled());
        // The defaults are: sequence off, max 100 and end angle π/4.
        assertEquals(100.0, session.getMax(), 0);
        assertEquals(Math.PI / 4, session.getEndAngle(), 1e-12);
        session.setSequenceEnabled(true);
        session.setFlag(true);
        session.setValue(250);
        session.setMax(900);
        session.setAngleFlag(true);
        session.setStartAngle(-Math.PI / 6);
        session.setEndAngle(Math.PI / 9);
        // The settings are only written by saveSession, and this must happen before reloadSession
        // reads them back.
        session.saveSession();
        // getSequenceWorker returns the same object on repeated calls.
        assertSame(session.getSequenceWorker(), session.getSequenceWorker());
        assertTrue(session.reloadSession());
        assertTrue(session.isSequenceEnabled() && session.isFlagSet() && session.isAngleFlag());
        assertEquals(250, session.getValue(), 0);
        assertEquals(900, session.getMax(), 0);
        assertEquals(-Math.PI / 6, session.getStartAngle(), 1e-12);
        assertEquals(Math.PI / 9, session.getEndAngle(), 1e-12);
        // Closing the project at the end leaves the shared session with no project open.
        session.closeProject();
    }
}
