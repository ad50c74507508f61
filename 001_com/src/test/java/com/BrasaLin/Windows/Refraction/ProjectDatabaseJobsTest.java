/*
 * Drives the main frame's menus and the project tables panel through real Swing clicks, checking
 * that each action opens its window or shows its panel, and that two of them change the project.
 * One MainFrame is built once under a temporary home path, and the project and tables menus are
 * found by type in its menu bar and kept in static fields. Each test creates its own project
 * through the session singleton, clicks a button and polls Window.getWindows() for the dialog
 * type, then fills in and confirms the dialog through private fields reached by reflection. After
 * every test all windows but the frame are disposed.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.JDBC.ColumnAddDialog;
import com.BrasaLin.Windows.JDBC.JdbcTransferDialog;
import com.BrasaLin.Windows.JDBC.ListPickerDialog;
import com.BrasaLin.Windows.JDBC.NearestMatchDialog;
import com.BrasaLin.Windows.JDBC.NearestShotDialog;
import com.BrasaLin.Windows.JDBC.RowPickerDialog;
import com.BrasaLin.Windows.JDBC.TableAnalysisMenu;
import com.BrasaLin.Windows.JDBC.TableFillDialog;
import com.BrasaLin.Windows.JDBC.TraceScanPanel;
import com.BrasaLin.Windows.Refraction.Database.ApplyValuesDialog;
import com.BrasaLin.Windows.Refraction.Database.CoordinateTransformDialog;
import com.BrasaLin.Windows.Refraction.Database.DirectoryChooserDialog;
import com.BrasaLin.Windows.Refraction.Database.RefractionDialog;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * As the main frame joins them: the project menu's database submenu shows the geometry and model
 * tables and opens the edits of the project database (one of them selects a database subdirectory); the project
 * tables panel opens the table tools (one of them adds a column) and the tables menu the trace scan.
 */
class ProjectDatabaseJobsTest {

