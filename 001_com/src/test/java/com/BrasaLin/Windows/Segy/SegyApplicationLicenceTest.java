/*
 * Starts the SEG-Y program and the synthetic-data program, each on its own daemon thread, and
 * checks that both stop at a dialog holding a ConfigPanel instead of opening their own windows.
 * waitForLicenceDialog polls the open windows until the wanted number of such dialogs show, and
 * contains searches a dialog's component tree for the panel. The SEG-Y start goes first because
 * the second wait asks for two dialogs and takes the second match. Both threads are then expected
 * to be still alive, blocked in their starts.
 */
package com.BrasaLin.Windows.Segy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Application.ConfigPanel;
import com.BrasaLin.Windows.Synthetic.SyntheticMainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * The SEG-Y program's start (P2) and the synthetic-data program's start (P3) run the workstation's licence check:
 * while the licence client refuses, each shows the licence settings dialog and opens no window of its own.
 */
class SegyApplicationLicenceTest {

    @Test
    void startsStopAtTheLicenceDialog() throws Exception {
        // the dialog is modal and the start ends the VM once it closes, so it is left open here
        Thread segy = new Thread(() -> SegyApplication.main(new String[0]));
        // A daemon thread, so the start left blocked in its modal dialog does not keep the JVM
        // running after the tests end.
        segy.setDaemon(true);
        segy.start();
        assertNotNull(waitForLicenceDialog(1), "the SEG-Y program shows the licence settings dialog");
        Thread synthetic = new Thread(() -> SyntheticMainFrame.main(new String[0]));
        synthetic.setDaemon(true);
        synthetic.start();
        assertNotNull(waitForLicenceDialog(2), "the synthetic-data program shows the licence settings dialog");
        // Gives either start a second to open a window it should not open before the windows are
        // checked.
        Thread.sleep(1000);
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(
                w -> w instanceof ScreenCaptureDialog || w instanceof SyntheticMainFrame), "no program window opens");
        assertTrue(segy.isAlive() && synthetic.isAlive(), "both starts wait on the licence dialog");
    }

    private static JDialog waitForLicenceDialog(int count) throws InterruptedException {
        // 300 polls of 50 ms allow about 15 s before null comes back, which then fails the
        // assertNotNull.
        for (int wait = 0; wait < 300; wait++) {
            JDialog[] shown = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                    && contains((JDialog) w, ConfigPanel.class)).toArray(JDialog[]::new);
            // Dialogs are counted, not told apart: with count 2, the second matching dialog in the
            // window list is returned.
            if (shown.length >= count)
                return shown[count - 1];
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Depth-first search through nested containers; it stops at the first component of the type
     * and gives false for a container with no children.
     */
    private static boolean contains(Container container, Class<?> type) {
        for (Component child : container.getComponents())
            if (type.isInstance(child) || (child instanceof Container && contains((Container) child, type)))
                return true;
        return false;
    }
}
