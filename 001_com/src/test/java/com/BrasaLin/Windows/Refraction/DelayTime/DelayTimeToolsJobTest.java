package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeChoicePage;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Job 24 as the main frame joins it: the delay-time menu's tools submenu opens the wizard of the delay-time model
 * pages and the delay-time parameter dialog, whose OK sets the open project's intercept.
 */
class DelayTimeToolsJobTest {

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static JMenuItem item(MenuElement parent, String text) {
        for (MenuElement child : parent.getSubElements()) {
            if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
                return (JMenuItem) child;
            JMenuItem found = item(child, text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing())
                    return type.cast(window);
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void toolsSubmenuOpensTheModelWizardAndTheParameterDialogSetsTheIntercept() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("dt_tools").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("tools"));
        JMenuBar[] bar = new JMenuBar[1];
        SwingUtilities.invokeAndWait(() -> bar[0] = new MainFrame().getJMenuBar());

        JMenuItem change = item(bar[0], "Change the delay-time model...");
        assertNotNull(change, "the delay-time menu has the tools submenu");
        SwingUtilities.invokeLater(change::doClick);
        WizardDialog wizard = waitForWindow(WizardDialog.class);
        assertNotNull(wizard, "the wizard of the delay-time model pages opens");
        boolean[] hasChoicePage = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            hasChoicePage[0] = SwingUtilities.getAncestorOfClass(WizardDialog.class,
                    find(wizard.getContentPane(), DelayTimeChoicePage.class)) == wizard;
            wizard.dispose();
        });
        assertTrue(hasChoicePage[0]);

        SwingUtilities.invokeLater(item(bar[0], "Delay-time parameters...")::doClick);
        DelayTimeDialog dialog = waitForWindow(DelayTimeDialog.class);
        assertNotNull(dialog, "the delay-time parameter dialog opens");
        SwingUtilities.invokeAndWait(() -> {
            dialog.interceptField.setText("7");
            dialog.okButton.doClick();
        });
        assertEquals(7, session.getIntercept());
    }
}
