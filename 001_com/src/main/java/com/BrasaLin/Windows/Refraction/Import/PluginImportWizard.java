/*
 * Runs a three-page wizard that turns files read by a format plug-in into a new project. All pages
 * share one SegyImportSettings object: the file page fills its header names, the other pages read
 * and fill it, and importProject reads the finished settings. showDialog is the entry point. It
 * builds the dialog through createDialog, shows it, and imports only when the user finished. It
 * then reports the outcome, or failureReason, in a message box.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.ImportOptionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFilePage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportWizard;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The import through a format plug-in, opened from the project menu: the first page is the SEG-Y wizard's
 * file list without its SEG-Y check (Next is refused while the list is empty; leaving it sets the settings' files),
 * then the plug-in import page ({@link ImportWizardPanel}) reads those files through the current plug-in of
 * {@link PluginManager}; the SEG-Y wizard's options page names the project. Without a plug-in the user is told so
 * and nothing opens. When the user finishes, a new project of that name is made as the SEG-Y wizard makes one:
 * the plug-in's header groups named as the project's shot and receiver tables fill those tables (keyed by
 * station), and each trace becomes a row of the trace table (its {@link SegyImportWizard#TRACE_TABLE} headers,
 * its shot and receiver station).
 */
public class PluginImportWizard {

    public static final String NO_PLUGIN = "No format plug-in is installed: the plug-in import needs one.";

    protected final SegyImportSettings settings = new SegyImportSettings();
    protected WizardDialog dialog;
    /** what went wrong in the last import (null when it succeeded) */
    public String failureReason;

