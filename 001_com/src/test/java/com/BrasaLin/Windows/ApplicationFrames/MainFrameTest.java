/*
 * Drives the workstation start-up through its own classes. One test runs the licence check off the
 * event thread, watches the window list for the settings dialog it opens, closes that dialog and
 * expects a refusal. The other tests build the main frame on the event thread under each layout
 * style, click Window menu items, and count tabs or internal frames. Each frame test constructs
 * its LayoutData before the MainFrame, so the chosen layout is already the current application
 * data when the frame is built.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Application.ConfigPanel;
import com.BrasaLin.Application.LicenseManager;
import com.BrasaLin.Windows.MDI.DocumentFrame;
import com.SoldeBex.Shared.ChangeLog_Flatirons;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start of the workstation: the licence check, then the main frame in each window layout. */
class MainFrameTest {

    /** Application data with a chosen window layout, as the preferences would give it. */
    static class LayoutData extends WorkstationData {
        /**
         * Sets layoutStyle and stores itself in instance, so constructing one is all it takes to
         * make it the current data; each later construction replaces the one before it.
         */
        LayoutData(int layout) {
            layoutStyle = layout;
            instance = this;
        }
    }

    @Test
    void licenceCheckRefusesAndShowsTheConfigDialog() throws Exception {
        // The check runs on a pool thread because the test expects it to stay pending until the
        // dialog is closed; calling it here would never reach the polling loop below.
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
                () -> LicenseManager.getInstance().checkLicense("product", ChangeLog_Flatirons.singleton()));
        JDialog dialog = null;
        // Polls at most 200 times, 50 ms apart (about 10 seconds), and stops as soon as a showing
        // JDialog with a ConfigPanel somewhere inside it is found.
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && contains((JDialog) window, ConfigPanel.class))
                    dialog = (JDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the licence settings dialog opens on refusal");
        JDialog shown = dialog;
        // The dialog is disposed on the event thread; the lambda needs an effectively final
        // reference, hence the copy in shown.
        SwingUtilities.invokeAndWait(shown::dispose);
        // Once the dialog is gone the check has 10 seconds to finish, and it must answer false.
        assertFalse(result.get(10, TimeUnit.SECONDS));
    }

    /**
     * Depth-first search of the component tree; true when any descendant (not the container
     * itself) is an instance of type.
     */
    private static boolean contains(Container container, Class<?> type) {
        for (Component child : container.getComponents())
            if (type.isInstance(child) || (child instanceof Container && contains((Container) child, type)))
                return true;
        return false;
    }

    private static MainFrame frame(int layout) throws Exception {
        new LayoutData(layout);
        MainFrame[] frame = new MainFrame[1];
        // The frame is built on the event thread, and the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        return frame[0];
    }

    private static void click(JMenuItem item) throws Exception {
        SwingUtilities.invokeAndWait(item::doClick);
    }

    @Test
    void singleTabLayoutOpensHelpFromWindowMenuAndClosesIt() throws Exception {
        MainFrame frame = frame(SharedApplicationData.layoutSingle);
        JTabbedPane tabs = (JTabbedPane) frame.host().view();
        click(frame.windowMenu.showComponentItem);
        // A second click of the same item checks that the help pane is not added twice.
        click(frame.windowMenu.showComponentItem);
        assertEquals(1, tabs.getTabCount(), "the help pane is shown once");
        assertTrue(tabs.getComponentAt(0) instanceof HelpTabbedPane);
        click(frame.windowMenu.closeSelectedItem);
        assertEquals(0, tabs.getTabCount());
        frame.dispose();
    }

    @Test
    void doubleTabLayoutClosesLeftPane() throws Exception {
        MainFrame frame = frame(SharedApplicationData.layoutDouble);
        click(frame.windowMenu.showComponentItem);
        // In the double layout the host's view is a JSplitPane whose left component is the tab
        // pane that receives the help pane.
        JTabbedPane left = (JTabbedPane) ((javax.swing.JSplitPane) frame.host().view()).getLeftComponent();
        assertEquals(1, left.getTabCount());
        // Closing the right pane must not touch the left pane's single tab.
        click(frame.windowMenu.closeAllRightItem);
        assertEquals(1, left.getTabCount(), "closing the right pane leaves the left one");
        click(frame.windowMenu.closeAllLeftItem);
        assertEquals(0, left.getTabCount());
        frame.dispose();
    }

    @Test
    void desktopLayoutShowsFramesAndItsMenuClosesThem() throws Exception {
        MainFrame frame = frame(SharedApplicationData.layoutNone);
        click(frame.windowMenu.showComponentItem);
        assertEquals(1, frame.host().desktop().getAllFrames().length);
        assertTrue(((DocumentFrame) frame.host().desktop().getAllFrames()[0]).getContent() instanceof HelpTabbedPane);
        // Calling menuSelected(null) fills the desktop menu as opening it would; the test expects
        // the item at index 1 to close every internal frame.
        SwingUtilities.invokeAndWait(() -> frame.desktopMenu.menuSelected(null));
        click((JMenuItem) frame.desktopMenu.getMenuComponent(1));
        assertEquals(0, frame.host().desktop().getAllFrames().length);
        frame.dispose();
    }
}
