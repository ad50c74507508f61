/*
 * Drives the SEG-Y import. createDialog builds the page list over one shared SegyImportSettings,
 * showDialog runs it, and importProject turns the chosen files into a project. The import reads
 * each file in blocks of traces and maps header words onto project columns in each block's
 * ensemble. It feeds each block to a shot parser and a receiver parser that build those tables,
 * and appends one trace row per trace. writeProject then stores the three tables. Failures come
 * back as false with failureReason set, and the conflict counts stay on the wizard for the caller
 * to read.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The SEG-Y import wizard: its pages (files, header dictionary, dictionary check, header columns and words, project
 * name and options, refraction options) fill one {@link SegyImportSettings}; when the user finishes, a new refraction
 * project is made with that name and its shot, receiver and trace tables are filled from the trace headers of the
 * files; the project is then the open one of the session. The same pages also precede the import actions that the
 * project menu runs ({@link #showDialog(BaseAction, boolean)}).
 * <p>
 * Header words go to the project columns as {@link #SHOT_MAPPING} and {@link #RECEIVER_MAPPING} say. Shots are keyed
 * by their source point number; receivers, which standard SEG-Y headers do not number, get their station number from
 * their position (positions within {@link #RECEIVER_CELL} of each other are one station). Traces whose values
 * disagree with the first row of their shot or receiver are counted as conflicts ({@link TableParser}).
 */
public class SegyImportWizard {

    /** project column ← SEG-Y header word, for the shot table */
    public static final String[][] SHOT_MAPPING = {
            { "station", "SOURCE_POINT" }, { "x", "SOURCE_X" }, { "y", "SOURCE_Y" }, { "elevation", "SOURCE_ELEVATION" } };
    /** project column ← SEG-Y header word, for the receiver table (the station is given by position) */
    public static final String[][] RECEIVER_MAPPING = {
            { "station", null }, { "x", "RECEIVER_X" }, { "y", "RECEIVER_Y" }, { "elevation", "RECEIVER_ELEVATION" } };
    /** name of the table with one row a trace */
    public static final String TRACE_TABLE = "traces";
    /** columns of the trace table besides the SEG-Y header words */
    public static final String TRACE_FILE = "file_id", TRACE_SHOT = "shot", TRACE_RECEIVER = "receiver";
    /** size of the position cell that makes one receiver station */
    public static final double RECEIVER_CELL = 1.0;
    /** traces read at a time */
    protected static final int BLOCK = 500;

    /**
     * Shared by all pages and by the import; the constructor seeds its dictionary before any page
     * reads it.
     */
    protected final SegyImportSettings settings = new SegyImportSettings();
    protected WizardDialog dialog;
    /** what went wrong in the last import (null when it succeeded) */
    public String failureReason;
    /** conflicts found in the shot and receiver tables by the last import */
    public long shotConflicts, receiverConflicts;

    public SegyImportWizard() {
        // The default entries are added once, so the pages start from the standard header words.
        settings.dictionary.addDefaultEntries();
    }

    public SegyImportSettings getSettings() {
        return settings;
    }

    /** the dialog with the wizard's pages, in the order the user goes through them */
    public WizardDialog createDialog() {
        return createDialog(true);
    }

    /**
     * The dialog with the wizard's pages: files, dictionary (its check with a preview of the files, the header
     * columns and further header words), then, for a new project, its name and options.
     */
    public WizardDialog createDialog(boolean newProject) {
        ArrayList<WizardDialog.WizardStep> steps = new ArrayList<>();
        steps.add(new WizardDialog.WizardStep(new SegyFilePage(settings), "SEG-Y files", "files"));
        steps.add(new WizardDialog.WizardStep(new SegyImportPage(settings), "Header dictionary", "dictionary"));
        steps.add(new WizardDialog.WizardStep(new SegyImportWizardPage(settings), "Dictionary check and preview", "check"));
        steps.add(new WizardDialog.WizardStep(new SegyColumnsPage(settings), "Header columns", "columns"));
        steps.add(new WizardDialog.WizardStep(new DictionaryColumnsPanel(Segy.headerTableName, settings), "Header words", "words"));
        // Adding files to an open project skips the naming and refraction pages, since that
        // project already exists.
        if (newProject) {
            steps.add(new WizardDialog.WizardStep(new ImportOptionsPage(settings), "Project and options", "options"));
            steps.add(new WizardDialog.WizardStep(new RefractionWizardPage(settings), "Refraction options", "refraction"));
        }
        dialog = new WizardDialog(steps, newProject ? "Import SEG-Y into a new project" : "Add SEG-Y files to the open project",
                900, 650, true);
        return dialog;
    }