    /**
     * Building this object sets the single layout and registers it as the shared workstation data,
     * so it must be constructed before the MainFrame that reads these settings.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static MainFrame frame;
    static ProjectMenu menu;
    static TableAnalysisMenu tablesMenu;

    @BeforeAll
    static void mainFrame() throws Exception {
        // The home path points at a fresh temporary directory, so projects created by the tests
        // land there; it must be set before the frame or any project exists.
        new Data().setHomePath(Files.createTempDirectory("statics_projects").toString());
        // The frame is built on the event thread, and invokeAndWait returns only after it exists,
        // so the menu bar read below is complete.
        SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
        JMenuBar bar = frame.getJMenuBar();
        // Menus are matched by type, not by position or label; if either is missing, the asserts
        // below fail setup and with it every test in the class.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu candidate = bar.getMenu(i);
            if (candidate instanceof ProjectMenu)
                menu = (ProjectMenu) candidate;
            if (candidate instanceof TableAnalysisMenu)
                tablesMenu = (TableAnalysisMenu) candidate;
        }
        assertNotNull(menu, "the main frame has the project menu");
        assertNotNull(tablesMenu, "the main frame has the tables menu");
    }

    @AfterEach
    void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Every window except the shared frame is disposed on the event thread, so a dialog a
            // test left open cannot be matched by a later open() call.
            for (Window window : Window.getWindows())
                if (window != frame)
                    window.dispose();
        });
    }

    /** clicks the button later on the event thread and waits for the window it opens */
    static <T extends Window> T open(AbstractButton button, Class<T> type) throws Exception {
        // The click is queued with invokeLater, because a modal dialog opened by it would block an
        // invokeAndWait until it closed; the test thread polls for the window instead.
        SwingUtilities.invokeLater(button::doClick);
        // Tries up to 100 times at 50 ms, about five seconds, and returns the first showing window
        // of the type; null means it never showed, and the caller asserts on that.
        for (int wait = 0; wait < 100; wait++) {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing())
                    return type.cast(window);
            Thread.sleep(50);
        }
        return null;
    }

    static <T extends Window> void openAndClose(AbstractButton button, Class<T> type) throws Exception {
        T window = open(button, type);
        assertNotNull(window, type.getSimpleName() + " opens");
        // Disposing on the event thread ends a modal dialog's loop, which lets the queued click
        // that opened it return.
        SwingUtilities.invokeAndWait(window::dispose);
    }

    /**
     * The type must be the class that declares the field, since getDeclaredField does not search
     * superclasses; an unknown name throws NoSuchFieldException.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void geometryAndModelTablesShowInTheMainFrame() throws Exception {
        assertTrue(RefractionSession.getInstance().createProject("geometry"));
        // These items show widgets inside the frame rather than modal dialogs, so invokeAndWait
        // can click them and both widgets can then be looked up in the content pane.
        SwingUtilities.invokeAndWait(menu.geometryTablesItem::doClick);
        SwingUtilities.invokeAndWait(menu.modelTablesItem::doClick);
        SwingUtilities.invokeAndWait(() -> {
            assertNotNull(ProjectJobsTest.find(frame.getContentPane(), GeometryWidget.class));
            assertNotNull(ProjectJobsTest.find(frame.getContentPane(), ModelWidget.class));
        });
    }

    @Test
    void databaseEditsOpenAndASubdirectoryIsSelected() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("edits"));
        // A directory named second is made inside the new project, so the subdirectory chooser has
        // an entry to select.
        assertTrue(new File(session.projectPath(), "second").mkdir());
        openAndClose(menu.applyValuesItem, ApplyValuesDialog.class);
        openAndClose(menu.planeFitItem, CoordinateTransformDialog.class);
        openAndClose(menu.interpolateItem, RefractionDialog.class);

        DirectoryChooserDialog chooser = open(menu.subdirectoriesItem, DirectoryChooserDialog.class);
        assertNotNull(chooser, "the subdirectory dialog opens");
        SwingUtilities.invokeAndWait(() -> {
            // Reflection throws checked exceptions that a Runnable cannot declare, so they are
            // rethrown unchecked; invokeAndWait then surfaces them as an InvocationTargetException
            // and the test fails.
            try {
                ((JList<?>) field(chooser, DirectoryChooserDialog.class, "subdirectoryList")).setSelectedValue("second", false);
                ((AbstractButton) field(chooser, DirectoryChooserDialog.class, "selectButton")).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The choice may take effect after the click returns, so the current subdirectory name is
        // polled for about five seconds before the asserts.
        for (int wait = 0; wait < 100 && !"second".equals(session.getCurrentSubdirectoryName()); wait++)
            Thread.sleep(50);
        assertEquals("second", session.getCurrentSubdirectoryName());
        // Beyond the session's current subdirectory, the choice must also be stored in the project
        // parameters under KEY_SUBDIRECTORY.
        assertEquals("second", session.getParameters().string_get(RefractionSession.KEY_SUBDIRECTORY, ""), "the choice is saved");
    }

    @Test
    void tableToolsOpenAndAColumnIsAdded() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("tools"));
        SwingUtilities.invokeAndWait(menu.tablesItem::doClick);
        // A one-element array lets the lambda on the event thread hand the found panel back to the
        // test thread.
        ProjectTablesPanel[] panel = new ProjectTablesPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = ProjectJobsTest.find(frame.getContentPane(), ProjectTablesPanel.class);
            // The shots tab is made current before the tools are clicked; the column added at the
            // end is looked for in the shots table.
            panel[0].getTabs().setSelectedIndex(panel[0].getTabs().indexOfTab("shots"));
        });
        openAndClose(panel[0].goToButton, ListPickerDialog.class);
        openAndClose(panel[0].rowButton, RowPickerDialog.class);
        openAndClose(panel[0].copyColumnButton, JdbcTransferDialog.class);
        openAndClose(panel[0].nearestMatchButton, NearestMatchDialog.class);
        openAndClose(panel[0].nearestShotButton, NearestShotDialog.class);
        openAndClose(panel[0].fillButton, TableFillDialog.class);
        // The trace scan item is found by its label; if no item has that text, nothing is clicked
        // and the find below fails.
        for (int i = 0; i < tablesMenu.getItemCount(); i++) {
            JMenuItem item = tablesMenu.getItem(i);
            if ("Trace scan".equals(item.getText()))
                SwingUtilities.invokeAndWait(item::doClick);
        }
        SwingUtilities.invokeAndWait(() -> assertNotNull(ProjectJobsTest.find(frame.getContentPane(), TraceScanPanel.class)));

        ColumnAddDialog dialog = open(panel[0].addColumnButton, ColumnAddDialog.class);
        assertNotNull(dialog, "the column dialog opens");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(dialog, ColumnAddDialog.class, "nameField")).setText("Depth");
                ((AbstractButton) field(dialog, ColumnAddDialog.class, "okButton")).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The dialog is given Depth, but the wait looks for depth, so the test expects the shot
        // table to hold the new column under the lower-case name; it polls for about five seconds.
        for (int wait = 0; wait < 100 && !session.getColumnNames("shots", false).contains("depth"); wait++)
            Thread.sleep(50);
        assertTrue(session.getColumnNames("shots", false).contains("depth"), "the column is added to the shot table");
    }
}
