/*
 * Builds DataSource objects either from the open session or from in-memory station tables, and
 * checks line look-up, table access and the writing of record names. The QC and import entry
 * points of ApplicationRegistry are run on the session's shot table and must fail: first because
 * the name column is missing, then because ECHOS is not available. Finally the line selection page
 * is built, and the line chosen in its combo box must end up in EchoSettings.path.
 */
package com.BrasaLin.Windows.Echos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Echos.ApplicationRegistry;
import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The ECHOS geometry wizards (project menu, "ECHOS geometry"): they work on the open project's shot and
 * receiver tables and reach ECHOS only for its queues, which the stand-in does not give; plus the table and line
 * look-ups of their data source and the line selection page.
 */
class EchoGeometryJobsTest {

    /**
     * One Int column, station, holding 100, 101 and so on for the given number of rows; zero rows
     * gives an empty table.
     */
    static Table_Memory stations(String name, int rows) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append("station", DataType.Int);
        for (int i = 0; i < rows; i++) {
            int row = table.row_increment();
            table.putInt(row, 0, 100 + i);
        }
        return table;
    }

    @Test
    void geometryCheckOfTheOpenProjectStopsAtTheMissingEchos() throws Exception {
        // The home path has to be set before the project is created under it.
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("echos_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("echos_line"));
        // A source made from the session holds exactly one line, named after the project.
        DataSource source = DataSource.fromSession(session);
        assertEquals(1, source.getCount());
        assertEquals("echos_line", source.getItem(0));
        // The look-up ignores case: ECHOS_LINE finds echos_line, and the table it yields must be
        // the session's own shot table, the same object.
        int line = source.findLineIndex("ECHOS_LINE");
        Table_Abstract shots = source.getShotTable(line);
        assertTrue(shots == session.shotTable());

        // the name column is not there before the processing wizard wrote it: the input check says so
        Exception noColumn = assertThrows(Exception.class, () -> ApplicationRegistry.runQc(source.getShotTable(),
                shots, EchoQueue.getPrimaryQueue(), DataSource.NAME_COLUMN, "", "echos_line"));
        // The message must name the missing column, which shows the column check runs before any
        // attempt to reach ECHOS.
        assertTrue(noColumn.getMessage().contains(DataSource.NAME_COLUMN), noColumn.getMessage());

        // With the column in place, the next failure must be the missing ECHOS, and the import
        // fails as well.
        shots.column_append(DataSource.NAME_COLUMN, DataType.Text);
        Exception noEchos = assertThrows(Exception.class, () -> ApplicationRegistry.runQc(source.getShotTable(),
                shots, EchoQueue.getPrimaryQueue(), DataSource.NAME_COLUMN, "", "echos_line"));
        assertTrue(noEchos.getMessage().startsWith("ECHOS is not available"), noEchos.getMessage());
        assertThrows(Exception.class, () -> ApplicationRegistry.importTables(source.getShotTable(), shots,
                EchoQueue.getPrimaryQueue(), DataSource.NAME_COLUMN, "", "echos_line"));
    }

    @Test
    void linesAreFoundByNameAndTheirTablesGetTheRecordNames() throws Exception {
        Table_Memory allShots = stations("shots", 3);
        Table_Memory allReceivers = stations("receivers", 2);
        Table_Memory lineShots = stations("line_shots", 2);
        Table_Memory lineReceivers = stations("line_receivers", 1);
        DataSource source = new DataSource(allShots, allReceivers);
        // L1 has only a shot table and L2 only a receiver table, so findRecIndex gives -1 for L1
        // and 1 for L2: the index is the line's position among all lines.
        source.addLine("L1", lineShots, null);
        source.addLine("L2", null, lineReceivers);

        // Surrounding spaces and case are ignored.
        assertEquals(0, source.findLineIndex(" l1 "));
        assertEquals(0, source.findShotIndex("L1"));
        assertEquals(-1, source.findRecIndex("L1"));
        assertEquals(1, source.findRecIndex("L2"));
        assertEquals(-1, source.findLineIndex("L3"));
        assertTrue(source.getRecTable(1) == lineReceivers);
        // An index past the last line gives null rather than an exception.
        assertTrue(source.getShotTable(5) == null);

        // Three names for a table of two rows; only rows 0 and 1 are checked.
        source.setNames(lineShots, "L1", List.of("S-1", "S-2", "S-3"));
        int column = lineShots.column_indexOfColumn(DataSource.NAME_COLUMN);
        assertEquals("S-1", lineShots.getString(0, column));
        assertEquals("S-2", lineShots.getString(1, column));
        // L1 has no receiver table, so naming lineReceivers under L1 throws, and the name column
        // must not have been added.
        assertThrows(Exception.class, () -> source.setNames(lineReceivers, "L1", List.of("R-1")));
        assertFalse(lineReceivers.column_exists(DataSource.NAME_COLUMN));
    }

    @Test
    void lineSelectionPageSetsTheLineOfTheWizard() throws Exception {
        DataSource source = new DataSource(stations("shots", 1), stations("receivers", 1));
        source.addLine("North", stations("n_shots", 1), stations("n_receivers", 1));
        source.addLine("South", stations("s_shots", 1), stations("s_receivers", 1));
        EchoSettings settings = new EchoSettings();
        SelectionComboWidget[] page = new SelectionComboWidget[1];
        // The page is built on the event thread and selects the first line at once, which writes
        // North into settings.path.
        SwingUtilities.invokeAndWait(() -> page[0] = new SelectionComboWidget(settings, source));
        assertEquals("North", settings.path);
        assertTrue(page[0].canAdvance());
        // Selecting index 1 writes South, and that name maps back to line index 1.
        SwingUtilities.invokeAndWait(() -> page[0].comboBox.setSelectedIndex(1));
        assertEquals("South", settings.path);
        assertEquals(1, source.findLineIndex(settings.path));
    }
}