    /**
     * Shows the pages (see {@link #createDialog(boolean)}); when the user finishes them, runs the import action
     * through the session's action framework. True when the action succeeded.
     */
    public boolean showDialog(BaseAction action, boolean newProject) {
        try {
            createDialog(newProject).showDialog();
            // The && means a cancelled wizard never reaches runAction.
            return dialog.finished && RefractionSession.getInstance().runAction(action);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /** shows the wizard; when the user finishes it, imports and tells whether that worked */
    public void showDialog() {
        try {
            createDialog().showDialog();
            if (!dialog.finished)
                return;
            // importProject reports failure by returning false with failureReason set, so the
            // error message can quote it.
            if (importProject())
                JOptionPane.showMessageDialog(null, "Project " + settings.name + " was made from "
                        + settings.headerNames.size() + " SEG-Y file(s).");
            else
                JOptionPane.showMessageDialog(null, "The import failed: " + failureReason, "SEG-Y import",
                        JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Makes the project named in the settings and fills its tables from the settings' files; the project is left
     * open in the session. False (with {@link #failureReason}) when there are no files, no name, the project exists
     * or a file cannot be read.
     */
    public boolean importProject() {
        // Cleared first so that a reason left by an earlier run cannot show after this run
        // succeeds.
        failureReason = null;
        try {
            // Both checks run before any file is opened.
            if (settings.headerNames == null || settings.headerNames.isEmpty())
                return fail("no SEG-Y files were chosen");
            if (settings.name == null || settings.name.isBlank())
                return fail("no project name was given");
            ArrayList<Segy> files = new ArrayList<>();
            // Every file is opened and checked before any table is built, so one unreadable file
            // stops the import before a project is made.
            for (String fileName : settings.headerNames) {
                Segy segy = new Segy();
                segy.setFileName(fileName);
                if (!segy.isFileOK())
                    return fail("not a readable SEG-Y file: " + fileName);
                // All files use the one dictionary from the settings, so each header word name
                // resolves the same way in every file.
                segy.setSegyDictionary(settings.dictionary);
                files.add(segy);
            }
            Table_Memory shots = new Table_Memory(RefractionSession.SHOT_TABLE);
            Table_Memory receivers = new Table_Memory(RefractionSession.RECEIVER_TABLE);
            Table_Memory traces = new Table_Memory(TRACE_TABLE);
            TableParser shotParser = new TableParser(shots);
            // Shot rows are keyed by the station column, which mapHeaders fills from SOURCE_POINT.
            shotParser.keyColumnName = SHOT_MAPPING[0][0];
            TableParser receiverParser = new TableParser(receivers);
            receiverParser.keyColumnName = RECEIVER_MAPPING[0][0];
            // Receivers have no station word in RECEIVER_MAPPING (its source is null), so this
            // parser gets the TableParser marine settings with RECEIVER_CELL as the interval.
            receiverParser.marineMode = true;
            receiverParser.marineInterval = RECEIVER_CELL;

            // fileId is the file's index in settings.headerNames and is stored in every trace's
            // file_id column.
            for (int fileId = 0; fileId < files.size(); fileId++) {
                Segy segy = files.get(fileId);
                // Example: 1234 traces are read as blocks starting at 0, 500 and 1000, holding
                // 500, 500 and 234 traces. The casts assume the counts fit in an int.
                for (long first = 0; first < segy.traceCount(); first += BLOCK) {
                    Ensemble ensemble = new Ensemble();
                    segy.populateEnsemble(ensemble, (int) first, (int) Math.min(BLOCK, segy.traceCount() - first),
                            true, false);
                    // The order matters. mapHeaders adds the entries that the parsers and
                    // appendTraces read. The receiver station entry is never written by
                    // mapHeaders, so the value appendTraces copies is whatever the header holds
                    // after the parsers ran.
                    mapHeaders(ensemble, fileId);
                    shotParser.handleEnsemble(ensemble);
                    receiverParser.handleEnsemble(ensemble);
                    appendTraces(ensemble, traces);
                }
            }
            // Read after every file, so the counts cover the whole import.
            shotConflicts = shotParser.totalConflicts();
            receiverConflicts = receiverParser.totalConflicts();

            // The history line reads, for example, "imported 2 SEG-Y file(s), 1234 traces".
            String reason = writeProject(settings.name, shots, receivers, traces, shotParser, receiverParser,
                    "imported " + settings.headerNames.size() + " SEG-Y file(s), " + traces.row_count() + " traces");
            // A null reason means the project was written.
            return reason == null ? true : fail(reason);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // An exception becomes a failure whose reason is the exception's message, which can be
            // null.
            return fail(e.getMessage());
        }
    }

    /**
     * Makes the project of that name, writes the shot, receiver and trace tables into it (the parsers' conflicts
     * beside them) and records the import in its history; the project is left open in the session. The reason
     * when the project exists or cannot be made, null when it worked.
     */
    public static String writeProject(String name, Table_Abstract shots, Table_Abstract receivers,
            Table_Abstract traces, TableParser shotParser, TableParser receiverParser, String historyLine)
            throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // Checked before createProject, so an existing project's tables are never replaced here.
        if (RefractionSession.projectNames().contains(name))
            return "a project called " + name + " exists already";
        if (!session.createProject(name))
            return "the project " + name + " could not be made";
        // Taken after createProject, which per the method comment leaves the new project open, so
        // the tables go to that project.
        DatabaseConnection database = session.getDatabase();
        replaceTable(database, shots);
        replaceTable(database, receivers);
        replaceTable(database, traces);
        // A conflict file is written only when its parser found conflicts.
        if (shotParser.totalConflicts() > 0)
            shotParser.saveConflicts(session.projectPath() + "shot_conflicts.txt");
        if (receiverParser.totalConflicts() > 0)
            receiverParser.saveConflicts(session.projectPath() + "receiver_conflicts.txt");
        // History, session save and refresh come last, after all three tables are in the database.
        session.getHistory().addWithTime(historyLine);
        session.saveSession();
        session.refresh();
        return null;
    }

    /**
     * Lets callers write return fail(reason): it records the reason and yields false.
     */
    protected boolean fail(String reason) {
        failureReason = reason;
        return false;
    }

    /**
     * Adds the project's shot, receiver and trace entries to the ensemble's dictionary and fills them in each trace
     * from the SEG-Y header words (see the mappings).
     */
    public static void mapHeaders(Ensemble ensemble, int fileId) throws Exception {
        // The entries are added to the block's dictionary each call, and their indices are then
        // used for every trace in the block.
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        int[][] shot = mappingIndices(dictionary, RefractionSession.SHOT_TABLE, SHOT_MAPPING);
        int[][] receiver = mappingIndices(dictionary, RefractionSession.RECEIVER_TABLE, RECEIVER_MAPPING);
        int fileEntry = dictionary.addEntry(TRACE_TABLE, TRACE_FILE, DataType.Int);
        for (int t = 0; t < ensemble.traceCount(); t++) {
            com.SoldeBex.Data.Column_Abstract header = ensemble.trace(t).header();
            copy(header, shot);
            copy(header, receiver);
            // The file index is stored as a long in the Int file_id entry.
            header.putLong(fileEntry, fileId);
        }
    }

    /** pairs {target entry, source entry (-1: none)} of a mapping; the station entry is whole, the others real */
    protected static int[][] mappingIndices(EnsembleHeaderDictionary dictionary, String table, String[][] mapping)
            throws Exception {
        // Example: SHOT_MAPPING gives pairs for station←SOURCE_POINT, x←SOURCE_X, y←SOURCE_Y and
        // elevation←SOURCE_ELEVATION. The receiver station pair gets -1 as its source.
        int[][] pairs = new int[mapping.length][2];
        for (int i = 0; i < mapping.length; i++) {
            // Row 0 of each mapping is the station, so only it is made Int.
            pairs[i][0] = dictionary.addEntry(table, mapping[i][0], i == 0 ? DataType.Int : DataType.Double);
            pairs[i][1] = mapping[i][1] == null ? -1 : dictionary.getEntryIndex(Segy.headerTableName, mapping[i][1]);
        }
        return pairs;
    }

    protected static void copy(com.SoldeBex.Data.Column_Abstract header, int[][] pairs) throws Exception {
        for (int[] pair : pairs) {
            if (pair[1] < 0)
                continue;
            // The identity test against the first pair matches the Int type mappingIndices gave
            // the station, which is then copied as a long rather than through a double.
            if (pair == pairs[0])
                header.putLong(pair[0], header.getLong(pair[1]));
            else
                header.putDouble(pair[0], header.getDouble(pair[1]));
        }
    }

    /** one row a trace: its file, the SEG-Y header words, and the shot and receiver station it belongs to */
    protected static void appendTraces(Ensemble ensemble, Table_Abstract traces) throws Exception {
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        // The trace-table entries (file_id) come first, then every SEG-Y header word, which sets
        // the column order of the trace table.
        ArrayList<EnsembleHeaderDictionary.Entry> entries = new ArrayList<>(dictionary.getListOfColumns(TRACE_TABLE));
        entries.addAll(dictionary.getListOfColumns(Segy.headerTableName));
        int shotEntry = dictionary.getEntryIndex(RefractionSession.SHOT_TABLE, SHOT_MAPPING[0][0]);
        int receiverEntry = dictionary.getEntryIndex(RefractionSession.RECEIVER_TABLE, RECEIVER_MAPPING[0][0]);
        int[] columns = new int[entries.size()];
        // column() reuses an existing column of the same name, so later blocks write into the
        // columns the first block made.
        for (int i = 0; i < columns.length; i++)
            columns[i] = column(traces, entries.get(i).value, entries.get(i).type);
        int shotColumn = column(traces, TRACE_SHOT, DataType.Int);
        int receiverColumn = column(traces, TRACE_RECEIVER, DataType.Int);
        for (int t = 0; t < ensemble.traceCount(); t++) {
            com.SoldeBex.Data.Column_Abstract header = ensemble.trace(t).header();
            // Each trace gets a new row, so rows accumulate across blocks and files.
            int row = traces.row_increment();
            for (int i = 0; i < columns.length; i++) {
                EnsembleHeaderDictionary.Entry entry = entries.get(i);
                // Whole types are copied as long and all others as double.
                if (isWhole(entry.type))
                    traces.putLong(row, columns[i], header.getLong(entry.index));
                else
                    traces.putDouble(row, columns[i], header.getDouble(entry.index));
            }
            traces.putLong(row, shotColumn, header.getLong(shotEntry));
            traces.putLong(row, receiverColumn, header.getLong(receiverEntry));
        }
    }

    protected static boolean isWhole(DataType type) {
        // Only Int, Short and Long count as whole; Float, Double and FloatIBM are copied through
        // doubles.
        return type == DataType.Int || type == DataType.Short || type == DataType.Long;
    }

    public static int column(Table_Abstract table, String name, DataType type) throws Exception {
        if (table.column_exists(name))
            return table.column_indexOfColumn(name);
        // A FloatIBM entry becomes a Float column; every other type is kept as it is.
        return table.column_append(name, type == DataType.FloatIBM ? DataType.Float : type);
    }

    /** writes the table into the database in place of the one of that name */
    protected static void replaceTable(DatabaseConnection database, Table_Abstract table) throws Exception {
        // Any table of that name is dropped first, so the project ends up with only this import's
        // rows, exported from row 0 on.
        if (database.hasTable(table.name()))
            database.dropTable(table.name());
        database.createTable(table);
        database.exportRows(table, 0);
    }
}
