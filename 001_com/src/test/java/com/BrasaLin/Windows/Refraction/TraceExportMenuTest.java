/*
 * Points the shared application data at a temp home and creates a project, then builds a
 * ProjectMenu on a bare menu bar without a main frame. It clicks the menu's export item and polls
 * for the modal export dialog, which is checked and then disposed.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Export of trace-table columns: the project menu opens the export dialog (modal) on the open project, with
 * nothing exported yet. The file it writes is keyed by the trace table's column names, which are hidden text here.
 */
class TraceExportMenuTest {

    @Test
    void projectMenuOpensTheTraceColumnExport() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_export").toString());
        assertTrue(RefractionSession.getInstance().createProject("export"));
        ProjectMenu[] menu = new ProjectMenu[1];
        SwingUtilities.invokeAndWait(() -> menu[0] = new ProjectMenu(new JMenuBar()));
        // invokeLater: the modal dialog would hold the click until it closes.
        SwingUtilities.invokeLater(menu[0].exportColumnsItem::doClick);

        TraceExportDialog dialog = null;
        // Polls every 50 ms, up to 200 times (about 10 s).
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof TraceExportDialog && window.isShowing())
                    dialog = (TraceExportDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the export dialog opens");
        TraceExportDialog shown = dialog;
        assertTrue(shown.isModal());
        assertFalse(shown.exportDone);
        // Disposing closes the modal dialog without exporting and lets the pending click return.
        SwingUtilities.invokeAndWait(shown::dispose);
    }
}
