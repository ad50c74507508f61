/*
 * Opens the main frame on a new project and finds the tomography menu by scanning the action
 * listeners of every top-level menu item. It clicks the menu's three items on the event thread and
 * configures the session's solver before the last click. It then searches the frame's component
 * tree for the three windows and checks the velocity section shown in the grid.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;

/**
 * As the main frame joins it: the tomography menu opens the set-up window, the delay updater and the
 * velocity grid; the grid window shows the session's tomography after a fit.
 */
public class TomographyMenuJobTest {

    /**
     * Registers single-window layout data as the shared instance before the main frame is built;
     * setHomePath on it places projects in a temp directory.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Depth-first search of the component tree: returns the first component of the given type,
     * checking nested containers before later siblings, or null if none matches.
     */
    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T inner = find((Container) c, type);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    @Test
    public void tomographyMenuOpensItsWindows() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("tomo_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("tomo"));

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();
        TomographyMenu menu = null;
        // Stops at the first menu item that has a TomographyMenu listener; menu stays null if no
        // item has one.
        for (int i = 0; i < bar.getMenuCount() && menu == null; i++)
            for (Component item : bar.getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem)
                    for (ActionListener l : ((JMenuItem) item).getActionListeners())
                        if (l instanceof TomographyMenu)
                            menu = (TomographyMenu) l;
        assertNotNull(menu, "the main frame has the tomography menu");

        SwingUtilities.invokeAndWait(menu.configItem::doClick);
        SwingUtilities.invokeAndWait(menu.processItem::doClick);
        TomographySolver solver = session.getSolver();
        // The solver is set up after the first two clicks and before the trace item is clicked;
        // the section values checked below follow from this call.
        solver.configure(0.0, 400.0, 0.0, 0.0, 0.0, 100.0, 20.0, 1000.0, 5.0);
        SwingUtilities.invokeAndWait(menu.traceItem::doClick);

        ModelListener[] setup = new ModelListener[1];
        TraceDelayUpdater[] updater = new TraceDelayUpdater[1];
        ModelGrid[] grid = new ModelGrid[1];
        // The component trees are walked on the event thread, where Swing state may be read.
        SwingUtilities.invokeAndWait(() -> {
            setup[0] = find(frame[0].getContentPane(), ModelListener.class);
            updater[0] = find(frame[0].getContentPane(), TraceDelayUpdater.class);
            grid[0] = find(frame[0].getContentPane(), ModelGrid.class);
        });
        assertNotNull(setup[0], "the tomography set-up is shown");
        assertNotNull(updater[0], "the delay updater is shown");
        assertNotNull(grid[0], "the velocity grid is shown");
        // the grid window shows the session's model: 1000 m/s at the top, 1500 m/s 100 m down
        assertEquals(1000.0f, grid[0].section.min, 1e-3f);
        assertEquals(1500.0f, grid[0].section.max, 1e-3f);
        assertEquals(21, grid[0].section.cells.length);
    }
}
