/*
 * Calls EchoImportWizard.showDialog on its own thread because it blocks. Meanwhile the test thread
 * polls the open windows, records each option pane's message type and closes the pane. The run
 * must end with showDialog returning false, a question and an error shown, no WizardDialog ever
 * shown, and EchosLoader left unloaded with no environment and no study list.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The import from ECHOS, as the program runs it on a machine without ECHOS. */
class EchoImportWizardTest {

    /**
     * Depth-first search of c's descendants, not c itself, for the first JOptionPane; null when
     * none.
     */
    static JOptionPane optionPane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane)
                return (JOptionPane) child;
            if (child instanceof Container) {
                JOptionPane p = optionPane((Container) child);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    @Test
    void withoutEchosTheWizardStopsWhereTheLibraryIsSetUp() throws Exception {
        EchoImportWizard wizard = new EchoImportWizard();
        // Starts true, so the false asserted later proves showDialog returned it.
        boolean[] result = {true};
        Thread runner = new Thread(() -> result[0] = wizard.showDialog());
        runner.start();
        List<Integer> shownTypes = new ArrayList<>();
        boolean wizardShown = false;
        // Polls every 50 ms for at most 400 rounds, about twenty seconds, and stops as soon as the
        // runner thread ends.
        for (int i = 0; i < 400 && runner.isAlive(); i++) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing())
                    continue;
                if (w instanceof WizardDialog)
                    wizardShown = true;
                // A pane still showing in the next round may be recorded twice, which the contains
                // checks below tolerate.
                JOptionPane pane = w instanceof JDialog ? optionPane(((JDialog) w).getContentPane()) : null;
                if (pane != null) {
                    shownTypes.add(pane.getMessageType());
                    // CLOSED_OPTION answers each pane as if its window were closed rather than any
                    // button pressed.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.CLOSED_OPTION));
                }
            }
            Thread.sleep(50);
        }
        // The join bounds the final wait for the runner after the polling loop.
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertFalse(result[0]);
        // the login was asked for, and the failure was shown as an error
        assertTrue(shownTypes.contains(JOptionPane.QUESTION_MESSAGE), shownTypes.toString());
        assertTrue(shownTypes.contains(JOptionPane.ERROR_MESSAGE), shownTypes.toString());
        assertFalse(wizardShown);
        assertFalse(EchosLoader.isLoaded());
        assertFalse(EchosLoader.hasEnvironment());
        assertNull(EchosLoader.getStudyInfoList());
    }
}
