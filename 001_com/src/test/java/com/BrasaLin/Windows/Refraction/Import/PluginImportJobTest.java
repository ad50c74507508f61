/*
 * Tests the project menu's import through a format plug-in. With no current plug-in, the click
 * shows a "No format plug-in" message and no wizard. In the second test a jar holding LinePlugin
 * is written and loaded, and the loaded plug-in is set into the manager by reflection. The wizard
 * is then driven with one data file and a project name, and the resulting tables are checked
 * against what the plug-in read. The finally block resets the manager's plug-in to null, so the
 * first test holds whichever order the two run in.
 */
package com.BrasaLin.Windows.Refraction.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Refraction.ProjectMenu;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Plugins.PluginClassLoader;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the project menu joins it: the import through a format plug-in needs the current plug-in of the plug-in
 * manager; with none installed the user is told so and no wizard opens. With a plug-in, the files are chosen on the
 * wizard's first page, and the finished wizard makes a project of the values the plug-in reads from them.
 */
class PluginImportJobTest {

    @Test
    void withoutAPluginTheImportSaysSo() throws Exception {
        // Precondition for the message path: the manager holds no plug-in here.
        assertNull(PluginImportWizard.currentPlugin());
        final JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            ProjectMenu menu = new ProjectMenu(new JMenuBar());
            // Items are matched by their text, and getItem returns null at separators, hence the
            // null check.
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i) != null && "Import through a format plug-in...".equals(menu.getItem(i).getText()))
                    item[0] = menu.getItem(i);
        });
        assertNotNull(item[0]);
        // invokeLater, because the message dialog blocks until it is closed.
        SwingUtilities.invokeLater(item[0]::doClick);

        JDialog message = SegyImportJobTest.waitForWindow(JDialog.class, null);
        assertNotNull(message);
        JOptionPane pane = SegyImportJobTest.find(message.getContentPane(), JOptionPane.class);
        assertTrue(String.valueOf(pane.getMessage()).contains("No format plug-in"));
        SwingUtilities.invokeAndWait(message::dispose);
        // The pause gives a wrongly opened wizard time to show before the check that none is
        // showing.
        Thread.sleep(200);
        for (Window window : Window.getWindows())
            assertTrue(!(window instanceof WizardDialog) || !window.isShowing());
    }

    /** A format plug-in of text files, one trace a line: shot station, shot x, receiver station, receiver x. */
    public static class LinePlugin implements IPlugin {
        /**
         * The dictionary is reused across datasets; lines holds the file opened by openDataset and
         * next is the index of the next unread line.
         */
        final EnsembleHeaderDictionary dictionary = new EnsembleHeaderDictionary();
        List<String> lines;
        int next;

        public void addFBPTraceHeaderValues(Ensemble ensemble) {
        }

        public IPluginConfigService getConfigService() {
            return null;
        }

        public void setConfigService(IPluginConfigService service) {
        }

        public boolean quickCheckFile(String path) {
            return path.endsWith(".line");
        }

        public void openDataset(String path) throws Exception {
            lines = Files.readAllLines(Path.of(path));
            next = 0;
        }

        public void closeDataset(String path) {
            lines = null;
        }

        /**
         * Clearing first means every call rebuilds the same dictionary: station (Int) and x
         * (Double) for shots and receivers, and offset for traces. The invert flag is not used.
         */
        public boolean populateDictionary(boolean invert) throws Exception {
            dictionary.clear();
            for (String table : new String[] { RefractionSession.SHOT_TABLE, RefractionSession.RECEIVER_TABLE }) {
                dictionary.addEntry(table, "station", DataType.Int);
                dictionary.addEntry(table, "x", DataType.Double);
            }
            dictionary.addEntry("traces", "offset", DataType.Double);
            return true;
        }

        public EnsembleHeaderDictionary getDictionary() {
            return dictionary;
        }

        /** the traces of the next shot */
        public long readEnsemble(Ensemble ensemble) throws Exception {
            long bytes = 0;
            String shot = null;
            while (next < lines.size()) {
                // Fields after trimming and splitting on runs of whitespace: shot station, shot x,
                // receiver station, receiver x; a line with fewer than four fails.
                String[] v = lines.get(next).trim().split("\\s+");
                if (shot != null && !shot.equals(v[0]))
                    break;
                shot = v[0];
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putLong(dictionary.getEntryIndex(RefractionSession.SHOT_TABLE, "station"), Long.parseLong(v[0]));
                trace.header().putDouble(dictionary.getEntryIndex(RefractionSession.SHOT_TABLE, "x"), Double.parseDouble(v[1]));
                trace.header().putLong(dictionary.getEntryIndex(RefractionSession.RECEIVER_TABLE, "station"), Long.parseLong(v[2]));
                trace.header().putDouble(dictionary.getEntryIndex(RefractionSession.RECEIVER_TABLE, "x"), Double.parseDouble(v[3]));
                // Offset is receiver x minus shot x, for example 200 − 50 = 150 for the last
                // trace.
                trace.header().putDouble(dictionary.getEntryIndex("traces", "offset"),
                        Double.parseDouble(v[3]) - Double.parseDouble(v[1]));
                // The + 1 counts the line's newline.
                bytes += lines.get(next++).length() + 1;
            }
            return bytes;
        }

        public Table_Memory getHeaderTable() {
            return new Table_Memory();
        }

        public void resetTrackers() {
        }

        public int getIndexShotLine() {
            return -1;
        }

        public int getIndexReceiverLine() {
            return -1;
        }

        public void addAdditionalHeader(String type, String headerName, String key) {
        }
    }

    @Test
    void theFinishedWizardMakesAProjectFromTheFilesThePluginReads() throws Exception {
        Path home = Files.createTempDirectory("plugin_import");
        SharedApplicationData.singleton().setHomePath(home.toString());
        Path data = home.resolve("day1.line");
        // Two shots, at stations 1 (x 0) and 2 (x 50), over receivers 10, 11 and 12: five traces
        // in all.
        Files.writeString(data, "1 0 10 100\n1 0 11 150\n2 50 10 100\n2 50 11 150\n2 50 12 200\n");

        // the plug-in jar, loaded by the program's plug-in class loader; the manager's own loading builds the jar's
        // path with its plug-in file suffix, which is hidden text, so the test hands the manager the loaded plug-in
        Manifest manifest = new Manifest();
        // Manifest writes no main attributes without a Manifest-Version, which would drop the
        // plug-in class attribute.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(PluginClassLoader.PLUGIN_CLASS_ATTRIBUTE, LinePlugin.class.getName());
        Path jar = home.resolve("line.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            // The entry path comes from the class name, and the class bytes are copied from the
            // test classpath into the jar.
            String entry = LinePlugin.class.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            try (InputStream in = LinePlugin.class.getClassLoader().getResourceAsStream(entry)) {
                in.transferTo(out);
            }
        }
        java.lang.reflect.Field current = PluginManager.class.getDeclaredField("plugin");
        current.setAccessible(true);
        // try-with-resources closes the loader after the wizard has run, and the finally block
        // clears the manager's plug-in.
        try (PluginClassLoader loader = new PluginClassLoader(jar.toUri().toURL())) {
            current.set(PluginManager.singleton(), loader.loadPlugin());
            final JMenuItem[] item = new JMenuItem[1];
            SwingUtilities.invokeAndWait(() -> {
                ProjectMenu menu = new ProjectMenu(new JMenuBar());
                for (int i = 0; i < menu.getItemCount(); i++)
                    if (menu.getItem(i) != null && "Import through a format plug-in...".equals(menu.getItem(i).getText()))
                        item[0] = menu.getItem(i);
            });
            SwingUtilities.invokeLater(item[0]::doClick);
            WizardDialog wizard = SegyImportJobTest.waitForWindow(WizardDialog.class, null);
            assertNotNull(wizard, "the wizard opens");

            // the user's inputs: the file on the first page's file list (Next is refused while it is empty), the name
            @SuppressWarnings("unchecked")
            ArrayList<WizardDialog.WizardStep> steps = (ArrayList<WizardDialog.WizardStep>) SegyImportJobTest.field(wizard, WizardDialog.class, "steps");
            FileListPanel files = SegyImportJobTest.find(steps.get(0).component, FileListPanel.class);
            PathSelectWidget name = SegyImportJobTest.find(wizard.getContentPane(), PathSelectWidget.class);
            JButton next = (JButton) SegyImportJobTest.field(wizard, WizardDialog.class, "nextButton");
            // Next with an empty file list must be refused, leaving the wizard on step 0.
            SwingUtilities.invokeAndWait(next::doClick);
            assertEquals(0, SegyImportJobTest.field(wizard, WizardDialog.class, "index"));
            SwingUtilities.invokeAndWait(() -> {
                // The file list and the project name are set on the edt before the wizard moves
                // on.
                files.setFileNames(new ArrayList<>(List.of(data.toString())), true);
                name.setPath("plugged");
            });
            // One Next per step takes the wizard past its last page, so it finishes.
            for (int step = 0; step < steps.size(); step++)
                SwingUtilities.invokeAndWait(next::doClick);
            assertTrue(wizard.finished);

            JDialog report = SegyImportJobTest.waitForWindow(JDialog.class, wizard);
            assertNotNull(report, "the import reports its result");
            JOptionPane pane = SegyImportJobTest.find(report.getContentPane(), JOptionPane.class);
            assertTrue(String.valueOf(pane.getMessage()).contains("was made"), String.valueOf(pane.getMessage()));
            // Answering OK closes the report dialog.
            SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));

            RefractionSession session = RefractionSession.getInstance();
            assertEquals("plugged", session.getProjectName());
            // Shots are stations 1 and 2, receivers are 10, 11 and 12, and each of the five lines
            // is a trace.
            assertEquals(2, session.shotTable().row_count());
            assertEquals(3, session.receiverTable().row_count());
            Table_Abstract traces = session.getDatabase().queryTable("traces", "SELECT * FROM traces", 0);
            assertEquals(5, traces.row_count());
            // values the plug-in read: the second shot's x, and a trace's offset (receiver x less shot x)
            Table_Abstract shots = session.shotTable();
            // Shot row 1 is the second shot (x 50), and trace row 4 is the last line, whose offset
            // is 200 − 50 = 150.
            assertEquals(50.0, shots.getDouble(1, shots.column_indexOfColumn("x")), 1e-9);
            assertEquals(150.0, traces.getDouble(4, traces.column_indexOfColumn("offset")), 1e-9);
        } finally {
            current.set(PluginManager.singleton(), null);
        }
    }
}
