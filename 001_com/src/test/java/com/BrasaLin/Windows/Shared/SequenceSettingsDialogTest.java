/*
 * Opens the sequence settings through a bare menu bar built by ToolsMenu, types a value, a maximum
 * and an end angle, presses OK, then reads the open project's parameter file back to check the
 * stored numbers. The dialog is found by polling the open windows from the test thread, and every
 * Swing change runs on the event thread.
 */
package com.BrasaLin.Windows.Shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ToolsMenu;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the tools menu joins it: "Project processing sequence..." opens the sequence settings of the open project,
 * and OK saves the typed value range and angles with the project.
 */
class SequenceSettingsDialogTest {

    @Test
    void okKeepsTheTypedRangesWithTheProject() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("sequence_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("sequence"));
        JMenuBar bar = new JMenuBar();
        new ToolsMenu(bar);
        // Only the bar's first menu is searched, and if several items match the text, the last one
        // is kept.
        JMenuItem item = null;
        for (int i = 0; i < bar.getMenu(0).getItemCount(); i++)
            if ("Project processing sequence...".equals(bar.getMenu(0).getItem(i).getText()))
                item = bar.getMenu(0).getItem(i);
        assertNotNull(item);
        // The click is queued rather than awaited, so the test thread stays free to poll for the
        // dialog while it is showing.
        SwingUtilities.invokeLater(item::doClick);
        SequenceSettingsDialog dialog = null;
        // Polls at most 200 times, 50 ms apart, so about 10 seconds before the assertion below
        // fails.
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof SequenceSettingsDialog && window.isShowing())
                    dialog = (SequenceSettingsDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the tools menu opens the sequence settings");
        SequenceSettingsDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            shown.valueField.setText("250");
            shown.maxField.setText("900");
            shown.endAngleField.setText("20");
            shown.okButton.doClick();
        });

        // the project's parameter file holds them once the dialog is closed
        ParameterTree saved = new ParameterTree();
        saved.read(session.projectPath() + RefractionSession.PARAMETER_FILE);
        assertEquals(250, saved.double_get(RefractionSession.KEY_SEQUENCE_VALUE, 0), 0);
        assertEquals(900, saved.double_get(RefractionSession.KEY_SEQUENCE_MAX, 0), 0);
        // The end angle typed as 20 degrees is expected back as 20 · π / 180 = π / 9, so it is
        // saved in radians.
        assertEquals(Math.PI / 9, saved.double_get(RefractionSession.KEY_SEQUENCE_END_ANGLE, 0), 1e-12);
        session.closeProject();
    }
}
