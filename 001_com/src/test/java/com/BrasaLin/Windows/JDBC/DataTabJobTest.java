/*
 * Builds a real project in a fresh temporary home, puts one shot row in with SQL, and builds the
 * data panel for the shots table on the Swing thread. It then checks that the grid shows that row
 * and edits the elevation cell through the JTable. Finally it reloads the session and reads the
 * value back from the shot table the session loads, so the assertion sees what reached the
 * database rather than what the widget holds.
 */
package com.BrasaLin.Windows.JDBC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The data tab of a project table (the first tab of DatabaseTabs): it shows the rows of the project's
 * table and writes an edited cell back to the project database.
 */
class DataTabJobTest {

    @Test
    void dataTabShowsAProjectTableAndSavesAnEdit() throws Exception {
        // A new temporary home for every run means the project "gamma" is created in an empty
        // folder.
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_tables").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("gamma"));
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (7, 10, 20, 300)");

        // A one-element array lets the lambda on the event thread hand the panel back, since a
        // lambda can only capture effectively final locals.
        JdbcDataPanel[] panel = new JdbcDataPanel[1];
        SwingUtilities.invokeAndWait(
                () -> panel[0] = new JdbcDataPanel(session.getDatabase(), "shots", RefractionContext.Geometry));
        JTable table = panel[0].tableWidget.getTable();
        assertEquals(1, table.getRowCount());
        int elevation = table.getColumnModel().getColumnIndex("elevation");
        // The row was inserted with the integer 300, but the cell must hold the Double 300.0,
        // because assertEquals compares the boxed objects.
        assertEquals(300.0, table.getValueAt(0, elevation));

        // The edit is given as the text "333.5", and the check below expects the double 333.5, so
        // the value must be converted to the column's type on its way to the database.
        SwingUtilities.invokeAndWait(() -> table.setValueAt("333.5", 0, elevation));
        // The read-back comes after this reload, so it comes from the stored table and not from
        // the grid.
        assertTrue(session.reloadSession());
        Table_Abstract shots = session.shotTable();
        assertEquals(333.5, shots.getDouble(0, shots.column_indexOfColumn("elevation")));
    }
}
