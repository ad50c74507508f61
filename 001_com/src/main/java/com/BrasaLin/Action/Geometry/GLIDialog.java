package com.BrasaLin.Action.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.TraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;

import java.io.File;

public class GLIDialog extends BaseAction {
    public String outputPath;
    /** The one project folder to export; null exports every project folder of the statics path. */
    public com.BrasaLin.Refraction.SubDirectoryInfo directoryInfo;
    /** True when run on its own; a batch run (ExportAction, one folder at a time) sets false and writes no summary. */
    public boolean interactive = true;
    protected String firstSource;
    protected String secondSource;
    protected String thirdSource;
    protected String sourceSuffix;
    protected Table_Abstract summaryTable;
    protected int projectColumn;
    protected int firstCountColumn;
    protected int secondCountColumn;
    protected int thirdCountColumn;
    protected int fourthCountColumn;
    protected int fifthCountColumn;
    private static int[] markerArray;
    private static final String[] STRINGS;

    // Decodes the encoded string table used by this class.
    static {
        String[] decoded = new String[61];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        setMarker(null);
        outer: while (true) {
            if (dataLength == 0) { STRINGS = decoded; break outer; }
            int key = 108;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0011';
                                position = -1;
                                break;
                        }
                        key = 95;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 34;
                            break;
                        case 1:
                            mask = 98;
                            break;
                        case 2:
                            mask = 33;
                            break;
                        case 3:
                            mask = 20;
                            break;
                        case 4:
                            mask = 123;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public GLIDialog() {
        this.outputPath = "";
        this.firstSource = STRINGS[40];
        this.secondSource = STRINGS[31];
        this.thirdSource = STRINGS[13];
        this.sourceSuffix = STRINGS[30];
        this.actionName = STRINGS[3];
        this.bufferSize = 1024;
        final int[] marker = getMarker();
        if (marker != null) {
            RefractionSession.setMarkers(new int[4]);
        }
    }
    
    @Override
    protected void afterLoad() {
    }
    
    public void exportAll(final String rootPath, final String projectName, final DatabaseConnection databaseConnection, final IProgressMonitor progressMonitor) {
        try {
            final Table_Abstract connection = databaseConnection.queryTable(STRINGS[14], STRINGS[38], Pecos.ALL_ROWS);
            final Table_Abstract connection2 = databaseConnection.queryTable(STRINGS[17], STRINGS[5], Pecos.ALL_ROWS);
            int currentRow = -9999;
            if (this.summaryTable != null) {
                currentRow = this.summaryTable.row_increment();
                this.summaryTable.putString(currentRow, this.projectColumn, projectName);
            }
            String basePath = rootPath + "";
            try {
                if (progressMonitor != null) {
                    progressMonitor.setMessage_Level2(STRINGS[41]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            RefractionUtils.prepareTable(connection2);
            databaseConnection.writeTable(connection2, STRINGS[20]);
            RefractionUtils.prepareTable(connection);
            databaseConnection.writeTable(connection, STRINGS[52]);
            Table_Abstract table = databaseConnection.queryTable(STRINGS[47], this.firstSource + STRINGS[6] + this.sourceSuffix, Pecos.ALL_ROWS);
            try {
                if (currentRow >= 0) {
                    this.summaryTable.putInt(currentRow, this.firstCountColumn, table.row_count());
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            try {
                if (table.row_count() > 0) {
                    table.exportColumn(basePath + projectName + STRINGS[60]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            table = databaseConnection.queryTable(STRINGS[47], this.secondSource + STRINGS[22], Pecos.ALL_ROWS);
            try {
                if (currentRow >= 0) {
                    this.summaryTable.putInt(currentRow, this.secondCountColumn, table.row_count());
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            try {
                if (table.row_count() > 0) {
                    table.exportColumn(basePath + projectName + STRINGS[1]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            table = databaseConnection.queryTable(STRINGS[47], this.thirdSource + STRINGS[57], Pecos.ALL_ROWS);
            try {
                if (currentRow >= 0) {
                    this.summaryTable.putInt(currentRow, this.thirdCountColumn, table.row_count());
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            try {
                if (table.row_count() > 0) {
                    table.exportColumn(basePath + projectName + STRINGS[27]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            table = databaseConnection.queryTable(STRINGS[55], this.firstSource + STRINGS[54] + this.sourceSuffix, Pecos.ALL_ROWS);
            try {
                if (currentRow >= 0) {
                    this.summaryTable.putInt(currentRow, this.fourthCountColumn, table.row_count());
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            try {
                if (table.row_count() > 0) {
                    table.exportColumn(basePath + projectName + STRINGS[48]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            table = databaseConnection.queryTable(STRINGS[55], this.secondSource + STRINGS[28], Pecos.ALL_ROWS);
            try {
                if (currentRow >= 0) {
                    this.summaryTable.putInt(currentRow, this.fifthCountColumn, table.row_count());
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            try {
                if (table.row_count() > 0) {
                    table.exportColumn(basePath + projectName + STRINGS[45]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            this.exportRecords(basePath, projectName, databaseConnection);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void processDirectory(final IProgressMonitor progressMonitor, String directoryName) {
        final int[] marker = getMarker();
        try {
            if (directoryName.equalsIgnoreCase(STRINGS[4])) {
                return;
            }
            progressMonitor.setMessage_Level1(STRINGS[11] + directoryName);
            progressMonitor.setMessage_Level2(STRINGS[23]);
            System.out.println(STRINGS[8] + directoryName);
            final String currentProject = RefractionSession.getInstance().getProjectName();
            DatabaseConnection databaseConnection;
            openDatabase: {
                // The open project reuses the session's connection
                if (currentProject.equalsIgnoreCase(directoryName)) {
                    databaseConnection = RefractionSession.getInstance().getDatabase();
                    if (marker == null) {
                        break openDatabase;
                    }
                }
                final String projectDirectory = SharedApplicationData.staticsProjectPath() + "" + directoryName;
                final ParameterTree settings = new ParameterTree();
                settings.read(projectDirectory + STRINGS[33]);
                final String databaseName = settings.string_get(STRINGS[50], STRINGS[26]);
                final String databasePath = projectDirectory + STRINGS[7] + "" + databaseName + STRINGS[42];
                final String databaseType = settings.string_get(STRINGS[2], STRINGS[18]);
                databaseConnection = JdbcTypeHelper.createTableSource(databaseType, false, databasePath);
            }
            this.exportAll(this.outputPath, directoryName, databaseConnection, progressMonitor);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void exportRecords(final String rootPath, String projectName, final DatabaseConnection databaseConnection) {
        final int[] marker = getMarker();
        try {
            final Table_Memory tableMemory = new Table_Memory();
            final int outShotIntColumn = tableMemory.column_append(STRINGS[46], DataType.Int);
            final int outTraceFirstColumn = tableMemory.column_append(STRINGS[9], DataType.Int);
            final int outFlagColumn = tableMemory.column_append(STRINGS[0], DataType.Bool);
            final int outTraceSecondColumn = tableMemory.column_append(STRINGS[43], DataType.Int);
            final int outShotFirstColumn = tableMemory.column_append(STRINGS[44], DataType.Double);
            final int outShotSecondColumn = tableMemory.column_append(STRINGS[58], DataType.Double);
            final int outRecFirstColumn = tableMemory.column_append(STRINGS[15], DataType.Double);
            final int outRecSecondColumn = tableMemory.column_append(STRINGS[53], DataType.Double);
            // The open project's tables are the session's; another project's come from its own database and trace folder
            final RefractionSession session = RefractionSession.getInstance();
            final boolean openProject = projectName.equalsIgnoreCase(session.getProjectName());
            final Table_Abstract shotTable = openProject ? session.shotTable() : databaseConnection.queryTable(RefractionSession.SHOT_TABLE, "SELECT * FROM " + SqlTableSource.quote(RefractionSession.SHOT_TABLE), Pecos.ALL_ROWS);
            final HashMap_Integer shotRowMap = shotTable.createMapID();
            final int shotIntColumn = shotTable.column_indexOfColumn(STRINGS[36]);
            final int shotFirstColumn = shotTable.column_indexOfColumn(STRINGS[37]);
            final int shotSecondColumn = shotTable.column_indexOfColumn(STRINGS[35]);
            final Table_Abstract recTable = openProject ? session.receiverTable() : databaseConnection.queryTable(RefractionSession.RECEIVER_TABLE, "SELECT * FROM " + SqlTableSource.quote(RefractionSession.RECEIVER_TABLE), Pecos.ALL_ROWS);
            final HashMap_Integer recRowMap = recTable.createMapID();
            final int recFirstColumn = recTable.column_indexOfColumn(STRINGS[16]);
            final int recSecondColumn = recTable.column_indexOfColumn(STRINGS[32]);
            final ITraceTable traceTable = openProject ? session.getTraceTable() : new TraceTable_Wrapper(RefractionSession.projectFolder(projectName) + RefractionSession.TRACE_FOLDER + File.separator).traceTable();
            final int traceShotKeyColumn = traceTable.column_indexOfColumn(STRINGS[56]);
            final int traceRecKeyColumn = traceTable.column_indexOfColumn(STRINGS[10]);
            final int traceFirstColumn = traceTable.column_indexOfColumn(STRINGS[39]);
            final int traceStatusColumn = traceTable.column_indexOfColumn(STRINGS[25]);
            final int traceSecondColumn = traceTable.column_indexOfColumn(STRINGS[12]);
            int rowIndex = 0;
            long traceRow = 0L;
            int exportCount;
            while (true) {
                if (traceRow < traceTable.rowCount()) {
                    final int status = traceTable.getInt(traceRow, traceStatusColumn);
                    exportCount = status;
                    if (marker != null) {
                        break;
                    }
                    // Only traces with status 1 are exported
                    if (status == 1) {
                        tableMemory.row_increment();
                        final int shotKey = traceTable.getInt(traceRow, traceShotKeyColumn);
                        final int recKey = traceTable.getInt(traceRow, traceRecKeyColumn);
                        final int traceFirstValue = traceTable.getInt(traceRow, traceFirstColumn);
                        final int traceSecondValue = traceTable.getInt(traceRow, traceSecondColumn);
                        final int shotRow = shotRowMap.get(shotKey);
                        final int shotIntValue = shotTable.getInt(shotRow, shotIntColumn);
                        final double shotFirstValue = shotTable.getDouble(shotRow, shotFirstColumn);
                        final double shotSecondValue = shotTable.getDouble(shotRow, shotSecondColumn);
                        final int recRow = recRowMap.get(recKey);
                        final double recFirstValue = recTable.getDouble(recRow, recFirstColumn);
                        final double recSecondValue = recTable.getDouble(recRow, recSecondColumn);
                        tableMemory.putInt(rowIndex, outShotIntColumn, shotIntValue);
                        tableMemory.putInt(rowIndex, outTraceFirstColumn, traceFirstValue);
                        tableMemory.putBool(rowIndex, outFlagColumn, true);
                        tableMemory.putInt(rowIndex, outTraceSecondColumn, traceSecondValue);
                        tableMemory.putDouble(rowIndex, outShotFirstColumn, shotFirstValue);
                        tableMemory.putDouble(rowIndex, outShotSecondColumn, shotSecondValue);
                        tableMemory.putDouble(rowIndex, outRecFirstColumn, recFirstValue);
                        tableMemory.putDouble(rowIndex, outRecSecondColumn, recSecondValue);
                        ++rowIndex;
                    }
                    ++traceRow;
                    if (marker == null) {
                        continue;
                    }
                }
                exportCount = tableMemory.row_count();
                break;
            }
            try {
                if (exportCount > 0) {
                    tableMemory.exportColumn(rootPath + projectName + STRINGS[51]);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
        }
        catch (Exception ex) {}
    }
    
    @Override
    public boolean execute(final IProgressMonitor progressMonitor) {
        final int[] marker = getMarker();
        try {
            this.summaryTable = new Table_Memory();
            this.projectColumn = this.summaryTable.column_append(STRINGS[19], DataType.Text);
            this.firstCountColumn = this.summaryTable.column_append(STRINGS[49], DataType.Int);
            this.secondCountColumn = this.summaryTable.column_append(STRINGS[59], DataType.Int);
            this.thirdCountColumn = this.summaryTable.column_append(STRINGS[29], DataType.Int);
            this.fourthCountColumn = this.summaryTable.column_append(STRINGS[21], DataType.Int);
            this.fifthCountColumn = this.summaryTable.column_append(STRINGS[34], DataType.Int);
            if (this.directoryInfo != null) {
                this.processDirectory(progressMonitor, this.directoryInfo.name);
                if (this.interactive) {
                    this.summaryTable.exportColumn(this.outputPath + STRINGS[24]);
                }
                return true;
            }
            final File[] files = new File(SharedApplicationData.staticsProjectPath()).listFiles();
            int i = 0;
            while (i < files.length) {
                if (files[i].isDirectory()) {
                    this.processDirectory(progressMonitor, files[i].getName());
                }
                if (this.started) {
                    i = 10000000;
                }
                ++i;
                if (marker != null) {
                    break;
                }
            }
            if (this.interactive) {
                this.summaryTable.exportColumn(this.outputPath + STRINGS[24]);
            }
            return true;
        }
        catch (Exception ex) {
            try {
                ExceptionMonitor.add(ex);
                this.failureReason = ex.getMessage();
                this.failed = true;
                if (RefractionSession.getMarkers() != null) {
                    setMarker(new int[5]);
                }
                return false;
            }
            catch (Exception inner) {
                throw inner;
            }
        }
    }
    
    public static void setMarker(final int[] markerArray) {
        GLIDialog.markerArray = markerArray;
    }
    
    public static int[] getMarker() {
        return GLIDialog.markerArray;
    }
}
