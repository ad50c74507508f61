package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.MemoryMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImporter extends BaseAction {
    
    //
    // output directory structure and name for tables and parameter files
    //
    protected String                    rootDir = "";
    protected String                    runPrefix = "";                     // prefix to created datasets
    protected String                    outputDir = "";                     // tables and parameters for import
    protected String                    traceDir = "";                      // location of the huge segment table
    
    //
    // input
    //
    protected ArrayList<String>         fileNames = null;
    protected String                    gridSizeName = "";                  // name of the grid bin size
    protected String                    variantName = "";
    
    //
    // space binning of segment midpoints
    //
    protected Grid3D_Conversion         gridConverter = new Grid3D_Conversion();
    
    //
    // link records
    //
    protected Table_Abstract            pointTable = new Table_Memory();
    protected HashMap_Integer           nodeIndex = new HashMap_Integer();
    protected int                       pointNumber;                        // row sequence number issued on import
    protected int                       pointRef;                           // from Id field
    protected int                       sourceIndex;                        // index of the input file
    protected int                       pointKind;
    protected int                       originX;
    protected int                       originY;
    protected int                       targetX;
    protected int                       targetY;
    protected int                       elevation;
    
    //
    // nodes, one row per node id
    //
    protected Table_Abstract             nodeTable = new Table_Memory();
    protected HashMap_Integer           nodeLookup = new HashMap_Integer(); // node id to row in node table
    protected int                       nodeId;
    protected int                       nodeRef;
    protected int                       nodeKind;
    protected int                       nodeFlag;
    protected int                       nodeX;
    protected int                       nodeY;
    protected int                       nodeZ;
    
    //
    // file names used as input
    //
    protected Table_Abstract            fileTable = new Table_Memory();     // list of trace files scanned for import
    protected int                       fileSeqColumn;
    protected int                       fileNameColumn;
    protected int                       filePathColumn;
    
    //
    // segments
    //
    protected Table_Abstract            segmentTable = new Table_Memory();
    protected int                       segmentFlag;
    protected int                       segmentSeq;
    protected int                       segmentFileSeq;                     // source file sequence number
    protected int                       traceSeq;                           // trace
    protected int                       segmentNodeRef;
    protected int                       gridX;
    protected int                       gridY;
    protected int                       segmentLength;
    protected long                      recordCount = 0;                    // total segments written
    protected TraceTable_Huge           traceWriter;
    protected int                       lastTraceSeq;
    protected double                    lastX;
    protected double                    lastY;
    
    //
    // runtime counters for trace identity
    //
    protected int                      fileCounter = 999;                   // file sequence
    protected int                      segmentCounter = 999;                // segment sequence
    protected int                      pointCounter = 999;                  // link sequence
    
    private static final String[] STRINGS;

    static {
        String[] table = new String[101];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000f';
        int position = -1;
        int key = 8;
        boolean second = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 72;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (second)
                break;
            // continue with the second encoded block
            second = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0006';
            position = -1;
            key = 35;
        }
        STRINGS = table;
    }
    
    public TraceImporter() {
        actionName = STRINGS[74];
        bufferSize = 1024;
    }

    @Override
    protected void afterLoad() {        
    }
    
    //
    // add all columns in files, segments, nodes and links, open huge trace table
    //
    protected boolean initTables() {

        try {
            fileTable.setName(STRINGS[42]);
            fileSeqColumn = fileTable.column_append(STRINGS[59], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[28], DataType.Text);
            filePathColumn = fileTable.column_append(STRINGS[50], DataType.Text);
  
            segmentTable.setName(STRINGS[54]);
            segmentFlag = segmentTable.column_append(STRINGS[30], DataType.Int);
            segmentSeq = segmentTable.column_append(STRINGS[77], DataType.Int);
            segmentFileSeq = segmentTable.column_append(STRINGS[66], DataType.Int);
            traceSeq = segmentTable.column_append(STRINGS[96], DataType.Int); 
            segmentNodeRef = segmentTable.column_append(STRINGS[60], DataType.Int);
            gridX = segmentTable.column_append(STRINGS[52], DataType.Int);
            gridY = segmentTable.column_append(STRINGS[36], DataType.Int);
            segmentLength = segmentTable.column_append(STRINGS[58], DataType.Float);
    
            traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, STRINGS[80]);
            traceWriter = new TraceTable_Huge(traceDir,STRINGS[34], segmentTable, 8);
            
            nodeTable.setName(STRINGS[51]);
            nodeId = nodeTable.column_append(STRINGS[92], DataType.Int);
            nodeRef = nodeTable.column_append(STRINGS[71], DataType.Int);
            nodeKind = nodeTable.column_append(STRINGS[100], DataType.Int);
            nodeFlag = nodeTable.column_append(STRINGS[68], DataType.Int);
            nodeX = nodeTable.column_append(STRINGS[62], DataType.Double);
            nodeY = nodeTable.column_append(STRINGS[97], DataType.Double);
            nodeZ = nodeTable.column_append(STRINGS[85], DataType.Double);
            
            pointTable.setName(STRINGS[78]);
            pointNumber = pointTable.column_append(STRINGS[69], DataType.Int);
            pointRef = pointTable.column_append(STRINGS[15], DataType.Int);
            sourceIndex = pointTable.column_append(STRINGS[94], DataType.Int);
            pointKind = pointTable.column_append(STRINGS[57], DataType.Int);
            originX = pointTable.column_append(STRINGS[62], DataType.Double);
            originY = pointTable.column_append(STRINGS[97], DataType.Double);
            targetX = pointTable.column_append(STRINGS[85], DataType.Double);
            targetY = pointTable.column_append(STRINGS[83], DataType.Double);
            elevation = pointTable.column_append(STRINGS[86], DataType.Double);
      
            return true;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
    }
    
     protected boolean readVariant() {
        try {
            if ( !parameters.string_exists(STRINGS[89]) ) {
                failureReason = STRINGS[67];
                failed = true;
                return false;
            }
                
            try {
                variantName = parameters.string_get(STRINGS[89]);
                if ( !variantName.equalsIgnoreCase(STRINGS[5]) )
                   variantName = STRINGS[11];
            } catch(Exception error) {
                throw error;
            }
            return true;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
     }
        
    protected boolean readGridSize() {
        try {
            if ( !parameters.string_exists(STRINGS[64]) ) {
                failureReason = STRINGS[47];
                failed = true;
                return false;
            }
                
            try {
                gridSizeName = parameters.string_get(STRINGS[64]);
                if ( !gridSizeName.equalsIgnoreCase(STRINGS[41]) )
                   gridSizeName = STRINGS[37];
            } catch(Exception error) {
                throw error;
            }
            double binSize = Pecos.gridSize(gridSizeName);
            gridConverter.setBinSize(binSize, binSize);
            return true;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
    }
    
    protected boolean readFileList() {
        try {
            if ( parameters.stringList_exists(STRINGS[55]) == false ) {
                failureReason = STRINGS[4];
                failed = true;
                return false;
            }
            fileNames = parameters.stringList_get(STRINGS[55]);
            if ( fileNames.size() < 1 ) {
                failureReason = STRINGS[56];
                failed = true;
                return false;
            }
           
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
        return true;
    }
    
    protected boolean checkPaths() {
        try {
            if ( parameters.string_exists(STRINGS[76]) == false ) {
                failureReason = STRINGS[90];
                failed = true;
                return false;
            }
            rootDir = parameters.string_get(STRINGS[31]);
            if ( Tools_FileSystem.exists_path(rootDir) == false) {
                failureReason = STRINGS[3];
                failed = true;
                return false;
            }
            
            //
            // existing output directories are not overwritten
            //
            String parallelRoot = rootDir + "" + runPrefix;
            outputDir = rootDir + "" + runPrefix + STRINGS[99];
            if ( Tools_FileSystem.exists_path(outputDir) == true) {
                failureReason = STRINGS[21];
                failed = true;
                return false;
            }
            
            if ( Tools_FileSystem.exists_path(parallelRoot) == true ) {
                failureReason = STRINGS[72];
                failed = true;
                return false;
            }
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
        return true;
    }
    
    protected boolean readRunPrefix() {
        try {
            if ( !parameters.string_exists(STRINGS[22]) ) {
                failureReason = STRINGS[44];
                failed = true;
                return false;
            }
            runPrefix = parameters.string_get(STRINGS[82]);
            if ( runPrefix.length() <= 1 ) {
                failureReason = STRINGS[12];
                failed = true;
                return false;
            }
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
        return true;
    }
 
    @Override
    public boolean execute(IProgressMonitor progress) {
        try {
            String databasePrefix = STRINGS[93];
            if ( readGridSize() == false )
                return false;   // bad parameter
            if ( readVariant() == false )
                return false;   // bad parameter
            if ( readFileList() == false )
                return false;   // bad parameter
            if ( readRunPrefix() == false )
                return false;   // bad parameter
            if ( checkPaths() == false )
                return false;   // help user correct path error
            outputDir = Tools_FileSystem.confirmSubDirectoryExists(rootDir, runPrefix + STRINGS[61] );
            if ( initTables() == false)
                return false;   // bad parameter
            
             int fileIndex = 1000;
            lastTraceSeq = -999999;
            lastX = -999999;
            lastY = -999999;
            for ( String next : fileNames ) {
                try {
                    if ( started ) 
                        break;
                    System.out.println( STRINGS[6] + next );
                    importFile(fileIndex, next, progress);
                    fileIndex++;
                } catch (Exception error) {
                    throw error;
                }
            }
            //
            // write remaining segments to the huge table
            //
            System.out.println(STRINGS[9]);
            MemoryMonitor.singleton().print_runtime("");
            traceWriter.finishedAppending(null);
            traceWriter = null;
            progress.setMessage_Level1(STRINGS[46]);
            System.out.println(STRINGS[98]);
            MemoryMonitor.singleton().print_runtime("");
            
            TraceTable_Huge_Wrapper traces = new TraceTable_Huge_Wrapper(traceDir);
            
            progress.setMessage_Level1(STRINGS[23]);
            String reportDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, STRINGS[26] );
            String datasetDir = Tools_FileSystem.confirmSubDirectoryExists(reportDir, STRINGS[32] );
            fileTable.saveToPath(outputDir);            
            String databasePath = datasetDir + STRINGS[24];
            DatabaseConnection database = JdbcTypeHelper.createTableSource(databasePrefix, false, databasePath );
            long start = System.currentTimeMillis();
            
            System.out.println(STRINGS[20]);
            MemoryMonitor.singleton().print_runtime("");
            database.createTable(pointTable);
            database.exportRows(pointTable, 0);         
            System.out.println(STRINGS[29]);
            MemoryMonitor.singleton().print_runtime("");
            database.createTable(nodeTable);
            database.exportRows(nodeTable, 0);
            database.createTable(fileTable);
            database.exportRows(fileTable, 0);
             long finish = System.currentTimeMillis();
            System.out.println(STRINGS[63] + Long.toString(finish - start));
        
            database.setColumnType(STRINGS[70], STRINGS[38], DataType.Bool);
            database.executeUpdate(String.format(STRINGS[39], STRINGS[30] ));
            database.setColumnType(STRINGS[73], STRINGS[30], DataType.Bool);
            database.executeUpdate(String.format(STRINGS[84], STRINGS[30] ));
            
            database.setColumnType(STRINGS[78], STRINGS[95], DataType.Double);
            database.executeUpdate(String.format(STRINGS[7], STRINGS[2], STRINGS[45] ));
            database.setColumnType(STRINGS[78], STRINGS[25], DataType.Double);
            database.executeUpdate(String.format(STRINGS[65], STRINGS[16], STRINGS[79] ));
            database.setColumnType(STRINGS[78], STRINGS[75], DataType.Double);
            database.executeUpdate(String.format(STRINGS[65], STRINGS[0], STRINGS[35] ));
            
            database.setColumnType(STRINGS[51], STRINGS[2], DataType.Double);
            database.executeUpdate(String.format(STRINGS[91], STRINGS[2], STRINGS[85] ));
            database.setColumnType(STRINGS[51], STRINGS[16], DataType.Double);
            database.executeUpdate(String.format(STRINGS[48], STRINGS[16], STRINGS[62] ));
            database.setColumnType(STRINGS[51], STRINGS[0], DataType.Double);
            database.executeUpdate(String.format(STRINGS[48], STRINGS[0], STRINGS[97] ));
      
            //
            // store grid/world transformation
            //
            String gridName = outputDir + STRINGS[49];
            gridConverter.save(gridName);
             
            //
            // save a copy of important source parameters and statistics
            //
            ParameterTree info = new ParameterTree();
            Date today = new Date();
            String nowText = today.toString();
                                
            info.string_put(STRINGS[19], databasePrefix );
            info.string_put(STRINGS[10], gridSizeName);
            info.string_put(STRINGS[33], variantName);
            info.bool_put(STRINGS[87], false);
            info.bool_put(STRINGS[40], true);
            info.bool_put(STRINGS[43], true);
            info.int_put(STRINGS[27], pointTable.row_count() );
            info.int_put(STRINGS[1], nodeTable.row_count() );                          
            info.long_put(STRINGS[53], recordCount);
            info.string_put(STRINGS[18], STRINGS[14] );
            info.string_put(STRINGS[88], nowText );
                   
            String infoName = outputDir + STRINGS[13];
            info.save(infoName);
             
            database.disconnect();
            database = null;
            System.gc();
            
            return true;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            failureReason = error.getMessage();
            failed = true;
            return false;
        }
    }
    
    /* Reads the link and node lines of one input file into the link, node and segment tables
     * 
     */
    protected void importFile(int index, String pathName, IProgressMonitor progress) throws Exception {
        try {
            if ( Tools_FileSystem.exists_file(pathName) == false )
                return;
            
            String unixName = Tools_FileSystem.convertToUnixFileName(pathName);
            File pathInfo = new File(unixName);
            fileCounter++;
           
            int fileRow = fileTable.row_increment();
            fileTable.putInt(fileRow, fileSeqColumn, fileCounter );
            fileTable.putString(fileRow, fileNameColumn, pathInfo.getName() );
            fileTable.putString(fileRow, filePathColumn, pathInfo.getParent() );

            String tagLink = STRINGS[81];
            String tagNode = STRINGS[17];
            
            BufferedReader input = new BufferedReader(new FileReader(pathName));
            
            String value = input.readLine();
            while ( value != null && started == false ) {
                ArrayList<String> tokens = Tools_Strings.tokenizer(value);
                if ( tokens.size() >= 7 ) {
                    if ( tokens.get(0).equalsIgnoreCase(tagLink) == true ) {
                        pointCounter++;
                        lastTraceSeq = pointCounter;
                        
                        int Id = Integer.parseInt(tokens.get(1));
                        lastX = Double.parseDouble(tokens.get(2));
                        lastY = Double.parseDouble(tokens.get(3));
                        double tx = Double.parseDouble(tokens.get(4));
                        double ty = Double.parseDouble(tokens.get(5));
                        double ez = Double.parseDouble(tokens.get(6));
                       
                        int linkRow = pointTable.row_increment();
                        pointTable.putInt(linkRow, pointNumber, pointCounter );
                        pointTable.putInt(linkRow, pointRef, Id );
                        pointTable.putInt(linkRow, sourceIndex, index);
                        pointTable.putInt(linkRow, pointKind, 1);
                        pointTable.putDouble(linkRow, originX, lastX);
                        pointTable.putDouble(linkRow, originY, lastY);
                        pointTable.putDouble(linkRow, targetX, tx);
                        pointTable.putDouble(linkRow, targetY, ty);
                        pointTable.putDouble(linkRow, elevation, ez);
                         
                        String message = String.format( STRINGS[8], recordCount, pointTable.row_count(), nodeTable.row_count() );
                        progress.setMessage_Level1(message);
                    }
                }
                if ( tokens.size() >= 6 ) {
                    if ( tokens.get(0).equalsIgnoreCase(tagNode) == true ) {
                        int Id = Integer.parseInt(tokens.get(1));
                        double x = Double.parseDouble(tokens.get(2));
                        double y = Double.parseDouble(tokens.get(3));
                        double z = Double.parseDouble(tokens.get(4));
                        double wkt = Double.parseDouble(tokens.get(5));
                        
                        //
                        // first occurrence of a node id adds a node row
                        //
                        if ( nodeLookup.containsKey(Id) == false ) {
                            int nodeRow = nodeTable.row_increment();
                            nodeTable.putInt(nodeRow, nodeId, Id);
                            nodeTable.putInt(nodeRow, nodeRef, Id);
                            nodeTable.putInt(nodeRow, nodeKind, 1);
                            nodeTable.putInt(nodeRow, nodeFlag, 1);
                            nodeTable.putDouble(nodeRow, nodeX, x);
                            nodeTable.putDouble(nodeRow, nodeY, y);
                            nodeTable.putDouble(nodeRow, nodeZ, z);
                            nodeLookup.put( Id, nodeRow );
                        }
                       
                        //
                        // grid bin of the midpoint between the node and the last link origin
                        //
                        double ax = 0.5 * (x + lastX);
                        double ay = 0.5 * (y + lastY);
                        gridConverter.setWorldLocation(ax, ay);
                        int bx = gridConverter.inlineNumber;
                        int by = gridConverter.crosslineNumber;
                           
                        segmentCounter++;
                        int tableRow = segmentTable.row_increment();
                        segmentTable.putInt(tableRow, this.segmentFlag, 0);
                        segmentTable.putInt(tableRow, this.segmentSeq, segmentCounter);
                        segmentTable.putInt(tableRow, this.segmentFileSeq, fileCounter);
                        segmentTable.putInt(tableRow, this.traceSeq, lastTraceSeq);
                        segmentTable.putInt(tableRow, this.segmentNodeRef, Id );
                        segmentTable.putInt(tableRow, this.gridX, bx);
                        segmentTable.putInt(tableRow, this.gridY, by);
                        segmentTable.putFloat(tableRow, this.segmentLength, (float) wkt);
                        if ( segmentTable.row_count() > 5000 ) {
                            traceWriter.appendTable(segmentTable);
                            segmentTable.row_clear(false);
                        }
                        recordCount++;                         
                    }
                }
                value = input.readLine();
            }
            /* write the remaining segments of this file
             */
            if ( segmentTable.row_count() > 0 ) {
                traceWriter.appendTable(segmentTable);
                segmentTable.row_clear(false);
            }
            input.close();
                
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    
}
