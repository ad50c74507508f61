/*
 * Checks that opening a column settings file with fewer entries than its header announces leaves
 * the file exactly as written.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The column settings file of the trace-table export. */
class TraceTableExportDialogTest {

    @Test
    void aSettingsFileShorterThanItsHeaderIsNotOverwrittenWhenOpened() throws Exception {
        Path home = Files.createTempDirectory("export_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        Path settings = home.resolve("columns.csv");
        String text = "3,4\nshots,station,0,Int\n";
        Files.writeString(settings, text);

        // The dialog is built, loaded and disposed on the event dispatch thread. invokeAndWait
        // returns only after that, so the read below sees any write the dialog made.
        SwingUtilities.invokeAndWait(() -> {
            TraceTableExportDialog dialog = new TraceTableExportDialog();
            dialog.filePathField.setText(settings.toString());
            dialog.loadEntries();
            dialog.dispose();
        });

        assertEquals(text, Files.readString(settings), "the user's file keeps its contents");
    }
}
