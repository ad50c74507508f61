/*
 * Drives the SEG-Y import through the main frame's menus, as a user would. It writes a small
 * two-shot SEG-Y file into a temporary home folder, finds the import item by its text, then fills
 * the wizard's pages and steps through them from the test thread with invokeAndWait. After the
 * new-project import it checks the opened project's tables. It then repeats the wizard for the
 * open-project import and inspects the progress dialog and its action owner through private
 * fields. A second test checks the dictionary page against an emptied dictionary. Every window
 * lookup polls Window.getWindows every 50 ms, at most 200 times, which is about ten seconds.
 */
package com.BrasaLin.Windows.Refraction.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Action.ActionOwner;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.TaskDialog;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the main frame joins it: the project menu's SEG-Y import opens the wizard; a SEG-Y file that the test
 * writes becomes a new project that opens with its shot, receiver and trace tables filled from the headers (the
 * header-to-column mapping), and a shot whose position disagrees between traces is reported as a conflict. The
 * import into the open project runs its action after the same wizard's pages.
 */
class SegyImportJobTest {

    /**
     * Sets the single-window layout and assigns itself to the inherited instance field; each test
     * builds one before it sets the home path, so the frame and session it creates use that
     * folder.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Header table name, used as the group of every dictionary entry that writeSegy adds.
     */
    static final String G = Segy.headerTableName;

    /** two shots (source points 11, 12) of three traces each, receivers 100 m apart; one trace of shot 12 disagrees */
    static Path writeSegy(Path dir) throws Exception {
        // Traces carry 20 samples at interval 2.0; prepareFile is called once, before any ensemble
        // is appended.
        Segy_Exporter exporter = new Segy_Exporter();
        exporter.fileName = dir.resolve("line.sgy").toString();
        exporter.sampleCount = 20;
        exporter.sampleInterval = 2.0f;
        exporter.headerLines.add("import test");
        exporter.prepareFile();
        // Shot 0 gets source point 11 at x = 1000 and shot 1 gets 12 at x = 1050, except its third
        // trace (t == 2), which is placed at 1050 + 30 = 1080: the disagreeing position.
        for (int shot = 0; shot < 2; shot++) {
            Ensemble ensemble = new Ensemble();
            // Each ensemble builds its own dictionary; the returned indices are the header slots
            // written below.
            int sp = ensemble.dictionary().addEntry(G, "SOURCE_POINT", DataType.Int);
            int sx = ensemble.dictionary().addEntry(G, "SOURCE_X", DataType.Double);
            int sy = ensemble.dictionary().addEntry(G, "SOURCE_Y", DataType.Double);
            int rx = ensemble.dictionary().addEntry(G, "RECEIVER_X", DataType.Double);
            int ry = ensemble.dictionary().addEntry(G, "RECEIVER_Y", DataType.Double);
            for (int t = 0; t < 3; t++) {
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(sp, 11 + shot);
                trace.header().putDouble(sx, 1000 + 50 * shot + (shot == 1 && t == 2 ? 30 : 0));
                trace.header().putDouble(sy, 2000);
                // Receiver x = 900 + 100 * (t + shot): 900, 1000, 1100 for shot 11 and 1000, 1100,
                // 1200 for shot 12, so six traces share four receiver positions.
                trace.header().putDouble(rx, 900 + 100 * (t + shot));
                trace.header().putDouble(ry, 2000);
                // Twenty zero samples, which matches the exporter's sampleCount.
                trace.data().insertArray(new float[20], 20);
                trace.data().setSampleInterval(2.0f);
            }
            exporter.appendEnsemble(ensemble, false);
        }
        return dir.resolve("line.sgy");
    }

