/*
 * Reuses PickingJobsTest.project once for the class, so all three tests work on the same singleton
 * session and trace table, and the columns they add remain for the tests that follow. Each test
 * builds its dialog on the event thread, fills its widgets as the dialog's open method would,
 * triggers its button, then reads the result from the trace table or the files beside it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.TraceTable.ITraceTable;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The picking menu's pick-table operations on the small project of {@link PickingJobsTest}: each dialog
 * is run the way the menu item runs it, its button pressed instead of showing it.
 */
class PickTableJobsTest {

    @BeforeAll
    static void project() throws Exception {
        PickingJobsTest.project();
    }

    /**
     * Fetched from the session each time, so a test uses the trace table the session holds now.
     */
    static ITraceTable traces() {
        return RefractionSession.getInstance().getTraceData().traceTable();
    }

    @Test
    void addColumnAppendsAnEmptyPickColumnToTheTraceTable() throws Exception {
        ITraceTable table = traces();
        // Counting first keeps the assertion below independent of columns added by earlier tests.
        int before = table.columns().size();
        ColumnNameDialog[] dialog = new ColumnNameDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ColumnNameDialog();
            dialog[0].nameField.setText("Second");
            // the name is checked as it is typed: long enough, alphanumeric, new
            assertTrue(dialog[0].okButton.isEnabled());
            dialog[0].okButton.doClick();
        });
        assertTrue(dialog[0].accepted, "the menu then broadcasts PickColumnAdded");
        ArrayList<String> columns = table.columns();
        assertEquals(before + 1, columns.size());
        // The new column is the last one; only its suffix is checked, since the stored name may
        // carry more than the typed text.
        String added = columns.get(columns.size() - 1);
        assertTrue(added.endsWith("Second"), added);
        int column = table.column_indexOfColumn(added);
        // Every row of the new column must read -9999.
        for (long row = 0; row < table.rowCount(); row++)
            assertEquals(-9999f, table.getFloat(row, column), "row " + row + " holds no pick");
    }

    @Test
    void exportColumnWritesThePicksOfTheTraceTableToATextFile() throws Exception {
        ITraceTable table = traces();
        File folder = new File(table.path());
        // Listing the folder first lets the export be told apart from files already there.
        List<String> before = Arrays.asList(folder.list());
        ColumnExportDialog[] dialog = new ColumnExportDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                dialog[0] = new ColumnExportDialog();
                // what open() lists before it shows the dialog
                dialog[0].columnCombo.setStringArray(table.columns());
                dialog[0].columnCombo.setSelectedItem(DelayTimeSettings.DEFAULT_PICK_COLUMN);
                dialog[0].exportButton.doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(dialog[0].exported);
        // A new file whose name starts with the pick column's name.
        File[] written = folder.listFiles(
                (dir, name) -> !before.contains(name) && name.startsWith(DelayTimeSettings.DEFAULT_PICK_COLUMN));
        assertEquals(1, written.length, "one export file beside the trace table");
        List<String> lines = Files.readAllLines(written[0].toPath());
        int pick = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_PICK_COLUMN);
        // One line per trace-table row, in row order, each parsing to that row's pick within 1e-4.
        assertEquals(table.rowCount(), lines.size());
        for (int row = 0; row < lines.size(); row++)
            assertEquals(table.getFloat(row, pick), Float.parseFloat(lines.get(row)), 1e-4f);
    }
    @Test
    void combineColumnsWritesFirstPlusFactorTimesSecondIntoTheTarget() throws Exception {
        ITraceTable table = traces();
        int offset = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_OFFSET_COLUMN);
        int pick = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_PICK_COLUMN);
        // Appending the float target column changes the shared trace table for the rest of the
        // class.
        int target = table.column_append("Combined", com.SoldeBex.Data.DataType.Float);
        table.putFloat(0, pick, -5f); // a row without a pick keeps the default value
        // the confirmation and the closing message of the run button are answered OK as soon as they open
        Timer answer = new Timer(20, e -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog dialog
                        && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane)
                    pane.setValue(JOptionPane.OK_OPTION);
        });
        ColumnCombineDialog dialog = ColumnCombineDialog.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            answer.start();
            // the columns open() lists before it shows the dialog (it lists those of a prefix that is hidden text)
            try {
                for (com.SoldeBex.Windows.Shared.ComboStringListWrapper combo : new com.SoldeBex.Windows.Shared.ComboStringListWrapper[] {
                        dialog.firstColumnCombo, dialog.secondColumnCombo, dialog.targetColumnCombo })
                    combo.setStringArray(table.columns());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            dialog.firstColumnCombo.setSelectedItem(DelayTimeSettings.DEFAULT_PICK_COLUMN);
            dialog.secondColumnCombo.setSelectedItem(DelayTimeSettings.DEFAULT_OFFSET_COLUMN);
            dialog.targetColumnCombo.setSelectedItem("Combined");
            dialog.factorField.setText("0.5");
            dialog.defaultField.setText("-1");
            // Calling actionPerformed with the run button as source runs the same branch as a
            // click, within this event-thread task.
            dialog.actionPerformed(new ActionEvent(dialog.runButton, ActionEvent.ACTION_PERFORMED, ""));
            // Stopped only after actionPerformed has returned, so every dialog it raised was
            // answered.
            answer.stop();
        });
        assertTrue(dialog.accepted, "the menu then broadcasts PicksChanged");
        // Row 0's pick of -5 yields the default -1 instead of -5 + 0.5 × offset.
        assertEquals(-1f, table.getFloat(0, target));
        // Elsewhere target = pick + 0.5 × offset. In the project as built, row 1 (shot 1, receiver
        // 2) has offset 100 and pick 45, so 95.
        for (long row = 1; row < table.rowCount(); row++)
            assertEquals(table.getFloat(row, pick) + 0.5f * table.getFloat(row, offset), table.getFloat(row, target),
                    1e-3f, "row " + row);
    }
}