    /** the current plug-in, null when none is installed */
    public static IPlugin currentPlugin() {
        try {
            // Any failure to reach the plug-in manager is reported and treated as having no
            // plug-in.
            return PluginManager.singleton().currentPlugin();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /** the wizard with the file and plug-in pages, or null (after telling the user) when there is no plug-in */
    public WizardDialog createDialog() {
        if (currentPlugin() == null) {
            JOptionPane.showMessageDialog(null, NO_PLUGIN, "Plug-in import", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        ArrayList<WizardDialog.WizardStep> steps = new ArrayList<>();
        steps.add(new WizardDialog.WizardStep(new SegyFilePage(settings) {
            // Overriding scanFiles with an empty body leaves the file list as the user built it;
            // the SEG-Y page's own scan is not run.
            @Override
            protected void scanFiles() {
                // any file: the plug-in page keeps those the plug-in accepts
            }
        }, "Files to import", "files"));
        steps.add(new WizardDialog.WizardStep(new ImportWizardPanel(settings), "Files read by the plug-in", "plugin"));
        steps.add(new WizardDialog.WizardStep(new ImportOptionsPage(settings), "Project and options", "options"));
        dialog = new WizardDialog(steps, "Import through a format plug-in", 900, 650, true);
        return dialog;
    }

    /** shows the wizard; when the user finishes it, imports and tells whether that worked */
    public void showDialog() {
        try {
            WizardDialog wizard = createDialog();
            if (wizard == null)
                return;
            wizard.showDialog();
            // Only a finished wizard leads to an import; otherwise the method returns without any
            // message.
            if (!wizard.finished)
                return;
            if (importProject())
                JOptionPane.showMessageDialog(null, "Project " + settings.name + " was made from "
                        + settings.headerNames.size() + " file(s) read by the plug-in.");
            else
                JOptionPane.showMessageDialog(null, "The import failed: " + failureReason, "Plug-in import",
                        JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Makes the project named in the settings from the settings' files, read through the current plug-in; the
     * project is left open in the session. False (with {@link #failureReason}) when there is no plug-in, no file, no
     * name, the project exists or the plug-in cannot read a file.
     */
    public boolean importProject() {
        // The reason from an earlier run is cleared first, so after a true result failureReason is
        // null.
        failureReason = null;
        try {
            // The checks run in this order, and the first that fails gives the reason: the
            // plug-in, then the files, then the project name.
            IPlugin plugin = currentPlugin();
            if (plugin == null)
                return fail(NO_PLUGIN);
            if (settings.headerNames == null || settings.headerNames.isEmpty())
                return fail("no files were chosen");
            if (settings.name == null || settings.name.isBlank())
                return fail("no project name was given");
            Table_Memory shots = new Table_Memory(RefractionSession.SHOT_TABLE);
            Table_Memory receivers = new Table_Memory(RefractionSession.RECEIVER_TABLE);
            Table_Memory traces = new Table_Memory(SegyImportWizard.TRACE_TABLE);
            TableParser shotParser = new TableParser(shots), receiverParser = new TableParser(receivers);
            // Both parsers key their tables on the first of the session's station columns.
            shotParser.keyColumnName = RefractionSession.STATION_COLUMNS[0];
            receiverParser.keyColumnName = RefractionSession.STATION_COLUMNS[0];
            for (String path : settings.headerNames) {
                // Files are checked one by one as they are read. A file the plug-in rejects stops
                // the import there, with the earlier files' rows gathered only in memory, and no
                // project is written.
                if (!plugin.quickCheckFile(path))
                    return fail("the plug-in cannot read " + path);
                plugin.openDataset(path);
                // The try/finally closes each opened dataset on every exit, including the early
                // return when the headers cannot be read and any exception thrown while reading.
                try {
                    if (!plugin.populateDictionary(settings.invert))
                        return fail("the plug-in cannot read the headers of " + path);
                    while (true) {
                        // Each ensemble is built on a new exact copy of the plug-in's dictionary
                        // rather than on the plug-in's own dictionary.
                        Ensemble ensemble = new Ensemble(plugin.getDictionary().createExactCopy());
                        // Reading stops at the first call that returns zero or less or that yields
                        // no trace. Every ensemble before it goes to both parsers and to the trace
                        // table.
                        if (plugin.readEnsemble(ensemble) <= 0 || ensemble.traceCount() < 1)
                            break;
                        shotParser.handleEnsemble(ensemble);
                        receiverParser.handleEnsemble(ensemble);
                        appendTraces(ensemble, traces);
                    }
                } finally {
                    plugin.closeDataset(path);
                }
            }
            // writeProject gets the filled tables, the parsers and a note with the file and trace
            // counts. A null reason means success; any other text becomes failureReason.
            String reason = SegyImportWizard.writeProject(settings.name, shots, receivers, traces, shotParser,
                    receiverParser, "imported " + settings.headerNames.size() + " file(s) through a plug-in, "
                            + traces.row_count() + " traces");
            return reason == null ? true : fail(reason);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // An exception is reported and its message becomes the reason, so the method returns
            // false rather than throwing.
            return fail(e.getMessage());
        }
    }

    /**
     * Records the reason and returns false, so that a check can end the import with return
     * fail(...).
     */
    protected boolean fail(String reason) {
        failureReason = reason;
        return false;
    }

    /** one row a trace: the plug-in's trace-table headers, and the shot and receiver station it belongs to */
    protected static void appendTraces(Ensemble ensemble, Table_Abstract traces) throws Exception {
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        // The dictionary's trace-table entries give the headers to copy. Each is matched to a
        // column of the trace table through SegyImportWizard.column, and the shot and receiver
        // station columns are matched as Int. This happens once per ensemble, before any trace is
        // written.
        ArrayList<EnsembleHeaderDictionary.Entry> entries = dictionary.getListOfColumns(SegyImportWizard.TRACE_TABLE);
        int shotEntry = entryIndex(dictionary, RefractionSession.SHOT_TABLE);
        int receiverEntry = entryIndex(dictionary, RefractionSession.RECEIVER_TABLE);
        int[] columns = new int[entries.size()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = SegyImportWizard.column(traces, entries.get(i).value, entries.get(i).type);
        int shotColumn = SegyImportWizard.column(traces, SegyImportWizard.TRACE_SHOT, DataType.Int);
        int receiverColumn = SegyImportWizard.column(traces, SegyImportWizard.TRACE_RECEIVER, DataType.Int);
        for (int t = 0; t < ensemble.traceCount(); t++) {
            com.SoldeBex.Data.Column_Abstract header = ensemble.trace(t).header();
            // Every trace adds one row; each listed header is copied as a double from the header
            // position of its entry.
            int row = traces.row_increment();
            for (int i = 0; i < columns.length; i++)
                traces.putDouble(row, columns[i], header.getDouble(entries.get(i).index));
            // The stations are copied as longs, and only when the dictionary has a station entry
            // for that table; otherwise that column of the row is left as it was made.
            if (shotEntry >= 0)
                traces.putLong(row, shotColumn, header.getLong(shotEntry));
            if (receiverEntry >= 0)
                traces.putLong(row, receiverColumn, header.getLong(receiverEntry));
        }
    }

    /** the dictionary's station entry of the shot or receiver table, -1 when it has none */
    protected static int entryIndex(EnsembleHeaderDictionary dictionary, String table) throws Exception {
        String station = RefractionSession.STATION_COLUMNS[0];
        // containsEntry is checked first, so a dictionary without the station entry gives -1, and
        // getEntryIndex is never asked for it.
        return dictionary.containsEntry(table, station) ? dictionary.getEntryIndex(table, station) : -1;
    }

    public SegyImportSettings getSettings() {
        return settings;
    }
}
