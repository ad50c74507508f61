/*
 * Creates a project in a fresh temporary home and opens RefractionDialog from the event queue. It
 * polls the open windows until the dialog shows, then checks that it is modal, that the gridded
 * method is disabled and that the range method is selected. Finally it disposes the dialog.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The project database edits: the refraction dialog opens (modal) on the open project; without a project
 * polygon only the range method is offered. The gridding it runs is tested in GuardTest.
 */
class RefractionDialogJobTest {

    @Test
    void refractionDialogOpensOnTheProjectWithTheRangeMethod() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("zeta"));

        // invokeLater, not invokeAndWait, because showing a modal dialog blocks the task that
        // shows it until the dialog closes; the test thread therefore polls for it.
        SwingUtilities.invokeLater(RefractionDialog::new);
        RefractionDialog dialog = null;
        // Polls up to 200 times, 50 ms apart, about 10 seconds in all, and stops as soon as a
        // showing dialog is found.
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof RefractionDialog && window.isShowing())
                    dialog = (RefractionDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the dialog opens");
        // An effectively final copy, so the method reference for dispose can use it.
        RefractionDialog shown = dialog;
        // the shot and receiver table names it asks the database for are hidden text, so its column list stays
        // empty here; without a project polygon the gridded method is not offered, the range method is chosen
        assertFalse(shown.gridRadio.isEnabled());
        assertTrue(shown.rangeRadio.isSelected());
        assertTrue(shown.isModal());
        // Disposing on the event thread closes the modal dialog and lets the blocked showing task
        // finish.
        SwingUtilities.invokeAndWait(shown::dispose);
    }
}
