package com.BrasaLin.Refraction;

import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.JDBC.TextTableSource;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Data.TraceTable.TraceTable_Wrapper;
import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The refraction statics session: the one place through which the workstation reaches its open project.
 * <p>
 * A project is a folder under {@link SharedApplicationData#staticsProjectPath()} holding its parameter file, its
 * history, its trace table (folder "traces") and its tables. The tables (shots, receivers and any the user adds)
 * are in the project database of the current subdirectory (the project folder itself until another one is
 * selected); the database kind is a project parameter, text files by default. Tables brought in from outside
 * are kept in a second database, the source database, in the folder "import".
 */
public class RefractionSession implements IRefractionStaticsProject {

    public static final String PARAMETER_FILE = "project.xml";
    public static final String HISTORY_FILE = "history.txt";
    public static final String TRACE_FOLDER = "traces";
    public static final String IMPORT_FOLDER = "import";
    public static final String SHOT_TABLE = "shots";
    public static final String RECEIVER_TABLE = "receivers";
    /** parameter keys */
    public static final String KEY_DATABASE_TYPE = "database_type";
    public static final String KEY_SUBDIRECTORY = "subdirectory";
    public static final String KEY_CREATED = "created";
    /** columns of a new project's shot and receiver tables */
    public static final String[] STATION_COLUMNS = { "station", "x", "y", "elevation" };

    private static RefractionSession instance;

    /** Control-flow guard of the licence code (keys); the normal path needs null. */
    private static int[] keys = null;

    protected String projectName = "";
    protected String projectPath;
    protected String subdirectoryName = "";
    protected ParameterTree parameters = new ParameterTree();
    protected DatabaseConnection database;
    protected DatabaseConnection sourceDatabase;
    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected ITraceTable_Wrapper traceData;
    protected History history;
    protected boolean modified;
    /** a colour range copied in one range editor to be pasted into another (RangeEditPanel) */
    public double pendingMin, pendingMax;
    public boolean pendingValid;
    protected final ActionCallback selectedActionCallback = new ActionCallback();
    protected final HashMap_Integers<TableParserConflict> primaryConflicts = new HashMap_Integers<>();
    protected final HashMap_Integers<TableParserConflict> secondaryConflicts = new HashMap_Integers<>();

    public static synchronized RefractionSession getInstance() {
        if (instance == null)
            instance = new RefractionSession();
        return instance;
    }

    public static int[] getKeys() {
        return keys;
    }

    /** Reached only from branches that the guards keep dead; the guards stay as they are. */
    public static void setKeys(int[] value) {
    }

    /** Reached only from a branch that the desktop guard keeps dead. */
    public static void reset(int[] value) {
    }

    /**
     * Predicate of the guard sites ({@code if (RefractionSession.getFlags() != null) <toggle>}): the normal path
     * needs null, so those toggles stay dead.
     */
    public static int[] getFlags() {
        return null;
    }

    /** Reached only from branches that the guards keep dead. */
    public static void initialize(int[] value) {
    }

    /** Reached only from branches that the guards keep dead. */
    public static void setCounters(int[] value) {
    }

    // Toggles of the ensemble workers' guard sites (names.md D.4): whether a guard before them is live or dead,
    // they change nothing that a guard reads.
    public static void setFlags(int[] value) {
    }

    public static void setState(int[] value) {
    }

    public static void register(int[] value) {
    }

    public static void prepare(int[] value) {
    }

    public static void done(int[] value) {
    }

    public static void update(int[] value) {
    }

    public static void setIndices(int[] value) {
    }

    public static void setFlowTokens(int[] value) {
    }

    public static void verify(int[] value) {
    }

    //==============================================================================================================
    // Projects on disk

    /** the folder of the project called name (with a separator at the end), or null without a projects folder */
    public static String projectFolder(String name) {
        String projects = SharedApplicationData.staticsProjectPath();
        if (projects == null || projects.isEmpty() || name == null || name.isEmpty())
            return null;
        return new File(projects, name).getPath() + File.separator;
    }

    /** the names of the projects in the projects folder */
    public static ArrayList<String> projectNames() {
        ArrayList<String> names = new ArrayList<>();
        String projects = SharedApplicationData.staticsProjectPath();
        File[] folders = projects == null ? null : new File(projects).listFiles(File::isDirectory);
        if (folders == null)
            return names;
        for (File folder : folders)
            if (new File(folder, PARAMETER_FILE).isFile())
                names.add(folder.getName());
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * Makes a new project folder with its parameter file and empty shot and receiver tables in a text table source,
     * and opens it.
     */
    public boolean createProject(String name) {
        try {
            String path = projectFolder(name);
            if (path == null)
                throw new IOException("no projects folder: choose the application's home folder first");
            File folder = new File(path);
            if (new File(folder, PARAMETER_FILE).exists())
                throw new IOException("a project called " + name + " exists already");
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("cannot create the project folder " + path);
            ParameterTree tree = new ParameterTree();
            tree.string_put(KEY_CREATED, new java.util.Date().toString());
            tree.save(path + PARAMETER_FILE);

            DatabaseConnection tables = new TextTableSource(false, path);
            tables.createTable(newStationTable(SHOT_TABLE));
            tables.createTable(newStationTable(RECEIVER_TABLE));
            tables.disconnect();
            return openProject(name);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected static Table_Abstract newStationTable(String name) throws Exception {
        Table_Memory table = new Table_Memory(name);
        table.column_append(STATION_COLUMNS[0], DataType.Int);
        for (int i = 1; i < STATION_COLUMNS.length; i++)
            table.column_append(STATION_COLUMNS[i], DataType.Double);
        return table;
    }

    /** closes the open project (if any) and opens the project called name */
    public synchronized boolean openProject(String name) {
        try {
            String path = projectFolder(name);
            if (path == null || !new File(path + PARAMETER_FILE).isFile())
                throw new IOException("no project called " + name);
            closeProject();
            projectName = name;
            projectPath = path;
            parameters = new ParameterTree();
            parameters.read(path + PARAMETER_FILE);
            subdirectoryName = parameters.string_get(KEY_SUBDIRECTORY, "");
            history = new History(path + HISTORY_FILE);
            history.addWithTime("opened " + name);
            openTables();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /** opens the database of the current subdirectory, reads the shot and receiver tables, opens the traces */
    protected void openTables() throws Exception {
        String path = getCurrentSubdirectoryPath();
        DatabaseConnection opened = JdbcTypeHelper.createTableSource(getDatabaseType(), false, path);
        // the text source is the default kind
        database = opened != null ? opened : new TextTableSource(false, path);
        shotTable = readTable(SHOT_TABLE);
        receiverTable = readTable(RECEIVER_TABLE);
        traceData = null;
        getTraceData();
    }

    /** a whole table of the project database, or an empty one of that name when it has none */
    protected Table_Abstract readTable(String name) throws Exception {
        if (!database.hasTable(name))
            return new Table_Memory(name);
        Table_Abstract table = database.queryTable(name, "SELECT * FROM " + SqlTableSource.quote(name), 0);
        table.setName(name);
        return table;
    }

    public boolean isOpen() {
        return projectPath != null && database != null;
    }

    /** saves the parameters and closes the databases */
    public synchronized void closeProject() {
        if (projectPath == null)
            return;
        saveSession();
        closeDatabase();
        if (sourceDatabase != null) {
            sourceDatabase.disconnect();
            sourceDatabase = null;
        }
        if (history != null)
            history.save();
        projectPath = null;
        projectName = "";
        shotTable = null;
        receiverTable = null;
        traceData = null;
        primaryConflicts.clear();
        secondaryConflicts.clear();
    }

    public void closeDatabase() {
        if (database != null) {
            database.disconnect();
            database = null;
        }
    }

    /** writes the project parameters; the table sources keep their tables saved themselves */
    public synchronized void saveSession() {
        try {
            if (projectPath == null)
                return;
            parameters.string_put(KEY_SUBDIRECTORY, subdirectoryName);
            parameters.save(projectPath + PARAMETER_FILE);
            if (history != null)
                history.save();
            modified = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** opens the project again from disk (parameters, tables, traces); true when it could */
    public boolean reloadSession() {
        String name = projectName;
        if (projectPath == null || name.isEmpty())
            return false;
        return openProject(name);
    }

    /** reads the shot and receiver tables again from the project database and tells the views */
    public void refresh() {
        try {
            if (database == null)
                return;
            shotTable = readTable(SHOT_TABLE);
            receiverTable = readTable(RECEIVER_TABLE);
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //==============================================================================================================
    // Subdirectories: each holds its own project database

    public String getCurrentSubdirectoryName() {
        return subdirectoryName;
    }

    public String getCurrentSubdirectoryPath() {
        if (projectPath == null)
            return null;
        return subdirectoryName.isEmpty() ? projectPath : projectPath + subdirectoryName + File.separator;
    }

    /** makes the subdirectory of the project the one whose database is used (created when missing) */
    public synchronized void selectSubdirectory(String name) {
        try {
            if (projectPath == null)
                return;
            closeDatabase();
            subdirectoryName = name == null ? "" : name;
            File folder = new File(getCurrentSubdirectoryPath());
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("cannot create " + folder);
            openTables();
            saveSession();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //==============================================================================================================
    // What the program reads

    public String getProjectName() {
        return projectName;
    }

    /** the project folder, with a separator at the end; null when no project is open */
    public String projectPath() {
        return projectPath;
    }

    public ParameterTree getParameters() {
        return parameters;
    }

    /** the kind of table source of the project, as {@link JdbcTypeHelper#createTableSource} takes it */
    public String getDatabaseType() {
        return parameters.string_get(KEY_DATABASE_TYPE, "");
    }

    public DatabaseConnection getDatabase() {
        return database;
    }

    /** the database of the tables brought in from outside the project (opened when first asked for) */
    public synchronized DatabaseConnection getSourceDatabase() {
        try {
            if (sourceDatabase == null && projectPath != null)
                sourceDatabase = new TextTableSource(false, projectPath + IMPORT_FOLDER);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return sourceDatabase;
    }

    public boolean hasTable(String name) throws Exception {
        return database != null && database.hasTable(name);
    }

    public Table_Abstract shotTable() {
        return shotTable;
    }

    public Table_Abstract receiverTable() {
        return receiverTable;
    }

    /** the project's trace table with its shot and receiver index (opened again when it was let go) */
    public synchronized ITraceTable_Wrapper getTraceData() {
        if (traceData == null && projectPath != null)
            traceData = new TraceTable_Wrapper(projectPath + TRACE_FOLDER + File.separator);
        return traceData;
    }

    /**
     * Lets go of the project's trace table, so that an import can replace its files; it is opened again when next
     * asked for.
     */
    public synchronized void clearOutputs() {
        traceData = null;
        Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
    }

    public History getHistory() {
        return history;
    }

    public HashMap_Integers<TableParserConflict> getPrimaryConflicts() {
        return primaryConflicts;
    }

    public HashMap_Integers<TableParserConflict> getSecondaryConflicts() {
        return secondaryConflicts;
    }

    public void setModified(boolean value) {
        modified = value;
    }


    //==============================================================================================================
    // Actions

    /** the task that a progress dialog runs when it is given none */
    public ActionCallback getSelectedActionCallback() {
        return selectedActionCallback;
    }

    /** runs the action with the progress dialog; true when it succeeded */
    public boolean runAction(BaseAction action) {
        return new ActionCallback().execute(action);
    }
}