    /**
     * Depth-first search that tests the root itself first, returns the first match in component
     * order, and gives null when none is found.
     */
    static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * notThis lets a later wait skip a window that is still showing from an earlier step, such as
     * the first wizard; the method returns null after about ten seconds without a match.
     */
    static <T extends Window> T waitForWindow(Class<T> type, Window notThis) throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing() && window != notThis)
                    return type.cast(window);
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Recurses through getSubElements and matches the exact item text, so it also reaches items
     * inside submenus and popup menus.
     */
    static JMenuItem findItem(javax.swing.MenuElement menu, String text) {
        for (javax.swing.MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()))
                return (JMenuItem) element;
            JMenuItem found = findItem(element, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Looks the field up on the declaring class passed in, not on the owner's runtime class, so
     * private fields of a superclass can be read.
     */
    static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void segyFileBecomesANewProjectWithItsTables() throws Exception {
        Path home = Files.createTempDirectory("segy_import");
        new Data().setHomePath(home.toString());
        Path segy = writeSegy(home);

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuItem importItem = null;
        JMenuBar bar = frame[0].getJMenuBar();
        // Only the direct items of each top-level menu are checked; getItem gives null for entries
        // that are not menu items, such as separators, hence the null check.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int k = 0; menu != null && k < menu.getItemCount(); k++)
                if (menu.getItem(k) != null && "Import SEG-Y into a new project...".equals(menu.getItem(k).getText()))
                    importItem = menu.getItem(k);
        }
        assertNotNull(importItem, "the project menu offers the SEG-Y import");
        // invokeLater keeps the test thread free while the click runs, so it can poll for the
        // wizard.
        SwingUtilities.invokeLater(importItem::doClick);
        WizardDialog wizard = waitForWindow(WizardDialog.class, null);
        assertNotNull(wizard, "the wizard opens");

        // the user's inputs: the file, the dictionary (saved beside it), the project name
        @SuppressWarnings("unchecked")
        ArrayList<WizardDialog.WizardStep> steps = (ArrayList<WizardDialog.WizardStep>) field(wizard, WizardDialog.class, "steps");
        // The first page's component keeps the shared import settings in its private field named
        // wizard; that field is read from the component's own class.
        Component first = steps.get(0).component;
        SegyImportSettings settings = (SegyImportSettings) field(first, first.getClass(), "wizard");
        JButton next = (JButton) field(wizard, WizardDialog.class, "nextButton");
        SwingUtilities.invokeAndWait(() -> {
            ArrayList<String> names = new ArrayList<>();
            names.add(segy.toString());
            find(first, FileListPanel.class).setFileNames(names, true);
            // The dictionary file is placed beside the SEG-Y file in the home folder.
            settings.dictionary.setFileName(home.resolve("line.sgyd").toString());
            // Any page with a path widget gets the project name line1, whichever page it sits on.
            for (WizardDialog.WizardStep step : steps) {
                PathSelectWidget path = find(step.component, PathSelectWidget.class);
                if (path != null)
                    path.setPath("line1");
            }
        });
        // One Next click per page; the last click is the one that finishes the wizard.
        for (int page = 0; page < steps.size(); page++)
            SwingUtilities.invokeAndWait(next::doClick);
        assertTrue(wizard.finished, "every page lets the wizard go on");

        // the import reports, then the project is the open one
        JDialog report = waitForWindow(JDialog.class, wizard);
        assertNotNull(report, "the import reports its result");
        JOptionPane pane = find(report.getContentPane(), JOptionPane.class);
        // Setting the value answers the report as OK, which lets the import continue to open the
        // project.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));

        RefractionSession session = RefractionSession.getInstance();
        assertEquals("line1", session.getProjectName());
        Table_Abstract shots = session.shotTable();
        assertEquals(2, shots.row_count());
        int station = shots.column_indexOfColumn("station");
        int x = shots.column_indexOfColumn("x");
        assertEquals(11, shots.getInt(0, station));
        assertEquals(1000.0, shots.getDouble(0, x), 1e-6);
        // Shot 12's row takes x = 1050 from its first trace, not the 1080 of its third trace.
        assertEquals(1050.0, shots.getDouble(1, x), 1e-6, "the first trace of a shot gives its row");
        // receivers at 900, 1000, 1100, 1200: four stations from four positions
        assertEquals(4, session.receiverTable().row_count());
        assertTrue(session.hasTable("traces"));
        // The traces table is read straight from the project database, one row per trace: 2 shots
        // of 3 traces.
        Table_Abstract traces = session.getDatabase().queryTable("traces", "SELECT * FROM traces", 0);
        assertEquals(6, traces.row_count());
        // the disagreeing trace of shot 12 is a conflict, kept in the project folder
        assertTrue(Files.exists(Path.of(session.projectPath(), "shot_conflicts.txt")));

        // adding files to the open project: the same wizard's file and dictionary pages, then the import action runs
        // through the action framework; it stops at its first settings key, which is hidden text, before it reads a file
        JMenuItem addItem = findItem(bar, "Add SEG-Y files to the open project...");
        assertNotNull(addItem, "the project menu offers the import into the open project");
        SwingUtilities.invokeLater(addItem::doClick);
        // The first wizard is excluded so that a window left from the earlier import is not picked
        // up again.
        WizardDialog addWizard = waitForWindow(WizardDialog.class, wizard);
        assertNotNull(addWizard, "the wizard opens");
        @SuppressWarnings("unchecked")
        ArrayList<WizardDialog.WizardStep> addSteps = (ArrayList<WizardDialog.WizardStep>) field(addWizard, WizardDialog.class, "steps");
        Component addFirst = addSteps.get(0).component;
        SegyImportSettings addSettings = (SegyImportSettings) field(addFirst, addFirst.getClass(), "wizard");
        JButton addNext = (JButton) field(addWizard, WizardDialog.class, "nextButton");
        SwingUtilities.invokeAndWait(() -> {
            ArrayList<String> names = new ArrayList<>();
            names.add(segy.toString());
            find(addFirst, FileListPanel.class).setFileNames(names, true);
            addSettings.dictionary.setFileName(home.resolve("line.sgyd").toString());
        });
        for (int page = 0; page < addSteps.size(); page++)
            SwingUtilities.invokeAndWait(addNext::doClick);
        assertTrue(addWizard.finished, "every page lets the wizard go on");
        TaskDialog task = waitForWindow(TaskDialog.class, null);
        assertNotNull(task, "the action runs with the progress dialog");
        // The private worker field holds the ActionOwner that runs the queued actions.
        ActionOwner owner = (ActionOwner) field(task, TaskDialog.class, "worker");
        JButton close = (JButton) field(task, TaskDialog.class, "closeButton");
        // The close button is enabled only once the task has ended, so the wait polls it for up to
        // ten seconds before checking isFinished.
        for (int wait = 0; wait < 200 && !close.isEnabled(); wait++)
            Thread.sleep(50);
        assertTrue(owner.isFinished());
        // the finished task's dialog shows its results until it is closed
        assertTrue(task.isShowing());
        // Clicking close disposes the dialog, which is why it is no longer displayable afterwards.
        SwingUtilities.invokeAndWait(close::doClick);
        assertFalse(task.isDisplayable());
        @SuppressWarnings("unchecked")
        java.util.List<BaseAction> ran = (java.util.List<BaseAction>) field(owner, ActionOwner.class, "actions");
        assertTrue(ran.get(0) instanceof SegyImportAction);
        // Disposes the frame so no window from this test remains for the next one's lookups.
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }

    @Test
    void aDictionaryWithoutTheShotAndReceiverCoordinatesKeepsTheDictionaryPage() throws Exception {
        Path home = Files.createTempDirectory("segy_dictionary");
        new Data().setHomePath(home.toString());
        // Fresh settings whose dictionary is emptied by removeAll; a valid file name alone is then
        // not enough, because without the shot and receiver coordinate entries the page cannot
        // advance.
        SegyImportSettings settings = new SegyImportSettings();
        settings.dictionary.removeAll();
        settings.dictionary.setFileName(home.resolve("empty.sgyd").toString());
        assertTrue(settings.dictionary.isFileNameValid());
        assertFalse(new SegyImportPage(settings).canAdvance(), "a dictionary that is not pre-stack is refused");
    }
}
