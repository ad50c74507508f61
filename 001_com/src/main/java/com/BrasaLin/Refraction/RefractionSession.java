/*
 * Holds the single open refraction statics project and everything cached for it: folder path,
 * parameters, project and source databases, shot and receiver tables, trace table, and many
 * per-project objects made on first use. openProject first closes the previous project, then reads
 * the parameters and history; openTables opens the database of the current subdirectory, reads the
 * station tables and drops the trace data so that it is opened again. Most caches store the
 * project path they were built for and rebuild when projectPath no longer matches, so they follow
 * project switches without being cleared. The station tables, keyed by their station column,
 * supply the positions, elevations and statics that ensemble loading, offsets, binning and the GLI
 * and VNS models read. Changes are announced through Messenger broadcasts.
 */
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

    /**
     * Names inside the project folder. projectPath always ends with a separator, so plain
     * concatenation such as projectPath + PARAMETER_FILE gives a path inside it.
     */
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

    /**
     * projectName and subdirectoryName are "" rather than null, so isEmpty() checks work. An empty
     * subdirectory means the project folder itself.
     */
    protected String projectName = "";
    protected String projectPath;
    protected String subdirectoryName = "";
    /**
     * Replaced by a fresh tree on each openProject. closeProject does not reset it, so after a
     * close the getters still read the last project's values.
     */
    protected ParameterTree parameters = new ParameterTree();
    protected DatabaseConnection database;
    protected DatabaseConnection sourceDatabase;
    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected ITraceTable_Wrapper traceData;
    protected History history;
    /**
     * Set by the parameter setters and by putStationValues; cleared only when saveSession gets
     * through the write without an exception.
     */
    protected boolean modified;
    /** a colour range copied in one range editor to be pasted into another (RangeEditPanel) */
    public double pendingMin, pendingMax;
    public boolean pendingValid;
    protected final ActionCallback selectedActionCallback = new ActionCallback();
    /**
     * Both conflict maps are emptied by closeProject, so their entries never outlive the project
     * they were collected for.
     */
    protected final HashMap_Integers<TableParserConflict> primaryConflicts = new HashMap_Integers<>();
    protected final HashMap_Integers<TableParserConflict> secondaryConflicts = new HashMap_Integers<>();

    /**
     * Synchronized so that two threads asking at once cannot each make a session.
     */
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

    // Toggles of the ensemble workers' guard sites: whether a guard before them is live or dead,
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
        // A null or empty name gives null, as does a missing projects setting. Example: projects
        // "/data/statics" and name "A" give "/data/statics/A/" on a Unix file system.
        String projects = SharedApplicationData.staticsProjectPath();
        if (projects == null || projects.isEmpty() || name == null || name.isEmpty())
            return null;
        return new File(projects, name).getPath() + File.separator;
    }

    /** the names of the projects in the projects folder */
    public static ArrayList<String> projectNames() {
        ArrayList<String> names = new ArrayList<>();
        String projects = SharedApplicationData.staticsProjectPath();
        // listFiles gives null for a missing or unreadable folder; that case, like an unset
        // projects path, gives an empty list.
        File[] folders = projects == null ? null : new File(projects).listFiles(File::isDirectory);
        if (folders == null)
            return names;
        // Only folders holding a parameter file count, so stray folders are not offered. The names
        // are sorted in case-sensitive String order.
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
            // A folder that exists without a parameter file is reused rather than refused.
            if (new File(folder, PARAMETER_FILE).exists())
                throw new IOException("a project called " + name + " exists already");
            // From here on, a failure leaves whatever was already made on disk. The exception goes
            // to ExceptionMonitor and the method returns false.
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("cannot create the project folder " + path);
            ParameterTree tree = new ParameterTree();
            tree.string_put(KEY_CREATED, new java.util.Date().toString());
            tree.save(path + PARAMETER_FILE);

            // The new tree has no database type key, so the project will open with the default
            // kind. The starting tables are therefore made in a text source at the project folder.
            DatabaseConnection tables = new TextTableSource(false, path);
            tables.createTable(newStationTable(SHOT_TABLE));
            tables.createTable(newStationTable(RECEIVER_TABLE));
            // Disconnected before openProject, which opens its own connection to the same folder
            // through openTables.
            tables.disconnect();
            return openProject(name);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected static Table_Abstract newStationTable(String name) throws Exception {
        Table_Memory table = new Table_Memory(name);
        // The station number is the only integer column; x, y and elevation are doubles, matching
        // STATION_COLUMNS.
        table.column_append(STATION_COLUMNS[0], DataType.Int);
        for (int i = 1; i < STATION_COLUMNS.length; i++)
            table.column_append(STATION_COLUMNS[i], DataType.Double);
        return table;
    }

    /** closes the open project (if any) and opens the project called name */
    public synchronized boolean openProject(String name) {
        try {
            String path = projectFolder(name);
            // Checked before closeProject, so asking for a project that does not exist leaves the
            // current one open.
            if (path == null || !new File(path + PARAMETER_FILE).isFile())
                throw new IOException("no project called " + name);
            // The current project's parameters and history are saved here, before the fields below
            // are overwritten.
            closeProject();
            projectName = name;
            projectPath = path;
            // A fresh tree, so keys of the previous project cannot leak into this one.
            parameters = new ParameterTree();
            parameters.read(path + PARAMETER_FILE);
            // Restores the subdirectory that was last selected. It must be set before openTables,
            // whose path depends on it.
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
        // The database lives in the current subdirectory, while the trace table always lives in
        // the project folder's trace folder.
        String path = getCurrentSubdirectoryPath();
        DatabaseConnection opened = JdbcTypeHelper.createTableSource(getDatabaseType(), false, path);
        // the text source is the default kind
        database = opened != null ? opened : new TextTableSource(false, path);
        shotTable = readTable(SHOT_TABLE);
        receiverTable = readTable(RECEIVER_TABLE);
        // Cleared so that getTraceData opens the trace table for this projectPath even when one
        // was held before.
        traceData = null;
        getTraceData();
    }

    /** a whole table of the project database, or an empty one of that name when it has none */
    protected Table_Abstract readTable(String name) throws Exception {
        // A missing table becomes an empty in-memory table of that name. After openTables
        // succeeds, shotTable and receiverTable are therefore never null.
        if (!database.hasTable(name))
            return new Table_Memory(name);
        // The name is quoted so that table names needing quotes in SQL still form a valid query.
        Table_Abstract table = database.queryTable(name, "SELECT * FROM " + SqlTableSource.quote(name), 0);
        // The table takes the database table's name, so later writes that look it up by name
        // (hasTable, updateTable) find the right table.
        table.setName(name);
        return table;
    }

    public boolean isOpen() {
        // Both are needed: after closeDatabase alone the path stays set but isOpen is false until
        // activate() reopens the tables.
        return projectPath != null && database != null;
    }

    /** saves the parameters and closes the databases */
    public synchronized void closeProject() {
        // Nothing to do without an open project, so calling this twice is harmless.
        if (projectPath == null)
            return;
        // saveSession runs first because it returns early once projectPath is null.
        saveSession();
        closeDatabase();
        if (sourceDatabase != null) {
            sourceDatabase.disconnect();
            sourceDatabase = null;
        }
        if (history != null)
            history.save();
        // Only the fields set here and in openProject are reset. Caches keyed by project path
        // rebuild on their next request; those not keyed by path (upholes, model manager, station
        // results) stay.
        projectPath = null;
        projectName = "";
        shotTable = null;
        receiverTable = null;
        traceData = null;
        // The sparse CMP gathers are dropped here because they are not keyed by project path.
        sparseCmpGatherManager = null;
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
            // The subdirectory is written into the parameters before saving, so the next
            // openProject selects it again.
            parameters.string_put(KEY_SUBDIRECTORY, subdirectoryName);
            parameters.save(projectPath + PARAMETER_FILE);
            if (history != null)
                history.save();
            // Reached only when both saves succeed; after an exception, modified keeps its value.
            modified = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** opens the project again from disk (parameters, tables, traces); true when it could */
    public boolean reloadSession() {
        // The name is captured first because openProject calls closeProject, which resets
        // projectName to "".
        String name = projectName;
        if (projectPath == null || name.isEmpty())
            return false;
        return openProject(name);
    }

    /** reads the shot and receiver tables again from the project database and tells the views */
    public void refresh() {
        try {
            // Without a database nothing is read. Unlike openTables, this does not touch the trace
            // data.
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
        // Example: projectPath "/p/A/" and subdirectory "s1" give "/p/A/s1/"; an empty
        // subdirectory gives "/p/A/".
        return subdirectoryName.isEmpty() ? projectPath : projectPath + subdirectoryName + File.separator;
    }

    /** makes the subdirectory of the project the one whose database is used (created when missing) */
    public synchronized void selectSubdirectory(String name) {
        try {
            if (projectPath == null)
                return;
            // The old database is closed before the name changes, so no connection to the previous
            // subdirectory is left open.
            closeDatabase();
            // Null selects the project folder itself.
            subdirectoryName = name == null ? "" : name;
            File folder = new File(getCurrentSubdirectoryPath());
            // When the folder cannot be made, the new name stays set with no database open, and
            // the exception is logged; activate() later opens the tables there.
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("cannot create " + folder);
            openTables();
            // Saved so that the chosen subdirectory is written into the parameter file right away.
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
        // An empty type is the default, which openTables turns into a text source.
        return parameters.string_get(KEY_DATABASE_TYPE, "");
    }

    public DatabaseConnection getDatabase() {
        return database;
    }

    /** the database of the tables brought in from outside the project (opened when first asked for) */
    public synchronized DatabaseConnection getSourceDatabase() {
        try {
            // Made only with an open project, always as a text source in the import folder;
            // closeProject disconnects it and clears the field.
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
        // Opened on demand from the trace folder. Without an open project this stays null, and
        // callers must handle that.
        if (traceData == null && projectPath != null)
            traceData = new TraceTable_Wrapper(projectPath + TRACE_FOLDER + File.separator);
        return traceData;
    }

    /**
     * Lets go of the project's trace table, so that an import can replace its files; it is opened again when next
     * asked for.
     */
    public synchronized void clearOutputs() {
        // Only the reference is dropped. Unlike expandTableMemory, no section is saved first.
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
        // Each run gets its own ActionCallback; the shared selectedActionCallback is not used
        // here.
        return new ActionCallback().execute(action);
    }

    /**
     * True while the picker workers run inside an interactive picking window: the window draws the picks itself,
     * so the workers add no plot markers, and their editors offer the window's pick action.
     */
    protected boolean windowMode;

    public boolean isWindowMode() {
        return windowMode;
    }

    public void setWindowMode(boolean value) {
        windowMode = value;
    }

    //==============================================================================================================
    // Gridding and the project polygon

    /** file of the project polygon in the project folder */
    public static final String POLYGON_FILE = "polygon.dat";
    /** bin size (m) of the layers that {@link #createGuard()} makes */
    public static final double GUARD_BIN_SIZE = 25.0;

    /**
     * This cache belongs to the session. RefractionProject keeps a separate editable copy made
     * from it.
     */
    protected com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable polygon;
    protected String polygonProject;

    /**
     * A new value layer on a bin grid that covers the shots and receivers of the open project (with two bins of
     * margin), its inline direction along the spread of the stations.
     */
    public com.BrasaLin.Math.Guard createGuard() {
        // Bins are 25 m square, turned to the stations' inline angle, with a margin of 2 × 25 = 50
        // m around the stations.
        com.SoldeBex.Math.Grid3D_Conversion bins = new com.SoldeBex.Math.Grid3D_Conversion();
        bins.setBinSize(GUARD_BIN_SIZE, GUARD_BIN_SIZE);
        bins.setInlineAngle(RefractionUtils.computeInlineAngle(shotTable, receiverTable));
        RefractionUtils.configureBins(bins, 2 * GUARD_BIN_SIZE);
        return new com.BrasaLin.Math.Guard(bins);
    }

    /**
     * The polygon of the open project (read from its polygon file when first asked for; without a file it has no
     * points and is not valid).
     */
    public synchronized com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable getPolygonPaintable() {
        try {
            // Uses equals on projectPath, so with no project open a new empty polygon is made on
            // every call and nothing is loaded.
            if (polygon == null || projectPath == null || !projectPath.equals(polygonProject)) {
                polygon = new com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable();
                polygonProject = projectPath;
                if (projectPath != null)
                    polygon.load(projectPath + POLYGON_FILE);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return polygon;
    }

    /**
     * Frees memory for the trace table: writes its sections, lets it go, collects the garbage and opens it again
     * (asked before a column is added when the table's sections no longer fit).
     */
    public synchronized void expandTableMemory() throws Exception {
        // The current section is written first, so in-memory changes reach disk before the table
        // is dropped and the garbage collector runs. getTraceData then reopens it, or leaves it
        // null without an open project.
        if (traceData != null)
            traceData.traceTable().saveCurrentSection();
        traceData = null;
        System.gc();
        getTraceData();
    }

    //==============================================================================================================
    // Delay-time statics

    /** the delay-time settings (refractor layers, analysis choices) of the open project */
    public static com.BrasaLin.Refraction.DelayTime.DelayTimeSettings getDelayTimeSettings() {
        // Settings are read through DelayTimeSettings.of on every call, so each getter and setter
        // below works with what that returns for this session.
        return com.BrasaLin.Refraction.DelayTime.DelayTimeSettings.of(getInstance());
    }

    public com.BrasaLin.Refraction.DelayTime.DelayTimeModes.UpholeMethod getUpholeMethod() {
        return getDelayTimeSettings().getUpholeMethod();
    }

    public void setUpholeMethod(com.BrasaLin.Refraction.DelayTime.DelayTimeModes.UpholeMethod method) {
        getDelayTimeSettings().setUpholeMethod(method);
    }

    public com.BrasaLin.Refraction.DelayTime.AnalysisIndexer.AnalysisMethod getAnalysisMethod() {
        return getDelayTimeSettings().getAnalysisMethod();
    }

    public void setAnalysisMethod(com.BrasaLin.Refraction.DelayTime.AnalysisIndexer.AnalysisMethod method) {
        getDelayTimeSettings().setAnalysisMethod(method);
    }

    /** the value of the delay-time analysis method (crossover velocity or offset) */
    public double getDelayValue() {
        return getDelayTimeSettings().getDelayValue();
    }

    public void setDelayValue(double value) {
        getDelayTimeSettings().setDelayValue(value);
    }

    /** what shows the session's tables: its refresh() reads them again and tells the views */
    public RefractionSession getDisplay() {
        return this;
    }

    //==============================================================================================================
    // Tables of both databases (project database first, then the tables brought in from outside)

    /** the names of the tables of the project database, then those of the source database that it lacks */
    public ArrayList<String> getTableNames() throws Exception {
        ArrayList<String> names = new ArrayList<>();
        // The project database is listed first, so its spelling of a name wins. Example: project
        // tables "shots" and "receivers" with source tables "Shots" and "wells" give shots,
        // receivers, wells.
        for (DatabaseConnection source : new DatabaseConnection[] { database, getSourceDatabase() }) {
            if (source == null)
                continue;
            for (String name : source.getTableNames()) {
                boolean listed = false;
                for (String known : names)
                    listed |= known.equalsIgnoreCase(name);
                if (!listed)
                    names.add(name);
            }
        }
        return names;
    }

    /**
     * The database that holds the table: the project database when it has one of that name, else the source
     * database when that has it, else the project database (where a new table of that name goes).
     */
    public DatabaseConnection getConnection(String tableName) throws Exception {
        // The project database comes first, so a project table hides a source table of the same
        // name.
        if (database != null && database.hasTable(tableName))
            return database;
        DatabaseConnection source = getSourceDatabase();
        if (source != null && source.hasTable(tableName))
            return source;
        // Falls back to the project database even when neither has the table. This is null when no
        // database is open.
        return database;
    }

    /** an empty table with the columns (names and types, in order) of the named table of either database */
    protected Table_Abstract tableShape(String tableName) throws Exception {
        DatabaseConnection holder = getConnection(tableName);
        // When no database holds the table, the result is an empty in-memory table, so the column
        // lists below come out empty.
        if (holder == null || !holder.hasTable(tableName))
            return new Table_Memory(tableName);
        // WHERE 1=0 matches no row, so this reads only the columns' names and types, not the data.
        return holder.queryTable(tableName, "SELECT * FROM " + SqlTableSource.quote(tableName) + " WHERE 1=0", 0);
    }

    /** the column names of the table, sorted by name when sorted is true, else in the table's order */
    public ArrayList<String> getColumnNames(String tableName, boolean sorted) throws Exception {
        Table_Abstract shape = tableShape(tableName);
        ArrayList<String> names = new ArrayList<>();
        for (int column = 0; column < shape.column_count(); column++)
            names.add(shape.column_name(column));
        if (sorted)
            java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The columns that identify rows (keys, station and line numbers, names: integer, boolean and text columns),
     * sorted.
     */
    public ArrayList<String> getSchemaColumnNames(String tableName) throws Exception {
        return columnsOfKind(tableName, false);
    }

    /** the value columns (floating point), sorted */
    public ArrayList<String> getDataColumnNames(String tableName) throws Exception {
        return columnsOfKind(tableName, true);
    }

    protected ArrayList<String> columnsOfKind(String tableName, boolean values) throws Exception {
        Table_Abstract shape = tableShape(tableName);
        ArrayList<String> names = new ArrayList<>();
        for (int column = 0; column < shape.column_count(); column++) {
            DataType type = shape.column_type(column);
            // Only Float, Double and FloatIBM count as value columns. Every other type (integers,
            // booleans, text and any others) falls in the identifying list.
            boolean value = type == DataType.Float || type == DataType.Double || type == DataType.FloatIBM;
            if (value == values)
                names.add(shape.column_name(column));
        }
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    //==============================================================================================================
    // Switches and the session's bin layer

    /** refraction functions on (SegyMenu's toggle item flips it; the SEG-Y convert dialog reads it) */
    public boolean enabled = true;

    public boolean isRefractionEnabled() {
        return enabled;
    }

    protected com.BrasaLin.Math.Guard guard;
    protected String guardProject;

    /**
     * The value layer on the bin grid of the open project, made by {@link #createGuard()} when first asked for
     * (and again after another project was opened); callers fill or read its bins.
     */
    public synchronized com.BrasaLin.Math.Guard getGuard() {
        // Remade for each project. With no project open, projectPath is null and a new layer is
        // made on every call.
        if (guard == null || projectPath == null || !projectPath.equals(guardProject)) {
            guard = createGuard();
            guardProject = projectPath;
        }
        return guard;
    }

    /** the upholes of the session and their layered models (uphole analysis) */
    protected com.BrasaLin.Refraction.Uphole.UpholeModel upholeModel;

    /** the upholes of the session and their layered models (created empty when first asked for) */
    public synchronized com.BrasaLin.Refraction.Uphole.UpholeModel getUpholeModel() {
        // Not keyed by project path, so the same uphole model stays across project switches and
        // closes.
        if (upholeModel == null)
            upholeModel = new com.BrasaLin.Refraction.Uphole.UpholeModel();
        return upholeModel;
    }

    /**
     * The name of the table the station values come from (the shot table; the receiver table has the same
     * station columns), as the nearest-station fill lists its columns.
     */
    public String getOriginatingTableName() throws Exception {
        String name = shotTable == null ? null : shotTable.name();
        // Falls back to "shots" when there is no table or it has no name.
        return name != null && !name.isEmpty() ? name : SHOT_TABLE;
    }

    //==============================================================================================================
    // Station look-up and tomography

    /** station number → row of the shot table (made afresh from the table) */
    public com.SoldeBex.Map.HashMap_Integer getShotIndexMap() throws Exception {
        return stationRows(shotTable);
    }

    /** station number → row of the receiver table (made afresh from the table) */
    public com.SoldeBex.Map.HashMap_Integer getReceiverIndexMap() throws Exception {
        return stationRows(receiverTable);
    }

    /**
     * Built afresh from the table on each call, so the map is only as current as the table. A
     * repeated station number maps to its last row.
     */
    protected static com.SoldeBex.Map.HashMap_Integer stationRows(Table_Abstract table) throws Exception {
        com.SoldeBex.Map.HashMap_Integer rows = new com.SoldeBex.Map.HashMap_Integer();
        if (table == null)
            return rows;
        int column = table.column_indexOfColumn(STATION_COLUMNS[0]);
        // A table without a station column gives an empty map rather than an error.
        if (column < 0)
            return rows;
        for (int row = 0; row < table.row_count(); row++)
            rows.put(table.getInt(row, column), row);
        return rows;
    }

    protected com.BrasaLin.Refraction.Tomography.TomographySolver tomographySolver;
    protected String tomographyProject;

    /** the eikonal tomography of the open project (a new, unconfigured one for each project) */
    public synchronized com.BrasaLin.Refraction.Tomography.TomographySolver getSolver() {
        // Objects.equals treats two null paths as the same project, so one solver serves while no
        // project is open.
        if (tomographySolver == null || !java.util.Objects.equals(projectPath, tomographyProject)) {
            tomographySolver = new com.BrasaLin.Refraction.Tomography.TomographySolver();
            tomographyProject = projectPath;
        }
        return tomographySolver;
    }

    //==============================================================================================================
    // The session's processing sequence and its settings (SequenceSettingsDialog): whether the sequence is applied,
    // a value range (lower value and upper limit) and an angle range (start and end angle, radians), each switched
    // on by its own flag. They are project parameters, written with the session.

    public static final String KEY_SEQUENCE_ENABLED = "sequence_enabled";
    public static final String KEY_SEQUENCE_RANGE_ON = "sequence_range_on";
    public static final String KEY_SEQUENCE_VALUE = "sequence_value";
    public static final String KEY_SEQUENCE_MAX = "sequence_max";
    public static final String KEY_SEQUENCE_ANGLE_ON = "sequence_angle_on";
    public static final String KEY_SEQUENCE_START_ANGLE = "sequence_start_angle";
    public static final String KEY_SEQUENCE_END_ANGLE = "sequence_end_angle";

    /** the session's own processing sequence (made on first use; it works with this session's project) */
    protected com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence sequenceWorker;

    public synchronized com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence getSequenceWorker() {
        if (sequenceWorker == null)
            sequenceWorker = new com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence(
                    com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence.SequenceType.Interactive);
        // Set on every call, not only when the worker is made, so the worker always refers to this
        // session.
        sequenceWorker.setRefractionStaticsProject(this);
        return sequenceWorker;
    }

    public boolean isSequenceEnabled() {
        return parameters.bool_get(KEY_SEQUENCE_ENABLED, false);
    }

    public void setSequenceEnabled(boolean value) {
        parameters.bool_put(KEY_SEQUENCE_ENABLED, value);
        // Like the setters below, this changes only the in-memory parameters. They reach the
        // parameter file with saveSession or closeProject.
        modified = true;
    }

    /** whether the value range applies */
    public boolean isFlagSet() {
        return parameters.bool_get(KEY_SEQUENCE_RANGE_ON, false);
    }

    public void setFlag(boolean value) {
        parameters.bool_put(KEY_SEQUENCE_RANGE_ON, value);
        modified = true;
    }

    /** lower end of the value range */
    public double getValue() {
        return parameters.double_get(KEY_SEQUENCE_VALUE, 0.0);
    }

    public void setValue(double value) {
        parameters.double_put(KEY_SEQUENCE_VALUE, value);
        modified = true;
    }

    /** upper end of the value range (100 above the lower end unless set) */
    public double getMax() {
        // The default follows the lower end: with the value set to 20 and no maximum stored, this
        // gives 120.
        return parameters.double_get(KEY_SEQUENCE_MAX, getValue() + 100.0);
    }

    public void setMax(double value) {
        parameters.double_put(KEY_SEQUENCE_MAX, value);
        modified = true;
    }

    /** whether the angle range applies */
    public boolean isAngleFlag() {
        return parameters.bool_get(KEY_SEQUENCE_ANGLE_ON, false);
    }

    public void setAngleFlag(boolean value) {
        parameters.bool_put(KEY_SEQUENCE_ANGLE_ON, value);
        modified = true;
    }

    /** start of the angle range, radians */
    public double getStartAngle() {
        return parameters.double_get(KEY_SEQUENCE_START_ANGLE, 0.0);
    }

    public void setStartAngle(double radians) {
        parameters.double_put(KEY_SEQUENCE_START_ANGLE, radians);
        modified = true;
    }

    /** end of the angle range, radians (45 degrees unless set) */
    public double getEndAngle() {
        // The default end angle is π/4 ≈ 0.785 radians.
        return parameters.double_get(KEY_SEQUENCE_END_ANGLE, Math.PI / 4.0);
    }

    public void setEndAngle(double radians) {
        parameters.double_put(KEY_SEQUENCE_END_ANGLE, radians);
        modified = true;
    }

    //==============================================================================================================
    // GLI statics

    /** folder of the GLI models in the project folder */
    public static final String GLI_FOLDER = "gli";

    protected com.BrasaLin.Refraction.GLI.GliModelSet gliModels;
    protected com.BrasaLin.Refraction.GLI.GliShiftCalculator gliCalculator;
    protected String gliProject;

    /** the project's GLI directory (one folder per saved model), ending with a separator */
    public String getGliDirectory() {
        // Without an open project this is just "gli" and a separator, a relative path.
        return (projectPath == null ? "" : projectPath) + GLI_FOLDER + File.separator;
    }

    /** the GLI models being edited for the open project */
    public synchronized com.BrasaLin.Refraction.GLI.GliModelSet getGliModels() {
        // A project switch makes a new model set and drops the chosen calculator with it, so a
        // calculator never outlives its project.
        if (gliModels == null || !java.util.Objects.equals(projectPath, gliProject)) {
            gliModels = new com.BrasaLin.Refraction.GLI.GliModelSet();
            gliCalculator = null;
            gliProject = projectPath;
        }
        return gliModels;
    }

    /** the GLI statics model in use (null when none was chosen) */
    public synchronized com.BrasaLin.Refraction.GLI.GliShiftCalculator getGliModel() {
        // Called for its side effect: after a project switch, this clears the old calculator
        // before the field is read.
        getGliModels();
        return gliCalculator;
    }

    public synchronized void setGliModel(com.BrasaLin.Refraction.GLI.GliShiftCalculator calculator) {
        getGliModels();
        gliCalculator = calculator;
    }

    /**
     * Saves the edited GLI models under the calculator's name in the GLI directory, makes the calculator the model
     * in use and tells the views.
     */
    public void addShiftCalculator(com.BrasaLin.Refraction.GLI.GliShiftCalculator calculator) throws Exception {
        // The models are attached and saved before the calculator becomes the one in use. If save
        // throws, the previous calculator stays in use and no broadcast is sent.
        calculator.setModels(getGliModels());
        calculator.save();
        setGliModel(calculator);
        com.SoldeBex.Shared.Messenger.broadcast(com.SoldeBex.Shared.Messenger.Message.GliModelChanged, this, calculator);
    }


    /** the columns of the open project's tables by kind of table */
    public ColumnCatalog getColumnCatalog() {
        return new ColumnCatalog(this);
    }


    /**
     * Makes the open project ready for the workers that read it: opens its database and tables again when they were
     * let go ({@link #closeDatabase()}). True when a project is open and ready.
     */
    public synchronized boolean activate() {
        try {
            // Reopens only when a project is open but its database was let go. A project that was
            // never opened stays closed.
            if (projectPath != null && database == null)
                openTables();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return isOpen();
    }

    /** true when a project is open with its shot and receiver tables (the model-based statics can run) */
    public boolean isReady() {
        // Always true after a successful openTables, because readTable gives empty tables rather
        // than null.
        return isOpen() && shotTable != null && receiverTable != null;
    }

    /**
     * The active GLI model for the time-shift workers (null when none is active); it gets the stations and
     * elevations of the shot and receiver tables when it has none yet.
     */
    public synchronized com.BrasaLin.Refraction.GLI.GliModel gliModel() {
        com.BrasaLin.Refraction.GLI.GliModel model = getGliModels().getActiveModel();
        // Stations are filled only once per model: a model that already has stations is returned
        // unchanged, as is a null model.
        if (model == null || model.stationCount() > 0)
            return model;
        try {
            // The shot table is read before the receiver table, and every row is passed to
            // setStation. Tables without station or elevation columns are skipped.
            for (Table_Abstract table : new Table_Abstract[] { shotTable, receiverTable }) {
                if (table == null)
                    continue;
                int station = table.column_indexOfColumn(STATION_COLUMNS[0]);
                int elevation = table.column_indexOfColumn(STATION_COLUMNS[3]);
                if (station < 0 || elevation < 0)
                    continue;
                for (int row = 0; row < table.row_count(); row++)
                    model.setStation(table.getInt(row, station), table.getDouble(row, elevation));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return model;
    }

    /** Reached only from branches that the guards keep dead (AVO.RefractionProject). */
    public static void start(int[] value) {
    }

    /** the uphole velocity functions in use (uphole model panel); null until a table was chosen or imported */
    protected com.BrasaLin.Refraction.Uphole.UpholeData uphole;

    /**
     * Not keyed by project path: the uphole data stay set across project switches until setUphole
     * replaces them.
     */
    public synchronized com.BrasaLin.Refraction.Uphole.UpholeData getUphole() {
        return uphole;
    }

    public synchronized void setUphole(com.BrasaLin.Refraction.Uphole.UpholeData value) {
        uphole = value;
    }

    /**
     * Tells the menus and views that the project's tables gained or changed columns (after a command wrote
     * columns into them), so that they offer what uses those columns; the project counts as modified.
     */
    public void enableMenuItems() {
        // The project is marked as modified before the broadcast, so listeners see it as changed.
        setModified(true);
        Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
    }

    /** the intercept setting of the delay-time options */
    public int getIntercept() {
        return getDelayTimeSettings().getIntercept();
    }

    public void setIntercept(int value) {
        getDelayTimeSettings().setIntercept(value);
    }

    /** which columns of the project tables the views show (InterpolatedVolumeWidget) */
    protected final ViewManager viewManager = new ViewManager();

    /**
     * Created once with the session and kept across projects.
     */
    public ViewManager getViewManager() {
        return viewManager;
    }

    /** a folder of the open project (made when missing), ending with a separator; the project folder for null */
    public String getPath(String name) {
        if (projectPath == null)
            return "";
        // Null or empty gives the project folder itself, and no folder is made.
        if (name == null || name.isEmpty())
            return projectPath;
        File folder = new File(projectPath, name);
        if (!folder.isDirectory())
            folder.mkdirs();
        // Example: project "/p/A/" and name "fwi" give "/p/A/fwi/". The path is returned even if
        // mkdirs did not make the folder.
        return folder.getPath() + File.separator;
    }

    /**
     * Predicate of the guard site at the end of the trace-table scanner's reset
     * ({@code if (RefractionSession.getScratch() != null) setScratch(new int[4]);}): null, so that
     * toggle stays dead.
     */
    public static int[] getScratch() {
        return null;
    }

    /** Reached only from a branch that the uphole panel's mode guard keeps dead. */
    public static void setModeCode(int[] value) {
    }

    /** column of the trace data that holds the shot index of each trace (as the SEG-Y import writes it) */
    public static final String TRACE_SHOT_COLUMN = "shot";

    /**
     * Loads the shot gather with the given shot index from the project's trace data into the ensemble; with
     * clearFirst the ensemble's traces (and dictionary) are dropped first, else the gather's traces are added.
     * Returns the number of traces the ensemble holds afterwards.
     */
    public int ensemble_Shot(com.SoldeBex.Ensemble.Ensemble ensemble, int shotIndex, boolean clearFirst) throws Exception {
        if (clearFirst)
            ensemble.clearTraces(true);
        // With clearFirst the ensemble is emptied before the check, so it stays empty when there
        // is no trace data.
        ITraceTable_Wrapper data = getTraceData();
        if (data == null)
            return ensemble.traceCount();
        // Using shotIndex as both the lower and upper bound selects the traces whose shot column
        // holds exactly that value.
        data.populateEnsemble(ensemble, TRACE_SHOT_COLUMN, shotIndex, shotIndex);
        return ensemble.traceCount();
    }

    /**
     * writes the open project's pending state (the delay-time list when it was changed, and the project parameters)
     * to its files, so that what is read next from the settings matches what the dialogs left; nothing without an
     * open project
     */
    public static void sync() {
        try {
            RefractionSession session = getInstance();
            // Returns without saving when no project is open.
            if (session.projectPath() == null)
                return;
            getDelayTimeSettings().save();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //==============================================================================================================
    // Picking menu: licence, pick window, polygon filter

    /** true when the licence check of this run passed (the picking menu offers its licensed items then) */
    public boolean isLicensed() {
        return com.BrasaLin.Application.LicenseManager.getInstance().isLicensed();
    }

    /** offset window of the pick-window traces: first offset, last offset and the width of one window (m) */
    protected double pickWindowStart = 5000, pickWindowMax = 30000, pickWindowLength = 1000;

    /** sets the offset range and window width that {@code PickWindowTraceAction} divides the traces by */
    public void setPickWindow(double start, double max, double window) {
        // Reversed bounds are swapped, and a zero or negative window becomes 1e-6. Example:
        // (30000, 5000, 0) gives start 5000, max 30000 and width 1e-6.
        pickWindowStart = Math.min(start, max);
        pickWindowMax = Math.max(start, max);
        pickWindowLength = Math.max(window, 1e-6);
    }

    public double getPickWindowStart() {
        return pickWindowStart;
    }

    public double getPickWindowMax() {
        return pickWindowMax;
    }

    public double getPickWindowLength() {
        return pickWindowLength;
    }

    /** the project polygon when it is drawn (valid), the filter the exports may apply; null without one */
    public com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable getFilter() {
        com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable polygon = getPolygonPaintable();
        // A polygon without points is not valid, so a project without a polygon file gives null
        // here.
        return polygon != null && polygon.isValid() ? polygon : null;
    }


    //==============================================================================================================
    // The project's input SEG-Y files

    /**
     * One input SEG-Y file of the project, as the file import copied it into the project's import folder
     * ({@link #IMPORT_FOLDER}): its number (the position in {@link #getTraceInfos()}), file name, full path and the
     * opened file (headers read, traces read on demand).
     */
    public static class TraceInfo {
        public final int index;
        public final String name;
        public final String path;
        public final com.SoldeBex.Seismic.ISeismicFile dataset;

        public TraceInfo(int index, String path, com.SoldeBex.Seismic.ISeismicFile dataset) {
            this.index = index;
            this.path = path;
            // The name is the last element of the path, for example "line1.sgy".
            this.name = new File(path).getName();
            this.dataset = dataset;
        }
    }

    /**
     * The readable SEG-Y files in the project's import folder, in the order of their names; a trace's file number
     * in the trace data is its position in this list. Empty without an open project.
     */
    public synchronized ArrayList<TraceInfo> getTraceInfos() {
        if (projectPath == null)
            return new ArrayList<TraceInfo>();
        File folder = new File(projectPath, IMPORT_FOLDER);
        File[] files = folder.listFiles(File::isFile);
        if (files == null)
            return new ArrayList<TraceInfo>();
        java.util.Arrays.sort(files, java.util.Comparator.comparing(File::getName));
        // The key records the folder and, for each file in name order, its name, size and
        // modification time. Any added, removed, resized or touched file changes the key and makes
        // the list be read again.
        StringBuilder key = new StringBuilder(folder.getPath());
        for (File file : files)
            key.append('|').append(file.getName()).append(':').append(file.length()).append(':').append(file.lastModified());
        if (traceInfos != null && key.toString().equals(traceInfosKey))
            return new ArrayList<TraceInfo>(traceInfos);
        ArrayList<TraceInfo> infos = new ArrayList<TraceInfo>();
        for (File file : files) {
            // shorter than the SEG-Y file headers: not a SEG-Y file (picks, notes)
            if (file.length() < com.SoldeBex.Seismic.Segy.Segy.textHeaderBytes + com.SoldeBex.Seismic.Segy.Segy.binaryHeaderBytes)
                continue;
            com.SoldeBex.Seismic.Segy.Segy segy = new com.SoldeBex.Seismic.Segy.Segy(file.getPath());
            if (segy.isFileOK())
                infos.add(new TraceInfo(infos.size(), file.getPath(), segy));
        }
        traceInfos = infos;
        traceInfosKey = key.toString();
        return new ArrayList<TraceInfo>(infos);
    }

    /** the input files last listed by {@link #getTraceInfos()} and the state of the folder they were listed from */
    protected ArrayList<TraceInfo> traceInfos;
    protected String traceInfosKey;

    /** the input SEG-Y file with the given file number ({@link #getTraceInfos()}), null when there is none */
    public TraceInfo getFileInfo(int index) {
        ArrayList<TraceInfo> infos = getTraceInfos();
        // Each call may rescan the folder through getTraceInfos. An out-of-range number gives
        // null.
        return index >= 0 && index < infos.size() ? infos.get(index) : null;
    }


    /** Reached only from a branch that the travel-time scanner's mode guard keeps dead. */
    public static void setModeFlags(int[] value) {
    }

    //==============================================================================================================
    // Hybrid GLI / delay-time models and the VNS velocity model

    /** folder of the hybrid GLI / delay-time models in the project folder (one sub-folder a model) */
    public static final String HYBRID_FOLDER = "hybrid";
    /** project parameter: distances and elevations are in feet */
    public static final String KEY_UNITS_FEET = "units_feet";
    /** cell size and depth step of the VNS velocity model made from the GLI models */
    public static final double VNS_CELL_SIZE = 100.0, VNS_DEPTH_STEP = 5.0;

    protected com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier hybridApplier;
    protected String hybridProject;

    /** true when the project's distances and elevations are in feet (project parameter {@link #KEY_UNITS_FEET}) */
    public boolean units_feet() {
        // Metres unless the project parameter says feet.
        return parameters.bool_get(KEY_UNITS_FEET, false);
    }

    /** the project's hybrid GLI / delay-time model directory, ending with a separator (made when missing) */
    public String getDataDirectory() {
        return getPath(HYBRID_FOLDER);
    }

    /** the basemaps of the selected hybrid model of the open project */
    public synchronized com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier getHybridShiftApplier() {
        // A new applier is made for each project. Objects.equals lets one applier serve while no
        // project is open.
        if (hybridApplier == null || !java.util.Objects.equals(projectPath, hybridProject)) {
            hybridApplier = new com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier();
            hybridProject = projectPath;
        }
        return hybridApplier;
    }

    /** the hybrid GLI / delay-time statics of the active GLI model (null when no GLI model is active) */
    public synchronized com.BrasaLin.Refraction.HybridGLI.HybridGliSolver hybridSolver() {
        com.BrasaLin.Refraction.GLI.GliModel model = gliModel();
        // Each call makes a new solver around the active GLI model. It is not cached.
        return model == null ? null : new com.BrasaLin.Refraction.HybridGLI.HybridGliSolver(model);
    }

    /** the VNS model that the VNS tomography made for the open project (see {@link #currentModel()}) */
    protected com.BrasaLin.Refraction.Tomography.VNS.RefractionModel vnsModel;
    protected String vnsProject;

    /** makes a VNS model (made by the VNS tomography) the open project's model; null: back to the GLI models */
    public synchronized void setCurrentModel(com.BrasaLin.Refraction.Tomography.VNS.RefractionModel model) {
        // The model is bound to the project open at the time. After a project switch currentModel
        // ignores it, and null goes back to the GLI-built model.
        vnsModel = model;
        vnsProject = projectPath;
    }

    /**
     * The VNS velocity model of the open project: the one the VNS tomography made ({@link #setCurrentModel}), else
     * one made afresh from its GLI models (gridded over the shot and receiver stations); null without either.
     */
    public synchronized com.BrasaLin.Refraction.Tomography.VNS.RefractionModel currentModel() {
        if (vnsModel != null && java.util.Objects.equals(projectPath, vnsProject))
            return vnsModel;
        // Not cached: each call builds the model again from all the GLI models and the stations,
        // using 100 m cells and a depth step of 5.
        return com.BrasaLin.Refraction.Tomography.VNS.RefractionModel.fromGli(getGliModels().getModels(), vnsStations(),
                VNS_CELL_SIZE, VNS_DEPTH_STEP);
    }

    /** the positions and elevations of the shot and receiver stations (for the VNS models) */
    public java.util.ArrayList<com.BrasaLin.Refraction.Tomography.VNS.RefractionModel.Station> vnsStations() {
        java.util.ArrayList<com.BrasaLin.Refraction.Tomography.VNS.RefractionModel.Station> stations = new java.util.ArrayList<>();
        try {
            for (Table_Abstract table : new Table_Abstract[] { shotTable, receiverTable }) {
                if (table == null)
                    continue;
                int x = table.column_indexOfColumn(STATION_COLUMNS[1]);
                int y = table.column_indexOfColumn(STATION_COLUMNS[2]);
                int z = table.column_indexOfColumn(STATION_COLUMNS[3]);
                // Tables missing any of x, y or elevation are skipped. Shot stations come first in
                // the list.
                if (x < 0 || y < 0 || z < 0)
                    continue;
                for (int row = 0; row < table.row_count(); row++)
                    stations.add(new com.BrasaLin.Refraction.Tomography.VNS.RefractionModel.Station(
                            table.getDouble(row, x), table.getDouble(row, y), table.getDouble(row, z)));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return stations;
    }

    /**
     * Loads the traces of the given trace-table rows (the first count of them) from the project's trace data into
     * the ensemble; with clearFirst its traces are dropped first. Returns the number of traces it holds afterwards.
     */
    public int ensemble_Indices(com.SoldeBex.Ensemble.Ensemble ensemble, long[] rows, int count, boolean clearFirst)
            throws Exception {
        // count is clamped to the array. With 3 rows, a count of 5 takes 3 and a negative count
        // takes none; null rows give an empty array, which loadRows accepts.
        long[] chosen = rows == null ? new long[0] : java.util.Arrays.copyOf(rows, Math.max(0, Math.min(count, rows.length)));
        return loadRows(ensemble, chosen, clearFirst);
    }

    /**
     * Sets the trace-table column of the given name (a float column, added when missing) to the value on every
     * trace, e.g. the static shift of the traces before a statics picker applies new ones.
     */
    public void fillColumn(String name, double value) throws Exception {
        ITraceTable_Wrapper data = getTraceData();
        if (data == null || name == null)
            return;
        com.SoldeBex.Data.TraceTable.ITraceTable table = data.traceTable();
        // Per the doc comment, this gives the existing column when the name is there already.
        // Values are cast to float.
        int column = table.column_append(name, com.SoldeBex.Data.DataType.Float);
        for (long row = 0; row < table.rowCount(); row++)
            table.putFloat(row, column, (float) value);
        // Written out at the end, so the new values reach the trace table's files.
        table.saveCurrentSection();
    }

    /**
     * Sets the column of the given name (a double column, added when missing) of the shot and the receiver table to
     * the value on every station and writes it to the project database.
     */
    public void clearColumn(String name, double value) throws Exception {
        if (name == null)
            return;
        for (Table_Abstract table : new Table_Abstract[] { shotTable(), receiverTable() }) {
            if (table == null)
                continue;
            // An existing column is reused whatever its type; only a missing one is added as
            // Double.
            int column = table.column_exists(name) ? table.column_indexOfColumn(name)
                    : table.column_append(name, com.SoldeBex.Data.DataType.Double);
            for (int row = 0; row < table.row_count(); row++)
                table.putDouble(row, column, value);
            if (database != null && table.name() != null && database.hasTable(table.name())) {
                database.addColumnIfMissing(table.name(), name, com.SoldeBex.Data.DataType.Double);
                database.updateTable(table, name);
            }
        }
    }

    //==============================================================================================================
    // Gathers of the GLI window: CMP bins of a 2D line, bins of a 3D grid, sparse CMP gathers

    /** column of the trace data that holds the receiver station of each trace (as the SEG-Y import writes it) */
    public static final String TRACE_RECEIVER_COLUMN = "receiver";
    /** project parameter: the layer count the GLI models fit (number choice of the GLI window) */
    public static final String KEY_GLI_LAYERS = "gli_layers";
    /** folder of the sparse CMP gathers in the project folder */
    public static final String CMP_FOLDER = "cmp";
    /** header entry that {@link #prepareEnsemble(com.SoldeBex.Ensemble.Ensemble, boolean, boolean)} adds */
    public static final String OFFSET_TABLE = "geometry", OFFSET_COLUMN = "offset";
    /** a project is 3D when its stations spread across the line by more than this part of their length */
    public static final double SPREAD_3D = 0.05;

    protected com.BrasaLin.Math.VelocityModel velocityModel;
    protected String velocityProject;
    protected com.SoldeBex.Data.Seismic.SparseCmpGatherManager gatherManager;
    protected String gatherProject;

    /** the distance units offered by the GLI window, the project's own first */
    public ArrayList<String> getUnitChoices() {
        ArrayList<String> units = new ArrayList<>();
        // The project's own unit comes first, so the GLI window can offer it as the default.
        units.add(units_feet() ? "ft" : "m");
        units.add(units_feet() ? "m" : "ft");
        return units;
    }

    /** the number of layers the GLI models fit ({@link #KEY_GLI_LAYERS}, 2 unless chosen) */
    public int getSelectedNumber() {
        return parameters.int_get(KEY_GLI_LAYERS, 2);
    }

    /** sets the number of layers the GLI models fit; every model of the set takes it */
    public void setSelectedNumber(int layers) {
        // Stored as a parameter and set on every model now in the set. Models added later are not
        // changed here.
        parameters.int_put(KEY_GLI_LAYERS, layers);
        for (com.BrasaLin.Refraction.GLI.GliModel model : getGliModels().getModels())
            model.layerCount = layers;
        modified = true;
    }

    /**
     * true when the shots and receivers spread across their main direction by more than {@link #SPREAD_3D} of
     * their spread along it (an areal survey rather than a line)
     */
    public boolean is3D() {
        // Stations are turned into along-line (a) and across-line (b) coordinates by rotating them
        // with the inline angle.
        double angle = RefractionUtils.computeInlineAngle(shotTable, receiverTable);
        double c = Math.cos(angle), s = Math.sin(angle);
        double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minC = Double.MAX_VALUE, maxC = -Double.MAX_VALUE;
        for (double[] p : RefractionUtils.stationPositions(shotTable, receiverTable)) {
            double a = p[0] * c + p[1] * s, b = -p[0] * s + p[1] * c;
            minA = Math.min(minA, a);
            maxA = Math.max(maxA, a);
            minC = Math.min(minC, b);
            maxC = Math.max(maxC, b);
        }
        // Example: along-line spread 0..10000 m. An across-line spread of 400 m is below 0.05 ×
        // 10000 = 500, so the project is a line; 600 m makes it areal. No stations, or all at one
        // point, give false.
        return maxA > minA && (maxC - minC) > SPREAD_3D * (maxA - minA);
    }

    /** the project's bin grid (the grid of {@link #getGuard()}) */
    public com.SoldeBex.Math.Grid3D_Conversion getGrid3D() {
        // Returning the guard where a Grid3D_Conversion is expected shows that Guard is one.
        // Callers therefore share the guard's grid state, including the location that
        // ensemble_Bin3D sets.
        return getGuard();
    }

    /** the sparse CMP gathers of the project (folder {@link #CMP_FOLDER}); not valid while none were made */
    public synchronized com.SoldeBex.Data.Seismic.SparseCmpGatherManager getGatherManager() {
        if (gatherManager == null || !java.util.Objects.equals(projectPath, gatherProject)) {
            // The folder is "cmp". This is a different manager from getSparseCmpGatherManager,
            // which uses "scmp".
            gatherManager = new com.SoldeBex.Data.Seismic.SparseCmpGatherManager(getPath(CMP_FOLDER));
            gatherProject = projectPath;
        }
        return gatherManager;
    }

    /** the CMP bins of the project's traces along its line (bins of half the guard bin size), made once a project */
    public synchronized com.BrasaLin.Math.VelocityModel getVelocityModel() {
        if (velocityModel == null || !java.util.Objects.equals(projectPath, velocityProject)) {
            try {
                ITraceTable_Wrapper data = getTraceData();
                // Bins along the line are 12.5 m (half the 25 m guard bin). Stations are matched
                // to traces through the trace shot and receiver columns.
                velocityModel = com.BrasaLin.Math.VelocityModel.fromTraces(data == null ? null : data.traceTable(),
                        TRACE_SHOT_COLUMN, TRACE_RECEIVER_COLUMN, shotTable, receiverTable, STATION_COLUMNS,
                        0.5 * GUARD_BIN_SIZE, RefractionUtils.computeInlineAngle(shotTable, receiverTable));
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                // A failed build leaves an empty model. The project path is still recorded below,
                // so the build is not tried again until the project changes or setVelocityModel
                // replaces it.
                velocityModel = new com.BrasaLin.Math.VelocityModel();
            }
            velocityProject = projectPath;
        }
        return velocityModel;
    }

    /** loads the traces of the CMP bins bin − fold .. bin + fold of the line; returns the ensemble's trace count */
    public int ensemble_Bin2D(com.SoldeBex.Ensemble.Ensemble ensemble, int bin, int fold, boolean clearFirst)
            throws Exception {
        // Example: bin 10 with fold 2 loads the rows of bins 8 through 12.
        return loadRows(ensemble, getVelocityModel().rows(bin - fold, bin + fold), clearFirst);
    }

    /**
     * loads the traces whose source-receiver midpoint falls in the bins inline ± fold, crossline ± fold of the
     * project's bin grid; returns the ensemble's trace count
     */
    public int ensemble_Bin3D(com.SoldeBex.Ensemble.Ensemble ensemble, int inline, int crossline, int fold,
            boolean clearFirst) throws Exception {
        ITraceTable_Wrapper data = getTraceData();
        com.SoldeBex.Data.TraceTable.ITraceTable traces = data == null ? null : data.traceTable();
        ArrayList<Long> rows = new ArrayList<>();
        // Without the trace data or either station column, no row is chosen. loadRows then only
        // clears the ensemble if asked.
        if (traces != null && traces.column_exists(TRACE_SHOT_COLUMN) && traces.column_exists(TRACE_RECEIVER_COLUMN)) {
            java.util.HashMap<Integer, double[]> shots = stationPositions(shotTable);
            java.util.HashMap<Integer, double[]> receivers = stationPositions(receiverTable);
            com.SoldeBex.Math.Grid3D_Conversion bins = getGrid3D();
            int sc = traces.column_indexOfColumn(TRACE_SHOT_COLUMN), rc = traces.column_indexOfColumn(TRACE_RECEIVER_COLUMN);
            for (long row = 0; row < traces.rowCount(); row++) {
                // Traces whose shot or receiver station is missing from the station tables are
                // skipped.
                double[] s = shots.get(traces.getInt(row, sc)), r = receivers.get(traces.getInt(row, rc));
                if (s == null || r == null)
                    continue;
                // Every trace row is scanned, and the midpoint is placed on the shared bin grid,
                // which sets its inlineNumber and crosslineNumber. Example: fold 1 takes a 3 × 3
                // block of bins around the one asked for.
                bins.setWorldLocation(0.5 * (s[0] + r[0]), 0.5 * (s[1] + r[1]));
                if (Math.abs(bins.inlineNumber - inline) <= fold && Math.abs(bins.crosslineNumber - crossline) <= fold)
                    rows.add(row);
            }
        }
        long[] list = new long[rows.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = rows.get(i);
        return loadRows(ensemble, list, clearFirst);
    }

    /** station number → {x, y} of a station table */
    protected static java.util.HashMap<Integer, double[]> stationPositions(Table_Abstract table) throws Exception {
        // Station number to {x, y}. A repeated station keeps its last row, and tables missing any
        // of the three columns give an empty map.
        java.util.HashMap<Integer, double[]> map = new java.util.HashMap<>();
        if (table == null)
            return map;
        int st = table.column_indexOfColumn(STATION_COLUMNS[0]), x = table.column_indexOfColumn(STATION_COLUMNS[1]),
                y = table.column_indexOfColumn(STATION_COLUMNS[2]);
        if (st < 0 || x < 0 || y < 0)
            return map;
        for (int row = 0; row < table.row_count(); row++)
            map.put(table.getInt(row, st), new double[] { table.getDouble(row, x), table.getDouble(row, y) });
        return map;
    }

    /** adds the traces of the given trace-table rows to the ensemble (dropping its traces first when asked) */
    protected int loadRows(com.SoldeBex.Ensemble.Ensemble ensemble, long[] rows, boolean clearFirst) throws Exception {
        if (clearFirst)
            ensemble.clearTraces(true);
        ITraceTable_Wrapper data = getTraceData();
        if (data == null || rows.length == 0)
            return ensemble.traceCount();
        // The row numbers are handed to the trace table as a Column_Long of the same length.
        com.SoldeBex.Data.Column_Long column = new com.SoldeBex.Data.Column_Long("row", rows.length);
        for (int i = 0; i < rows.length; i++)
            column.putLong(i, rows[i]);
        data.traceTable().populateEnsemble(ensemble, column, rows.length);
        return ensemble.traceCount();
    }

    /**
     * The header entries of an ensemble that hold the shot and the receiver station of each trace: those the
     * SEG-Y import writes (station of the shot and receiver tables) or those of the trace data ({@link
     * #TRACE_SHOT_COLUMN}, {@link #TRACE_RECEIVER_COLUMN}); null when it has neither.
     */
    public int[] stationEntries(com.SoldeBex.Ensemble.Ensemble ensemble) throws Exception {
        com.SoldeBex.Ensemble.EnsembleHeaderDictionary d = ensemble.dictionary();
        // The entries written by the SEG-Y import are preferred. Otherwise the trace data's own
        // columns are used. The result is always {shot entry, receiver entry}.
        if (d.containsEntry(SHOT_TABLE, STATION_COLUMNS[0]) && d.containsEntry(RECEIVER_TABLE, STATION_COLUMNS[0]))
            return new int[] { d.getEntryIndex(SHOT_TABLE, STATION_COLUMNS[0]),
                    d.getEntryIndex(RECEIVER_TABLE, STATION_COLUMNS[0]) };
        ITraceTable_Wrapper data = getTraceData();
        String name = data == null ? null : data.traceTable().name();
        if (name != null && d.containsEntry(name, TRACE_SHOT_COLUMN) && d.containsEntry(name, TRACE_RECEIVER_COLUMN))
            return new int[] { d.getEntryIndex(name, TRACE_SHOT_COLUMN), d.getEntryIndex(name, TRACE_RECEIVER_COLUMN) };
        return null;
    }

    /**
     * Adds the source-receiver offset of each trace (from the station positions) to the ensemble's header as
     * {@link #OFFSET_TABLE}/{@link #OFFSET_COLUMN}: with {@code offsets} false nothing is added; with
     * {@code absolute} the distance, else signed by the direction of the receiver from the shot along the line.
     */
    public void prepareEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble, boolean offsets, boolean absolute)
            throws Exception {
        int[] entries = stationEntries(ensemble);
        // Nothing is added when offsets is false or the ensemble carries no station entries.
        if (!offsets || entries == null)
            return;
        // The entry is added once, before the loop. Traces whose stations are not found keep
        // whatever the new entry holds.
        int entry = ensemble.dictionary().addEntry(OFFSET_TABLE, OFFSET_COLUMN, com.SoldeBex.Data.DataType.Double);
        java.util.HashMap<Integer, double[]> shots = stationPositions(shotTable);
        java.util.HashMap<Integer, double[]> receivers = stationPositions(receiverTable);
        double angle = RefractionUtils.computeInlineAngle(shotTable, receiverTable);
        for (int i = 0; i < ensemble.traceCount(); i++) {
            com.SoldeBex.Ensemble.EnsembleTrace trace = ensemble.trace(i);
            double[] s = shots.get(trace.header().getInt(entries[0]));
            double[] r = receivers.get(trace.header().getInt(entries[1]));
            if (s == null || r == null)
                continue;
            double dx = r[0] - s[0], dy = r[1] - s[1];
            double offset = Math.hypot(dx, dy);
            // The sign comes from the projection onto the inline direction. Example: shot (0, 0),
            // receiver (−100, 0), angle 0 gives a projection of −100, so the offset is −100; with
            // absolute it stays 100.
            if (!absolute && dx * Math.cos(angle) + dy * Math.sin(angle) < 0.0)
                offset = -offset;
            trace.header().putDouble(entry, offset);
        }
    }

    /**
     * Runs the session's processing sequence on the ensemble when it is switched on ({@link #isSequenceEnabled()});
     * the ensemble then holds the sequence's output. Returns the ensemble.
     */
    public com.SoldeBex.Ensemble.Ensemble processEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble) throws Exception {
        if (!isSequenceEnabled())
            return ensemble;
        com.SoldeBex.Ensemble.Ensemble result = getSequenceWorker().work(ensemble);
        // When the sequence returns another ensemble, its content is copied back, so the caller's
        // ensemble holds the output and the caller's reference stays valid.
        if (result != ensemble)
            result.copyToOtherEnsemble(ensemble);
        return ensemble;
    }


    //==============================================================================================================
    // Bulk trace passes (sorts, CMP gathering): trace rows into ensembles, the sparse CMP gathers, update brackets

    /** folder of the sparse CMP gathers in the project folder */
    public static final String SPARSE_CMP_FOLDER = "scmp";

    protected com.SoldeBex.Data.Seismic.SparseCmpGatherManager sparseCmpGatherManager;
    /**
     * Number of open beginUpdate brackets. endUpdate never takes it below zero.
     */
    protected int updateDepth;

    /**
     * Fills the ensemble with the traces of the trace-data rows first .. first+count-1 (fewer at the end of the
     * table), its earlier traces dropped; with withSamples each trace's samples are read from its input SEG-Y file
     * ({@link #getTraceInfos()}). Returns the number of traces the ensemble then holds.
     */
    public int loadTraces(com.SoldeBex.Ensemble.Ensemble ensemble, long first, int count, boolean withSamples) throws Exception {
        // Emptied first, so every early return below leaves an empty ensemble.
        ensemble.clearTraces(false);
        ITraceTable_Wrapper data = getTraceData();
        if (data == null || count <= 0 || first < 0)
            return 0;
        com.SoldeBex.Data.TraceTable.ITraceTable table = data.traceTable();
        // Rows are clamped to the table. Example: 100 rows, first 95, count 10 gives min(100, 105)
        // − 95 = 5; a first row beyond the table gives a negative value, which becomes 0.
        int n = (int) Math.max(0, Math.min(table.rowCount(), first + count) - first);
        if (n == 0)
            return 0;
        com.SoldeBex.Data.Column_Long rows = new com.SoldeBex.Data.Column_Long("rows", n);
        for (int i = 0; i < n; i++)
            rows.putLong(i, first + i);
        table.populateEnsemble(ensemble, rows, n);
        if (withSamples)
            for (TraceInfo info : getTraceInfos())
                info.dataset.populateEnsembleWithData(ensemble, info.index);
        return ensemble.traceCount();
    }

    /** the project's sparse CMP gathers (folder {@link #SPARSE_CMP_FOLDER}), read when first asked for */
    public synchronized com.SoldeBex.Data.Seismic.SparseCmpGatherManager getSparseCmpGatherManager() {
        // Not keyed by project path. closeProject and the last endUpdate clear it, so it is read
        // again on the next request.
        if (sparseCmpGatherManager == null && projectPath != null)
            sparseCmpGatherManager = new com.SoldeBex.Data.Seismic.SparseCmpGatherManager(getPath(SPARSE_CMP_FOLDER));
        return sparseCmpGatherManager;
    }

    /** starts a bulk change of the project's trace data (brackets nest) */
    public synchronized void beginUpdate() {
        updateDepth++;
    }

    /**
     * Ends a bracket of {@link #beginUpdate()}; when the last one ends the sparse CMP gathers are read again when
     * next asked for and the views are told that the trace data changed. Without an open bracket nothing happens.
     */
    public void endUpdate() {
        synchronized (this) {
            // An endUpdate without a matching beginUpdate is ignored, so the depth never goes
            // negative.
            if (updateDepth == 0)
                return;
            if (--updateDepth > 0)
                return;
            // Only the outermost endUpdate gets here. The broadcast below runs after the lock is
            // released, so listeners run without holding the session.
            sparseCmpGatherManager = null;
        }
        Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
    }

    /** whether the open project has a valid polygon (so that values can be limited to inside or outside it) */
    public boolean hasPolygons() {
        com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable p = getPolygonPaintable();
        return p != null && p.isValid();
    }

    /**
     * Predicate of the delay-time wizard's guard sites ({@code if (RefractionSession.getSavedIndices() != null)
     * <toggle>}): the normal path needs null, so those toggles stay dead.
     */
    public static int[] getSavedIndices() {
        return null;
    }

    /** Reached only from a branch that the wizard's guard keeps dead; it changes nothing a guard reads. */
    public static void setSavedIndices(int[] value) {
    }

    protected com.BrasaLin.Refraction.MoveoutTrendGrid moveoutTrend;
    protected String moveoutTrendProject;

    /**
     * The moveout trend of the open project (made when first asked for, again after another project was opened, or
     * after {@link #clearMoveoutTrend()}): the first-break picks of its trace table collected by midpoint cell and
     * offset (the columns the delay-time settings name; station positions from the shot and receiver tables), each
     * offset bin fitted with a line.
     */
    public synchronized com.SoldeBex.Refraction.IMoveoutTrendData getMoveoutTrend() {
        if (moveoutTrend != null && java.util.Objects.equals(projectPath, moveoutTrendProject))
            return moveoutTrend;
        // A new grid with the same three numbers as the default pick window; later setPickWindow
        // calls do not change it.
        moveoutTrend = new com.BrasaLin.Refraction.MoveoutTrendGrid(5000, 30000, 1000);
        // The project is recorded before filling. An empty or partial trend from a missing column
        // or an error therefore stays cached until clearMoveoutTrend or a project switch.
        moveoutTrendProject = projectPath;
        try {
            ITraceTable_Wrapper data = getTraceData();
            com.BrasaLin.Refraction.DelayTime.DelayTimeSettings settings = getDelayTimeSettings();
            if (data == null)
                return moveoutTrend;
            com.SoldeBex.Data.TraceTable.ITraceTable table = data.traceTable();
            String[] names = { settings.getShotColumn(), settings.getReceiverColumn(), settings.getOffsetColumn(),
                    settings.getPickColumn() };
            for (String name : names)
                if (!table.column_exists(name))
                    return moveoutTrend;
            java.util.HashMap<Integer, double[]> shots = stationPositions(shotTable());
            java.util.HashMap<Integer, double[]> receivers = stationPositions(receiverTable());
            int shot = table.column_indexOfColumn(names[0]), receiver = table.column_indexOfColumn(names[1]);
            int offset = table.column_indexOfColumn(names[2]), pick = table.column_indexOfColumn(names[3]);
            for (long row = 0; row < table.rowCount(); row++) {
                double time = table.getDouble(row, pick);
                double[] s = shots.get(table.getInt(row, shot));
                double[] r = receivers.get(table.getInt(row, receiver));
                // Pick times of zero or less are not picks, so they are skipped, as are traces
                // whose stations are unknown.
                if (time <= 0 || s == null || r == null)
                    continue;
                // Each pick goes in at its source-receiver midpoint with its absolute offset, so
                // picks on either side of a shot share the same offset bins.
                moveoutTrend.addValue(0.5 * (s[0] + r[0]), 0.5 * (s[1] + r[1]), Math.abs(table.getDouble(row, offset)),
                        time, false);
            }
            // Runs once, after all picks have been added.
            moveoutTrend.resetCells();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return moveoutTrend;
    }

    /** drops the moveout trend, so that the next {@link #getMoveoutTrend()} collects the picks again */
    public synchronized void clearMoveoutTrend() {
        moveoutTrend = null;
    }


    /** folder of the project's stacks ({@link com.BrasaLin.Stack.StackLibrary}) in the project folder */
    public static final String STACK_FOLDER = "stacks";

    protected com.BrasaLin.Stack.StackLibrary stackLibrary;

    /** the named stacks of the open project (folder {@link #STACK_FOLDER}); null without an open project */
    public synchronized com.BrasaLin.Stack.StackLibrary getStackLibrary() {
        if (projectPath == null)
            return null;
        String folder = projectPath + STACK_FOLDER;
        // Compared as File objects, so a project switch (a different stacks folder) makes a new
        // library.
        if (stackLibrary == null || !stackLibrary.getFolder().equals(new File(folder)))
            stackLibrary = new com.BrasaLin.Stack.StackLibrary(folder);
        return stackLibrary;
    }

    /**
     * Makes an ensemble of project traces ready to be shown: the offsets of
     * {@link #prepareEnsemble(com.SoldeBex.Ensemble.Ensemble, boolean, boolean)} (when {@code offsets}), then the
     * session's processing sequence when it is switched on.
     */
    public com.SoldeBex.Ensemble.Ensemble updateEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble, boolean offsets,
            boolean absolute) throws Exception {
        // Offsets come first, so the processing sequence can already use them.
        prepareEnsemble(ensemble, offsets, absolute);
        return processEnsemble(ensemble);
    }

    /** predicate getter of GeometryTable's end-of-load toggle: no shared session data, so null */
    public static int[] getSessionData() {
        return null;
    }

    protected RefractionModel refractionModel;
    protected String refractionModelProject;

    /** the refractor model (delay-time results in the station tables) of the open project */
    public synchronized RefractionModel getModel() {
        // A new model is made for each project; Objects.equals lets one serve while no project is
        // open.
        if (refractionModel == null || !java.util.Objects.equals(projectPath, refractionModelProject)) {
            refractionModel = new RefractionModel();
            refractionModelProject = projectPath;
        }
        return refractionModel;
    }

    /**
     * The gather kind picks are made in (shot or receiver); the picking window sets it. Delay-time runs started from
     * the delay-time window write only the station table of that side.
     */
    public com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane =
            com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Shot;

    public com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum getPickPlane() {
        return pickPlane;
    }


    //==============================================================================================================
    // Rebinning (RebinPanel)

    /** project parameter: the rebinning offers the full bin-grid tools (grid rebuild, statistics, drawn bins) */
    public static final String KEY_ADVANCED = "advanced_binning";

    /** whether the project works with the full bin-grid tools ({@link #KEY_ADVANCED}, off by default) */
    public boolean isAdvanced() {
        return parameters.bool_get(KEY_ADVANCED);
    }

    /**
     * whether the traces of the project are binned along its line by the 2D bin model ({@link #getVelocityModel()}),
     * i.e. the project is a line rather than an areal survey
     */
    public boolean usesVelocityModel() {
        // False without an open project, even though is3D would also be false then.
        return projectPath != null && !is3D();
    }

    /** replaces the project's 2D bin model (e.g. by the one edited in the rebinning) until another project opens */
    public synchronized void setVelocityModel(com.BrasaLin.Math.VelocityModel model) {
        velocityModel = model;
        // Bound to the current project, so getVelocityModel builds a new one from the traces after
        // the next project switch.
        velocityProject = projectPath;
    }

    /**
     * Makes the layer of the project's bin grid ({@link #getGuard()}) match the grid's current inline/crossline
     * range after the grid was changed (a new size clears its values).
     */
    public synchronized void prepare() {
        // Goes through getGuard, which makes a new layer first if the project has changed.
        getGuard().prepare();
    }

    /**
     * Predicate of DelayTimeWorker's guard sites ({@code if (RefractionSession.getMarkers() != null) <toggle>}):
     * the normal path needs null, so those toggles stay dead.
     */
    public static int[] getMarkers() {
        return null;
    }

    /** Reached only from the worker's end-of-work toggle; it changes nothing a guard reads. */
    public static void setMarkers(int[] value) {
    }

    /** Reached from the delay-time model wizard's datum page when it is built; like reset(int[]) it keeps nothing. */
    public static void reset() {
        // keeps nothing: the guards' values stay as they are
    }

    /**
     * A value layer like {@link #createGuard()}, on bins of binSize with margin around the stations, smoothed over
     * about smoothingDistance (as many 3×3 passes as bins fit in that distance).
     */
    public com.BrasaLin.Math.Guard createGuard(float margin, float binSize, float smoothingDistance) {
        com.SoldeBex.Math.Grid3D_Conversion bins = new com.SoldeBex.Math.Grid3D_Conversion();
        bins.setBinSize(binSize, binSize);
        bins.setInlineAngle(RefractionUtils.computeInlineAngle(shotTable, receiverTable));
        RefractionUtils.configureBins(bins, margin);
        com.BrasaLin.Math.Guard guard = new com.BrasaLin.Math.Guard(bins);
        // Passes = round(smoothingDistance / binSize). Example: 100 over 25 m bins gives 4 passes;
        // binSize is floored at 1e-6 so zero cannot divide.
        guard.setSmoothing(Math.round(smoothingDistance / Math.max(1e-6f, binSize)));
        return guard;
    }


    /** samples of the longest trace of the project's trace files ({@link #getTraceInfos()}); 0 without files */
    public int getSampleCount() {
        int samples = 0;
        // The largest sample count over all files. Each call may rescan the import folder through
        // getTraceInfos.
        for (TraceInfo info : getTraceInfos())
            if (info.dataset != null)
                samples = Math.max(samples, info.dataset.samplesPerTrace());
        return samples;
    }


    /** folder of the project's seismic lines ({@link com.BrasaLin.Stack.SeismicStack}) in the project folder */
    public static final String LINE_FOLDER = "lines";
    /** project parameter: traces of a seismic line are moved onto the line's centre line */
    public static final String KEY_SNAP_TO_LINE = "snap_to_line";

    protected com.BrasaLin.Stack.SeismicStack seismicStack;
    protected String seismicStackPath;
    protected boolean redrawEnabled = true;

    /** the seismic lines of the open project (folder {@link #LINE_FOLDER}); null without an open project */
    public synchronized com.BrasaLin.Stack.SeismicStack getStack() throws Exception {
        if (projectPath == null)
            return null;
        // The lines folder is made when missing. A new stack is made whenever the folder path
        // differs, which happens after a project switch.
        String folder = com.SoldeBex.Tools.Tools_FileSystem.confirmSubDirectoryExists(projectPath, LINE_FOLDER);
        if (seismicStack == null || !folder.equals(seismicStackPath)) {
            seismicStack = new com.BrasaLin.Stack.SeismicStack(folder);
            seismicStackPath = folder;
        }
        return seismicStack;
    }

    /** whether the views redraw when the project's data change (switched off during long passes) */
    public boolean isRedrawEnabled() {
        return redrawEnabled;
    }

    /** switches redrawing on or off; switching it on tells the views to show the trace data again */
    public void setRedrawEnabled(boolean value) {
        boolean was = redrawEnabled;
        redrawEnabled = value;
        // Only a switch from off to on broadcasts, so views redraw once after a long pass.
        if (value && !was)
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, this, null);
    }

    /** whether building a seismic line offers to move its traces onto the line (areal surveys) */
    public boolean hasSnapOption() {
        return is3D();
    }

    /** the project's choice to move the traces of new seismic lines onto their centre lines ({@link #KEY_SNAP_TO_LINE}) */
    public boolean getSnapX() {
        // Off unless the project parameter is set.
        return parameters != null && parameters.bool_get(KEY_SNAP_TO_LINE, false);
    }


    /** project parameter: the column of the shot and receiver tables that holds the station statics (ms) */
    public static final String KEY_STATICS_COLUMN = "statics_column";

    /**
     * Applies the project's station statics to the traces of the ensemble: each trace is shifted by the static of
     * its shot plus that of its receiver (ms; column {@link #KEY_STATICS_COLUMN} of the station tables, the GLI
     * statics unless another is chosen). Stations without a value add nothing. Returns the number of traces shifted.
     */
    public int applyCorrections(com.SoldeBex.Ensemble.Ensemble ensemble) throws Exception {
        int[] entries = stationEntries(ensemble);
        if (entries == null)
            return 0;
        // The column comes from the project parameter, falling back to the GLI calculator's static
        // column.
        String column = parameters.string_get(KEY_STATICS_COLUMN,
                com.BrasaLin.Refraction.GLI.GliShiftCalculator.STATIC_COLUMN);
        java.util.HashMap<Integer, Double> shots = stationValues(shotTable, column);
        java.util.HashMap<Integer, Double> receivers = stationValues(receiverTable, column);
        // When neither station table has the column, no trace is touched.
        if (shots.isEmpty() && receivers.isEmpty())
            return 0;
        int shifted = 0;
        for (int i = 0; i < ensemble.traceCount(); i++) {
            com.SoldeBex.Ensemble.EnsembleTrace trace = ensemble.trace(i);
            Double s = shots.get(trace.header().getInt(entries[0]));
            Double r = receivers.get(trace.header().getInt(entries[1]));
            // A station without a value adds 0. Example: a shot static of 4.5 and a receiver
            // static of −2.0 shift a trace by 2.5 ms.
            double shift = (s == null ? 0.0 : s) + (r == null ? 0.0 : r);
            // A total of exactly zero is not applied and not counted, so the result counts only
            // traces whose shift changed.
            if (shift == 0.0)
                continue;
            trace.data().addShiftToFirstSampleCoord((float) shift);
            shifted++;
        }
        return shifted;
    }

    /** station number → value of the column of a station table; empty when the table or the column is missing */
    protected static java.util.HashMap<Integer, Double> stationValues(Table_Abstract table, String column)
            throws Exception {
        java.util.HashMap<Integer, Double> values = new java.util.HashMap<Integer, Double>();
        if (table == null || column == null || !table.column_exists(column))
            return values;
        int station = table.column_indexOfColumn(STATION_COLUMNS[0]);
        int value = table.column_indexOfColumn(column);
        for (int row = 0; row < table.row_count(); row++)
            values.put(table.getInt(row, station), table.getDouble(row, value));
        return values;
    }

    //==============================================================================================================
    // FWI set-up: the FWI models of the project, compute settings, writing changed table columns

    /** folder of the FWI models in the project folder (one sub-folder a model) */
    public static final String FWI_FOLDER = "fwi";
    /** project parameter: number of threads the model computations may use */
    public static final String KEY_THREADS = "threads";

    protected com.BrasaLin.Refraction.FWI.FwiModel fwiModel;
    protected String fwiProject;

    /** the project's FWI model directory, ending with a separator (made when missing) */
    public String getDirectory() {
        return getPath(FWI_FOLDER);
    }

    /** the FWI model chosen in the FWI set-up (null when none was chosen for the open project) */
    public synchronized com.BrasaLin.Refraction.FWI.FwiModel getFwi() {
        // After a project switch this gives null, even though the field still holds the old model.
        return java.util.Objects.equals(projectPath, fwiProject) ? fwiModel : null;
    }

    public synchronized void setFwi(com.BrasaLin.Refraction.FWI.FwiModel model) {
        fwiModel = model;
        fwiProject = projectPath;
    }

    /** the compute settings of the project */
    public static class ComputeSettings {
        protected final ParameterTree parameters;

        public ComputeSettings(ParameterTree parameters) {
            this.parameters = parameters;
        }

        /** number of threads ({@link #KEY_THREADS}; the number of processors unless set) */
        public int getCount() {
            // Without the parameter, the number of processors the JVM reports is used.
            return parameters.int_get(KEY_THREADS, Runtime.getRuntime().availableProcessors());
        }
    }

    public ComputeSettings getSettings() {
        return new ComputeSettings(parameters);
    }

    /** writes changed columns of the project's tables into the database */
    public class TableWriter {
        /** the column of the table (shot or receiver table, or another table of the database) is written */
        public void tableChanged(Table_Abstract table, String column) throws Exception {
            // Returns silently without a database or table, or when the table lacks the column.
            if (database == null || table == null || !table.column_exists(column))
                return;
            int index = table.column_indexOfColumn(column);
            // The database column is made with the table column's type before the values are
            // written. The project is then marked modified, and ColumnsModified is broadcast.
            database.ensureColumn(table.name(), column, table.column_type(index));
            database.updateTable(table, column);
            enableMenuItems();
        }
    }

    public TableWriter getTables() {
        return new TableWriter();
    }

    /** the trace table of the project's trace data (null without trace data) */
    public com.SoldeBex.Data.TraceTable.ITraceTable getTraceTable() {
        ITraceTable_Wrapper data = getTraceData();
        return data == null ? null : data.traceTable();
    }

    //==============================================================================================================
    // Interactive tomography: the velocity profiles picked in the interactive window

    /** folder of the tomography files in the project folder, and the file of the interactive profiles */
    public static final String TOMOGRAPHY_FOLDER = "tomography", PROFILE_FILE = "interactive_profiles.dat";

    protected com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel profileModel;
    protected String profileProject;

    /** the interactive velocity profiles of the open project (read from its tomography folder when first asked for) */
    public synchronized com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel getProfileModel() {
        if (profileModel == null || !java.util.Objects.equals(projectPath, profileProject)) {
            profileModel = new com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel(
                    getPath(TOMOGRAPHY_FOLDER) + PROFILE_FILE);
            profileProject = projectPath;
        }
        return profileModel;
    }

    /** the open windows of the program, found by title */
    public static class WindowManager {
        /** lays out and repaints again every window whose title contains the text; the number of windows */
        public int refreshWindow(String title) {
            int count = 0;
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                // Only frames and dialogs have titles; other windows are skipped. The match is
                // case-sensitive and on part of the title.
                String text = window instanceof java.awt.Frame ? ((java.awt.Frame) window).getTitle()
                        : window instanceof java.awt.Dialog ? ((java.awt.Dialog) window).getTitle() : null;
                if (text == null || title == null || !text.contains(title))
                    continue;
                window.revalidate();
                window.repaint();
                count++;
            }
            return count;
        }
    }

    public WindowManager getWindowManager() {
        return new WindowManager();
    }

    /**
     * A new value layer on a bin grid over the shots and receivers of the open project, with bins of the given
     * inline and crossline size and the given margin around the stations (ApplyDelayTimeDialog, TraceParamDialog grid
     * trace values on it).
     */
    public com.BrasaLin.Math.Guard createFilter(double inlineBinSize, double crosslineBinSize, double margin) {
        com.SoldeBex.Math.Grid3D_Conversion bins = new com.SoldeBex.Math.Grid3D_Conversion();
        bins.setBinSize(inlineBinSize, crosslineBinSize);
        bins.setInlineAngle(RefractionUtils.computeInlineAngle(shotTable, receiverTable));
        // Like createGuard(), but with separate inline and crossline bin sizes and a margin chosen
        // by the caller.
        RefractionUtils.configureBins(bins, margin);
        return new com.BrasaLin.Math.Guard(bins);
    }

    /** computes geometry headers (offset, azimuth, midpoint bins) of ensembles with the project's bin grid */
    public com.BrasaLin.Geometry.EnsembleHeaderTools headerTools() {
        // Without an open project the tools get no bin grid.
        return new com.BrasaLin.Geometry.EnsembleHeaderTools(isOpen() ? getGrid3D() : null);
    }

    //==============================================================================================================
    // Delay-time geometry analysis (DelayTimeAnalyzer)

    /**
     * the delay-time geometry analysis updates its input selection (and with it the refractor branch of each pick)
     * on every iteration, not only on the first; the option of the delay-time pick widget
     */
    public boolean updateBranchOption = false;

    /**
     * Not keyed by project path: the results stay across project switches and closes.
     */
    protected com.BrasaLin.Refraction.DelayTime.StationResults stationResults;

    /** per-station results of the delay-time geometry analysis (suggested position shifts of shots and receivers) */
    public synchronized com.BrasaLin.Refraction.DelayTime.StationResults results() {
        if (stationResults == null)
            stationResults = new com.BrasaLin.Refraction.DelayTime.StationResults();
        return stationResults;
    }

    /**
     * The line of a line project as {@link #initVelocityModel()} found it from the stations: the direction
     * (velocityX, velocityY: a unit vector along the line) and the range of the stations' distances along it
     * (depthMin .. depthMax), for a hand-laid 2D bin model (com.BrasaLin.Math.LinearVelocityModel).
     */
    public double velocityX = 1.0, velocityY = 0.0, depthMin, depthMax;

    /**
     * Works out the line of the project from its shot and receiver positions: {@link #velocityX}/{@link #velocityY}
     * the unit vector of the line's direction, {@link #depthMin}/{@link #depthMax} the smallest and largest
     * distance of a station along it. Without stations the range is 0 .. 0.
     */
    public void initVelocityModel() {
        double angle = RefractionUtils.computeInlineAngle(shotTable, receiverTable);
        // Example: an inline angle of 0 gives the direction (1, 0), so the range is simply the
        // stations' x range.
        velocityX = Math.cos(angle);
        velocityY = Math.sin(angle);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : RefractionUtils.stationPositions(shotTable, receiverTable)) {
            double d = p[0] * velocityX + p[1] * velocityY;
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        // Without stations, min stays above max, so the range is set to 0 .. 0.
        depthMin = min <= max ? min : 0.0;
        depthMax = min <= max ? max : 0.0;
    }

    /**
     * Writes the delay times that the delay-time analysis worked out for the shot of a shot ensemble (the source
     * delay time of each refractor that at least one of its picks travelled along) to the shot table's delay-time
     * columns at the shot's row. Returns the number of refractors written.
     */
    public int applyShotEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble, int station) throws Exception {
        return applyStationDelays(shotTable(), ensemble, station, true);
    }

    /** as {@link #applyShotEnsemble} for the receiver of a receiver ensemble and the receiver table */
    public int applyReceiverEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble, int station) throws Exception {
        return applyStationDelays(receiverTable(), ensemble, station, false);
    }

    protected int applyStationDelays(Table_Abstract table, com.SoldeBex.Ensemble.Ensemble ensemble, int station,
            boolean source) throws Exception {
        if (table == null || ensemble == null || ensemble.traceCount() < 1)
            return 0;
        // Refractor 0 is never written. A refractor counts as used when any trace with a positive
        // pick names it as its source index.
        int layers = com.SoldeBex.Ensemble.EnsembleTrace.GeometryError.layerCount;
        boolean[] used = new boolean[layers];
        for (int i = 0; i < ensemble.traceCount(); i++) {
            com.SoldeBex.Ensemble.EnsembleTrace.GeometryError g = ensemble.trace(i).geometryErrorData();
            if (g.sourceIndex >= 1 && g.sourceIndex < layers && g.pickTime > 0.0f)
                used[g.sourceIndex] = true;
        }
        // The delay values are all taken from the first trace's statics arrays.
        com.SoldeBex.Ensemble.EnsembleTrace.GeometryError first = ensemble.trace(0).geometryErrorData();
        java.util.ArrayList<String> columns = new java.util.ArrayList<>();
        java.util.ArrayList<Double> values = new java.util.ArrayList<>();
        for (int layer = 1; layer < layers; layer++) {
            if (!used[layer])
                continue;
            // Each used refractor is written to the column that Pecos.getColNameDT names for it.
            columns.add(com.SoldeBex.Shared.Pecos.getColNameDT(layer));
            values.add((double) (source ? first.sourceStatics[layer] : first.receiverStatics[layer]));
        }
        return putStationValues(table, station, columns, values);
    }

    /** moves the shot with the given station number to the position (x, y) in the shot table; false without it */
    public boolean autoPickShot(int station, double x, double y) throws Exception {
        // True only when the station was found and both x and y were written.
        return putStationValues(shotTable(), station, java.util.List.of(STATION_COLUMNS[1], STATION_COLUMNS[2]),
                java.util.List.of(x, y)) == 2;
    }

    /** as {@link #autoPickShot} for a receiver station and the receiver table */
    public boolean autoPickReceiver(int station, double x, double y) throws Exception {
        return putStationValues(receiverTable(), station, java.util.List.of(STATION_COLUMNS[1], STATION_COLUMNS[2]),
                java.util.List.of(x, y)) == 2;
    }

    /**
     * Sets the columns (double columns, added when missing) of the station's row of the table to the values and
     * writes them to the project database; returns the number of values set (0 when the table has no such station).
     */
    protected int putStationValues(Table_Abstract table, int station, java.util.List<String> columns,
            java.util.List<Double> values) throws Exception {
        if (table == null)
            return 0;
        // The station map is rebuilt from the whole table on every call.
        com.SoldeBex.Map.HashMap_Integer rows = stationRows(table);
        // A station missing from the table changes nothing and leaves modified unchanged.
        if (!rows.containsKey(station))
            return 0;
        int row = rows.get(station);
        for (int i = 0; i < columns.size(); i++) {
            String name = columns.get(i);
            int column = table.column_exists(name) ? table.column_indexOfColumn(name)
                    : table.column_append(name, com.SoldeBex.Data.DataType.Double);
            table.putDouble(row, column, values.get(i));
            // Each column is written to the database as soon as it is set, and only when the
            // database has this table.
            if (database != null && table.name() != null && database.hasTable(table.name())) {
                database.addColumnIfMissing(table.name(), name, com.SoldeBex.Data.DataType.Double);
                database.updateTable(table, name);
            }
        }
        setModified(true);
        return columns.size();
    }

    /**
     * Makes gathered traces ready for an offset display (the trend panels): adds each trace's absolute
     * source-receiver offset to its header, as {@link #prepareEnsemble(com.SoldeBex.Ensemble.Ensemble, boolean, boolean)}
     * with offsets on and absolute distances.
     */
    public void prepareEnsemble(com.SoldeBex.Ensemble.Ensemble ensemble) throws Exception {
        // Offsets are always added, and always as unsigned distances.
        prepareEnsemble(ensemble, true, true);
    }

    /** the project's velocity functions (see {@link ModelManager}), made once a session */
    private ModelManager modelManager;

    /** the manager of the project's velocity model */
    public synchronized ModelManager getModelManager() {
        // Made once per session and kept across project switches.
        if (modelManager == null)
            modelManager = new ModelManager(this);
        return modelManager;
    }

    /** file of the tomography sample grid in {@link #TOMOGRAPHY_FOLDER} */
    public static final String SAMPLE_GRID_FILE = "sample_grid.dat";

    protected com.BrasaLin.Windows.Java2D.Paintables.SampleGrid sampleGrid;
    protected String sampleGridProject;

    /**
     * The tomography sample grid of the open project (trend panel): sample positions on the map, each with the
     * traces whose midpoints lie near it; kept in {@link #SAMPLE_GRID_FILE}. Made again after another project was
     * opened.
     */
    public synchronized com.BrasaLin.Windows.Java2D.Paintables.SampleGrid tomographyLayer() {
        if (sampleGrid == null || !java.util.Objects.equals(projectPath, sampleGridProject)) {
            // The tomography folder is made on demand by getPath. A new grid is made for each
            // project, and Objects.equals lets one serve while no project is open.
            sampleGrid = new com.BrasaLin.Windows.Java2D.Paintables.SampleGrid(getPath(TOMOGRAPHY_FOLDER) + SAMPLE_GRID_FILE);
            sampleGridProject = projectPath;
        }
        return sampleGrid;
    }
}
