/*
 * Checks, through one shared main frame, that the project menu lists stored projects, opens one by
 * name and reloads it from its database, and that it shows the project tables with a working SQL
 * dialog. Setup writes two empty projects, alpha and beta, under a temporary home and then closes
 * the session, so the frame starts with no project open. Items that open modal dialogs are clicked
 * with invokeLater, and the test thread polls Window.getWindows() for the dialog, then polls the
 * RefractionSession singleton for the result. The find helper walks the component tree, and
 * ProjectDatabaseJobsTest uses it too.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;
import com.BrasaLin.Windows.JDBC.SqlQueryDialog;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * As the main frame joins them: the project menu shows the project chooser, opens a project and
 * reloads it; it shows the project tables as tabs, whose SQL dialog runs a statement on them.
 */
class ProjectJobsTest {

    /**
     * Building this object sets the single layout and registers it as the shared workstation data,
     * before the frame reads it.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static MainFrame frame;
    static ProjectMenu menu;

    @BeforeAll
    static void projectsOnDisk() throws Exception {
        Path home = Files.createTempDirectory("statics_projects");
        new Data().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        // Both projects must exist on disk for the open-by-name list to offer beta; closing the
        // session afterwards leaves the opening to the frame's menu.
        assertTrue(session.createProject("alpha"));
        assertTrue(session.createProject("beta"));
        session.closeProject();

        SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu candidate = bar.getMenu(i);
            if (candidate instanceof ProjectMenu)
                menu = (ProjectMenu) candidate;
        }
        assertNotNull(menu, "the main frame has the project menu");
    }

    /**
     * Tries up to 200 times at 50 ms, about ten seconds, and returns the first showing window of
     * the type, or null.
     */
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
    void projectChooserOpensThenAProjectOpensByNameAndReloads() throws Exception {
        // the program's chooser (ColumnSelectDialog with the project list) opens; its list reads a parameter file
        // whose name is hidden text, so the test cancels it
        SwingUtilities.invokeLater(menu.openItem::doClick);
        ColumnSelectDialog chooser = waitForWindow(ColumnSelectDialog.class);
        assertNotNull(chooser, "the project chooser opens");
        // invokeAndWait returns once the cancel has run, so the chooser is closed before the next
        // item is clicked.
        SwingUtilities.invokeAndWait(chooser.cancelButton::doClick);

        SwingUtilities.invokeLater(menu.openByNameItem::doClick);
        JDialog dialog = null;
        JOptionPane[] pane = new JOptionPane[1];
        // The project list is recognised as a showing JDialog whose first content component is a
        // JOptionPane; the array keeps the pane across passes and makes it reachable from the
        // lambda below.
        for (int wait = 0; wait < 200 && pane[0] == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
                    pane[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            Thread.sleep(50);
        }
        assertNotNull(pane[0], "the list of projects opens");
        assertTrue(java.util.Arrays.asList(pane[0].getSelectionValues()).contains("beta"));
        SwingUtilities.invokeAndWait(() -> {
            // The input value is set before the value, because setting the value is what ends the
            // option pane's dialog, and the chosen input is read after that.
            pane[0].setInputValue("beta");
            pane[0].setValue(JOptionPane.OK_OPTION);
        });
        RefractionSession session = RefractionSession.getInstance();
        // the project opens on the event thread: wait until its name and tables are there
        for (int wait = 0; wait < 200 && (!"beta".equals(session.getProjectName()) || session.shotTable() == null); wait++)
            Thread.sleep(50);
        assertEquals("beta", session.getProjectName());
        // A freshly created project has an empty shot table.
        assertEquals(0, session.shotTable().row_count());

        // reload: a change made to the stored tables is seen after the reload
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (8, 11, 21, 301)");
        // The row above was written straight to the database, not through the session's table;
        // after the reload, which invokeAndWait waits for, shotTable() must show exactly that row
        // with station 8.
        SwingUtilities.invokeAndWait(menu.reloadItem::doClick);
        Table_Abstract shots = session.shotTable();
        assertEquals(1, shots.row_count());
        assertEquals(8, shots.getInt(0, shots.column_indexOfColumn("station")));
    }

    @Test
    void job9and11_projectTablesShowAsTabsAndAStatementRunsOnThem() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // The project is opened on the session directly, not through the menu; the tables item
        // then shows the tables of whichever project is open.
        assertTrue(session.openProject("alpha"));
        SwingUtilities.invokeAndWait(menu.tablesItem::doClick);
        ProjectTablesPanel[] panel = new ProjectTablesPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame.getContentPane(), ProjectTablesPanel.class));
        assertNotNull(panel[0], "the tables panel is shown in the main frame");
        JTabbedPane tabs = panel[0].getTabs();
        assertTrue(tabs.indexOfTab("shots") >= 0 && tabs.indexOfTab("receivers") >= 0);
        // Each table tab must hold a DatabaseTabs component, checked here for shots.
        assertTrue(tabs.getComponentAt(tabs.indexOfTab("shots")) instanceof DatabaseTabs);

        // the SQL dialog of the panel runs a statement on the project database
        SwingUtilities.invokeLater(panel[0].sqlButton::doClick);
        SqlQueryDialog dialog = waitForWindow(SqlQueryDialog.class);
        assertNotNull(dialog, "the SQL dialog opens");
        // The statement field and the method that runs it are private, so they are reached by
        // reflection; the getDeclared calls look only on SqlQueryDialog itself.
        Field field = SqlQueryDialog.class.getDeclaredField("directSqlField");
        field.setAccessible(true);
        Method run = SqlQueryDialog.class.getDeclaredMethod("executeDirect");
        run.setAccessible(true);
        // Setting the text, running it and disposing the dialog happen in one event-thread task,
        // so the modal dialog is closed when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field.get(dialog)).setText("INSERT INTO receivers (station, x, y, elevation) VALUES (201, 5, 6, 290)");
                run.invoke(dialog);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            dialog.dispose();
        });
        // Polls for about five seconds until the receiver table shows a row, then checks that it
        // is the inserted station 201.
        for (int wait = 0; wait < 100 && session.receiverTable().row_count() == 0; wait++)
            Thread.sleep(50);
        assertEquals(1, session.receiverTable().row_count());
        assertEquals(201, session.receiverTable().getInt(0, session.receiverTable().column_indexOfColumn("station")));
    }

    /**
     * Depth-first search that returns the first component of the type in child order, or null; the
     * container passed in is not itself tested. The tests call it on the event thread, since it
     * reads live Swing components.
     */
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
}
