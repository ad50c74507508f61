/*
 * Builds the main frame on a new project and finds the final-statics item by its text anywhere in
 * the menu bar, checking where it sits. It then clicks the item and polls for the modal dialog it
 * shows. The dialog's session, its name validation and its cancel button are driven from the test
 * thread through the event thread.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the main frame joins it: the delay-time menu's final-statics item, beside its statics item, makes the
 * statics dialog on the open project.
 */
class RefractionStaticsJobTest {

    /**
     * Sets the single-window layout and registers itself as the shared instance, so the main frame
     * built later reads these settings; setHomePath on it then places projects in a temp
     * directory.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Depth-first search over the menu tree that returns the first JMenuItem whose text matches
     * exactly, or null if none does; a menu's items are reached through its sub-elements.
     */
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

    @Test
    void finalStaticsItemMakesTheStaticsDialogOnTheOpenProject() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("final_statics").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("statics"));
        JMenuBar[] bar = new JMenuBar[1];
        SwingUtilities.invokeAndWait(() -> bar[0] = new MainFrame().getJMenuBar());

        JMenuItem statics = item(bar[0], "Apply final statics...");
        assertNotNull(statics, "the delay-time menu has the final-statics item");
        // A menu item's parent is its menu's popup, and the popup's invoker is the JMenu itself.
        JMenu menu = (JMenu) ((JPopupMenu) statics.getParent()).getInvoker();
        int index = java.util.Arrays.asList(menu.getMenuComponents()).indexOf(statics);
        // index > 0 guards getMenuComponent(index - 1) and requires a menu item right before the
        // final-statics item.
        assertTrue(index > 0 && menu.getMenuComponent(index - 1) instanceof JMenuItem, "beside the statics item");

        // the dialog is modal: it opens on the open project, with its defaults (its parameter file is new), and
        // accepts a statics name only when it is valid
        SwingUtilities.invokeLater(statics::doClick);
        RefractionStaticsDialog dialog = null;
        // Polls every 50 ms, up to 200 times (about 10 s), until a showing statics dialog appears.
        for (int wait = 0; wait < 200 && dialog == null; wait++, Thread.sleep(50))
            for (Window window : Window.getWindows())
                if (window instanceof RefractionStaticsDialog && window.isShowing())
                    dialog = (RefractionStaticsDialog) window;
        assertNotNull(dialog, "the item shows the statics dialog");
        RefractionStaticsDialog shown = dialog;
        assertSame(session, shown.session, "on the open project");
        SwingUtilities.invokeAndWait(() -> shown.nameField.setText("1st"));
        assertFalse(shown.okButton.isEnabled(), "a name that starts with a number is refused");
        SwingUtilities.invokeAndWait(() -> shown.nameField.setText("final"));
        assertTrue(shown.okButton.isEnabled(), "a valid name is accepted");
        SwingUtilities.invokeAndWait(shown.cancelButton::doClick);
        assertFalse(shown.isShowing());
    }
}
