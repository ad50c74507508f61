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

    protected com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable polygon;
    protected String polygonProject;

    /**
     * A new value layer on a bin grid that covers the shots and receivers of the open project (with two bins of
     * margin), its inline direction along the spread of the stations.
     */
    public com.BrasaLin.Math.Guard createGuard() {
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
        if (database != null && database.hasTable(tableName))
            return database;
        DatabaseConnection source = getSourceDatabase();
        if (source != null && source.hasTable(tableName))
            return source;
        return database;
    }

    /** an empty table with the columns (names and types, in order) of the named table of either database */
    protected Table_Abstract tableShape(String tableName) throws Exception {
        DatabaseConnection holder = getConnection(tableName);
        if (holder == null || !holder.hasTable(tableName))
            return new Table_Memory(tableName);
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

    protected static com.SoldeBex.Map.HashMap_Integer stationRows(Table_Abstract table) throws Exception {
        com.SoldeBex.Map.HashMap_Integer rows = new com.SoldeBex.Map.HashMap_Integer();
        if (table == null)
            return rows;
        int column = table.column_indexOfColumn(STATION_COLUMNS[0]);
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
        sequenceWorker.setRefractionStaticsProject(this);
        return sequenceWorker;
    }

    public boolean isSequenceEnabled() {
        return parameters.bool_get(KEY_SEQUENCE_ENABLED, false);
    }

    public void setSequenceEnabled(boolean value) {
        parameters.bool_put(KEY_SEQUENCE_ENABLED, value);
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
        return (projectPath == null ? "" : projectPath) + GLI_FOLDER + File.separator;
    }

    /** the GLI models being edited for the open project */
    public synchronized com.BrasaLin.Refraction.GLI.GliModelSet getGliModels() {
        if (gliModels == null || !java.util.Objects.equals(projectPath, gliProject)) {
            gliModels = new com.BrasaLin.Refraction.GLI.GliModelSet();
            gliCalculator = null;
            gliProject = projectPath;
        }
        return gliModels;
    }

    /** the GLI statics model in use (null when none was chosen) */
    public synchronized com.BrasaLin.Refraction.GLI.GliShiftCalculator getGliModel() {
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
            if (projectPath != null && database == null)
                openTables();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return isOpen();
    }

    /** true when a project is open with its shot and receiver tables (the model-based statics can run) */
    public boolean isReady() {
        return isOpen() && shotTable != null && receiverTable != null;
    }

    /**
     * The active GLI model for the time-shift workers (null when none is active); it gets the stations and
     * elevations of the shot and receiver tables when it has none yet.
     */
    public synchronized com.BrasaLin.Refraction.GLI.GliModel gliModel() {
        com.BrasaLin.Refraction.GLI.GliModel model = getGliModels().getActiveModel();
        if (model == null || model.stationCount() > 0)
            return model;
        try {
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

    public ViewManager getViewManager() {
        return viewManager;
    }

    /** a folder of the open project (made when missing), ending with a separator; the project folder for null */
    public String getPath(String name) {
        if (projectPath == null)
            return "";
        if (name == null || name.isEmpty())
            return projectPath;
        File folder = new File(projectPath, name);
        if (!folder.isDirectory())
            folder.mkdirs();
        return folder.getPath() + File.separator;
    }

    /**
     * Predicate of the guard site at the end of the trace-table scanner's reset
     * ({@code if (RefractionSession.getScratch() != null) setScratch(new int[4]);}, names.md D.4): null, so that
     * toggle stays dead.
     */
    public static int[] getScratch() {
        return null;
    }

    /** Reached only from a branch that the uphole panel's mode guard keeps dead (names.md D.4). */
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
        ITraceTable_Wrapper data = getTraceData();
        if (data == null)
            return ensemble.traceCount();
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
            if (session.projectPath() == null)
                return;
            getDelayTimeSettings().save();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
