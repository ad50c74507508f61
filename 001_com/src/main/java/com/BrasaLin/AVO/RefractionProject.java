package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.TableImport;
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.RefractionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Refraction.Database.TableEditorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Singleton object that holds the current project in memory.
 */
public class RefractionProject {

    /** Project parameters. */
    protected ParameterTree parameters;
    
    /** Path to parameter file. */
    protected String parameterFilePath;
    
    /** Revision number read from the project parameters. */
    protected int revision = 0;
    
    /** Unused counter. */
    protected int pendingCount = 0;
    
    /** Column ID mappings. */
    protected int[] columnIndexes = new int[50];
    
    /** Column types. */
    protected DataType[] columnTypes = new DataType[50];
    
    /** Column types are floating point. */
    protected boolean[] columnIsFloating = new boolean[50];
    
    /** Source file listing table. */
    protected Table_Abstract headerTable;
    
    /** List of each source file. */
    protected ArrayList<SourceFile> sourceFiles = new ArrayList<SourceFile>();
    
    /** Singleton instance. */
    protected static RefractionProject instance;

    
    /** Project geometry. */    
    protected Geometry geometry = new Geometry();
    
    /** Path to geometry file. */
    protected String geometryFilePath;
    
    /** Polygon graphics layer for reference. */
    protected PolygonPaintable polygonLayer = new PolygonPaintable();
    
    /** Path to polygon file. */
    protected String polygonPath = "";
    
    /** All actions to run on next refraction window open. */
    protected ActionCallback actionQueue = new ActionCallback();
    
    /** Name of project. */
    protected String projectName = null;

    /** Root directory containing all project files. */
    protected String projectDirectory;
    
    /** Project sub-directory. */
    protected String subDirectory;
    
    /** Database connection. */
    protected DatabaseConnection database;
    
    /** Table of all traces. */
    protected TraceTable_Huge_Wrapper traceTable;

    /** Data table from the project database. */
    protected Table_Abstract dataTable;

    /** Maps IDs to rows of the data table. */
    protected HashMap_Integer idMap;

    /** The last read SEGY file name. */
    public String segyFileName;
    
    /** The last read SEGY binary header. */
    public Segy_FileHeader binaryHeader;
    
    /** The last read SEGY EBCDIC header. */
    public byte[] ebcdicHeader;
    
    /** Spacing within first coordinate profile. */
    protected double profileStep;

    /** Second column of the first coordinate profile. */
    protected double[] profileCoords;
    
    /** Values for interpolation lookup in the first coordinate profile. */
    protected double[] profileValues;
    
    /** Spacing within second coordinate profile. */
    protected double profileStepAlt;
    
    /** Second column of the second coordinate profile. */
    protected double[] profileCoordsAlt;
    
    /** Values for interpolation lookup in the second coordinate profile. */
    protected double[] profileValuesAlt;
    
    /** Is the average velocity available? */
    protected boolean isAverageReady = false;
    
    /** The average velocity. */
    protected double averageVelocity = 1.0;

    
    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Logistics.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Get the parameters.
     * @return the parameters
     */
    public ParameterTree getParameters() {
        return parameters;
        }

    /**
     * Get a reference to the list of source files.
     * @return the sourceFiles.
     */
    public ArrayList<SourceFile> getSourceFiles() {
        return sourceFiles;
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Class for source SEGY file descriptions.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Description of a source file.
     */
    public static class SourceFile {
        /** File name. */
        public String fileName;
        
        /** Directory. */
        public String directory;
        
        /** Full file name. */
        public String filePath;
        
        /** Identifier. */
        public int id;
        
        /** Data file, if it can be read. */
        public ISeismicFile dataFile;
        private static String[] strings;
        static { if (getStrings() == null) {
    setStrings(new String[2]);
 } }
		public static void setStrings(String[] value) {
			strings = value;
		}
		public static String[] getStrings() {
			return strings;
		}
        }
        
    /**
     * Get a file path from a file ID.
     * @param id the file ID
     * @return the full path name.
     * @throws Exception  thrown if ID does not exist.
     */
    public String getFilePath(final int id) throws Exception {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        for (SourceFile f: sourceFiles) {
            if (f.id == id) return f.filePath;
			if (guardStrings == null) break;
        }
        throw new Exception(RefractionProject.stringTable[39] + id);
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
        }

    /**
     * Find maximum samples per trace across all traces.
     * @return the max.
     */
    public int getMaxSamplesPerTrace() {
    	String[] guardStrings = SourceFile.getStrings();
		try {
			int result = 0;
        for (SourceFile file: sourceFiles) {
            if (file.dataFile != null) result = Math.max(result, file.dataFile.samplesPerTrace());
			if (guardStrings == null) break;
        }
        return result;
    } catch (Exception ex) {
		ExceptionMonitor.add(ex);
		return 0;
	}
    }

    protected RefractionProject() { }
    
    /**
     * Return singleton instance of object.
     * @return singleton instance
     */
    public static RefractionProject getInstance() {
    	try {
        if (instance == null) instance = new RefractionProject();
		return instance;
	} catch (Exception ex) {
		ExceptionMonitor.add(ex);
		return null;
	}
        }
 
    /** Get the geometry.
     * @return the geometry */
    public Geometry getGeometry() {
        return geometry;
        }

    /** Get the geometry file path.
     * @return the path  */
    public String getGeometryPath() {
        return geometryFilePath;
        }

    /** Get the polygon display layer.
     * @return the layer  */
    public PolygonPaintable getPolygons() {
        return polygonLayer;
        }

    /** Save the polygons. */
    public void savePolygons() {
    	try {
        polygonLayer.save(polygonPath);
    
        // Notify the application that the polygons have been modified.
        Messenger.broadcast(
            Messenger.Message.ProjectPolygonModified, 
            this, 
            polygonLayer
            );
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    /** Get a link to the action callback list.
     * @return the action list. */
    public ActionCallback getActions() {
        return actionQueue;
        }
    
    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Pop up the refraction window.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Bring on screen the main refraction window.
     */
    public void showRefractionWindow() {
    	try {
        IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
        RefractionWindow window = (RefractionWindow)
            manager.showAndLockComponent(RefractionWindow.class.getName(), stringTable[10], stringTable[44]);
        window.mode = RefractionWindow.Mode.Refraction;
        window.open(null);
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }
    
    /**
     * Replace the queued actions with a single action and show the refraction window.
     * @param action the action.
     */
    public void runAction(final BaseAction action) {
    	try {
        actionQueue.clearActions();
        actionQueue.addAction(action);
        showRefractionWindow();
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }
    
    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Simple properties.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /** Get the project directory (contains all files of a project).
     * @return the projectDirectory  */
    public String getProjectDirectory() {
        return projectDirectory;
        }

    /** Get the sub-directory.
     * @return the sub-directory  */
    public String getSubDirectory() {
        return subDirectory;
        }
    
    /** Get the connection to the project database.
     * @return the database. */
    public DatabaseConnection getDatabase() {
        return database;
        }
    
    /** Get the open trace table.
     * @return the open table */
    public TraceTable_Huge_Wrapper getTraceTable() {
        return traceTable;
        }

    /** Close the trace table. */
    public void closeTraceTable() {
        traceTable = null;
        }

    /** Open the trace table. */
    public void openTraceTable() {
    	try {
        String path = projectDirectory + stringTable[46];
        traceTable = new TraceTable_Huge_Wrapper(path);
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }
    
    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Bulk refraction import/export.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /** Export refraction TraceTable and import database. */
    public void runExport() {
    	try {
        TraceTableTextExport traceTableExport = new TraceTableTextExport();
        traceTableExport.parameters.string_put(
            stringTable[30],
            stringTable[36]
            );
        
        TableImport tableImport = new TableImport();
        tableImport.parameters.string_put(
            stringTable[30], 
            stringTable[2]
            );
    
    
        actionQueue.clearActions();
        actionQueue.addAction(traceTableExport);
        actionQueue.addAction(tableImport);
        
        showRefractionWindow();
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Data table features.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /** Get a link to the data table.
     * @return the table. */
    public Table_Abstract getDataTable() {
        return dataTable;
        }

    /** Get the ID map for the data table.
     * @return the map. */
    public HashMap_Integer getIdMap() {
        return idMap;
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  All methods done for each trace ensemble.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /** Define the data block columns. 
     * @param ensemble the ensemble.
     * @param table the data table.*/
    protected void defineColumns(final Ensemble ensemble, final Table_Abstract table) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Enlarge the column index table.
    	try {
        if (columnIndexes.length <= table.column_count())
            columnIndexes = new int[20 + table.column_count()];
    	} catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}
        
        // Enlarge the column type table.
    	try {
        if (columnTypes.length <= table.column_count())
            columnTypes = new DataType[20 + table.column_count()];
    	} catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}
        
        // Enlarge the column floating point flag table.
    	try {
        if (columnIsFloating.length <= table.column_count())
            columnIsFloating = new boolean[20 + table.column_count()];
    	} catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}

        // Map table columns to refraction header entries, and remember column types.
        String groupName = table.name();
        for (int i = 0; i < table.column_count(); i++) {
            String columnName = table.column_name(i);
            try {
				columnTypes[i] = table.column_type(i);
				columnIndexes[i] = ensemble.dictionary().addEntry(
				    groupName,
				    columnName,
				    columnTypes[i]
				    );
            	if (guardStrings == null) return;
				columnIsFloating[i] =
				    columnTypes[i] == DataType.Double ||
				    columnTypes[i] == DataType.Float
				    ;
        	} catch (Exception ex) {
				throw RefractionProject.wrapException(ex);
			}
            }
        	} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

    /** Populate the ensemble dictionary with data from the shot table.
     * @param ensemble the ensemble. */
    public void applyRefraction(final Ensemble ensemble) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // The trace table must have a shot ID.
        if (!ensemble.dictionary().containsEntry(
            stringTable[31],
            stringTable[40]
            )) return;
        
        // Map shot ID variables.
        int shotIndexSource = ensemble.dictionary().getEntryIndex(
            stringTable[31],
            stringTable[40]
            );
        int shotIndexTarget = ensemble.dictionary().addEntry(
            stringTable[14],
            stringTable[9],
            DataType.Int
            );
    
        // Map table columns to refraction header entries, and remember column types.
        defineColumns(ensemble, dataTable);

        // Copy all relevant refraction columns to the ensemble.
        for (int i = 0; i < ensemble.traceCount(); i++) {
            Column_Abstract header = ensemble.trace(i).header();

            // Use ID map to get table row from shot ID in trace table.
            int shotID = header.getInt(shotIndexSource);
            int rowNumber = idMap.get(shotID);
            header.putInt(shotIndexTarget, rowNumber);
            if (guardStrings == null) return;
    
            // Copy db table row to trace header.
            for (int j = 0; j < dataTable.column_count(); j++) {
                int column = columnIndexes[j];
                if (!columnIsFloating[j])
                    header.putInt(column, dataTable.getInt(rowNumber, j));
                else header.putDouble(column, dataTable.getDouble(rowNumber, j));
				if (guardStrings == null) break;
                }
			if (guardStrings == null) break;
            }
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }
  
    /**
     * Prepare an ensemble.
     * @param ensemble the ensemble.
     * @param doDatabase not used.
     * @param doTraceTable not used.
     */
    public void prepareEnsemble(final Ensemble ensemble, final boolean doDatabase, final boolean doTraceTable) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Clear the per-trace flags.
        for (int i = 0; i < ensemble.traceCount(); i++) {
        	try {
				ensemble.trace(i).selected = false;
				ensemble.trace(i).killed = false;
				if (guardStrings == null) return;
        	} catch (Exception ex) {
				throw RefractionProject.wrapException(ex);
			}
        	}
    
        // Apply refraction values from the shot table.
        applyRefraction(ensemble);
    
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    /**
     * Compute the trace X and Y coordinates and put them in the header.
     * @param ensemble the ensemble of traces.
     */
    protected void setTraceCoords(final Ensemble ensemble) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Find the coordinate columns.
        ensemble.dictionary().getEntryIndex(
            stringTable[6],
            stringTable[47]
            );
        int coordIndex_TraceREC = ensemble.dictionary().getEntryIndex(
            stringTable[31],
            stringTable[7]
            );

        // Create the trace table coordinate columns (if they do not yet exist).
        int coordIndex_TraceX = ensemble.dictionary().addEntry(
            stringTable[31],
            stringTable[41],
            DataType.Double
            );
        int coordIndex_TraceY = ensemble.dictionary().addEntry(
            stringTable[31],
            stringTable[15],
            DataType.Double
            );

        // Find the shift columns.
        int indexShiftT = ensemble.dictionary().getEntryIndex(
            stringTable[31],
            stringTable[48]
            );

        double coordX = 0.0;
        double coordY = 0.0;
        for (int i = 0; i < ensemble.traceCount(); i++) {
            EnsembleTrace trace = ensemble.trace(i);
            int shift = trace.header().getInt(indexShiftT);
            if (guardStrings == null) return;

            if (shift > 0) {
                // Shifted trace: derive the coordinates from the sample axis.
                coordX = trace.data().getFirstSampleCoord_WithShifts() +
                    shift * trace.data().getSampleInterval();
                coordY = coordX + 20.0;
            } else {
                double coord = trace.header().getDouble(coordIndex_TraceREC);

                // Look up X in the second profile.
                {
                int index = (int)(coord / profileStepAlt);
                index = Math.max(0, index);
                index = Math.min(index, profileValuesAlt.length - 1);
                coordX = profileValuesAlt[index];
                }
                // Look up Y in the first profile.
                {
                int index = (int)(coord / profileStep);
                index = Math.max(0, index);
                index = Math.min(index, profileValues.length - 1);
                coordY = profileValues[index];
                }
            }

            trace.header().putDouble(coordIndex_TraceX, coordX);
            trace.header().putDouble(coordIndex_TraceY, coordY);
			}
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  All methods for loading an ensemble.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Given a trace index, fill the ensemble from the trace table.
     * Optionally add the trace data from the source files.
     * @param ensemble the destination ensemble.
     * @param traceID the trace to load.
     * @param includeSEGY if true, add the data from the source files.
     */
    public void loadEnsemble(final Ensemble ensemble, final int traceID, final boolean includeSEGY) {
    	try {
        long start = System.currentTimeMillis();
        {
            // Clear the ensemble.
            ensemble.clearTraces(false);
            
            // Load the traces for the trace ID.
            traceTable.populateEnsemble(ensemble, stringTable[5], traceID, traceID);
    
            // Prepare the ensemble.
            this.prepareEnsemble(ensemble, true, true);

	    	if (includeSEGY)
	            // Load the segy data.
	            populateFromSources(ensemble, false, true);
            }
    
        // Set trace coordinates.
        setTraceCoords(ensemble);

        long end = System.currentTimeMillis();
        System.out.println(stringTable[33] + Long.toString(end - start));

    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    /**
     * Sort the ensemble and add the trace data from each source file.
     * @param ensemble the ensemble.
     * @param clearTrace not used.
     * @param spanVertically not used.
     */
    public void populateFromSources(final Ensemble ensemble, final boolean clearTrace, final boolean spanVertically) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        ensemble.sortLong(
            0, 
            stringTable[31],
            stringTable[3],
            stringTable[31], 
            stringTable[49]
            );
        
        // Load traces from SEGY files at each source, one at a time.
        for (SourceFile source: sourceFiles) {
				if (guardStrings == null) return;
				if (source.dataFile != null) {
				    if (source.dataFile instanceof Segy) {
				        Segy segy = (Segy)source.dataFile;
				        segy.loadData = true;
						segy.populateEnsembleWithData(ensemble, source.id);
						// Remember the headers of the last SEGY file read.
				        binaryHeader = segy.binaryHeader();
				        segyFileName = segy.fileName();
				        ebcdicHeader = segy.ebcdicBytes();
				        if (guardStrings != null) continue;
						}
					source.dataFile.populateEnsembleWithData(ensemble, source.id);
				    }
        	}
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Opening, preparing and modifying a project.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Open a project.
     * @param aProjectName the project name.
     * @throws Exception  if the project could not be opened.
     */
    public void openProject(final String aProjectName) throws Exception {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // The current project name must be null.
        try {
        if (projectName != null) throw new Exception(RefractionProject.stringTable[20]);
        } catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}
        projectName = aProjectName;
    
        // Find the base path containing all AVO projects.
        String projectPathRoot = SharedApplicationData.avoProjectPath();
        
        // Find the current project directory.
        {
    	try {
        projectDirectory = projectPathRoot + "" + projectName;

        // Check existance.
        if (!Tools_FileSystem.exists_path(projectDirectory))
            throw new Exception(RefractionProject.stringTable[13]);
    	} catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}
        }
    
        // Open the paramter file.
        parameterFilePath = projectDirectory + RefractionProject.stringTable[42];
        this.parameters = new ParameterTree();
        parameters.read(parameterFilePath);
    
        // Increment the revision number.
        revision = parameters.int_get(RefractionProject.stringTable[45], 1);
        parameters.int_put(RefractionProject.stringTable[50], revision + 1);
        
        // Get the database type.
        String type = parameters.string_get(
            RefractionProject.stringTable[1],
            RefractionProject.stringTable[35]
            );
    
        // Find the sub-directory.
        subDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, RefractionProject.stringTable[22]);

        // Load the source file table and any current data files associated with each source.
        loadSourceFiles(true);
            
        // Load the polygon file.
        {
            polygonPath = projectDirectory + RefractionProject.stringTable[24];
            polygonLayer.load(polygonPath);
        }
    
        // Create a connection to the database used for this project.
        {
            String fullDatabasePath = projectDirectory + RefractionProject.stringTable[43];
            database = JdbcTypeHelper.createTableSource(type, false, fullDatabasePath);
        }
    
        // Open the shot data table.
        loadDataTable();

        // Open the trace table.
        {
            String fullTracePath = projectDirectory + RefractionProject.stringTable[0];
            traceTable = new TraceTable_Huge_Wrapper(fullTracePath);
        }
    
        // Read the profiles.
        readProfile(RefractionProject.stringTable[8], false);
        readProfile(RefractionProject.stringTable[18], true);
    
        // Compute the average velocity.
        computeAverageVelocity();
    
        // Open the geometry file.
        geometryFilePath = projectDirectory + RefractionProject.stringTable[11];
        geometry.load(geometryFilePath
            );
    
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
        
        try {
			if (guardStrings == null) RefractionSession.start(new int[1]);
		} catch (Exception ex) {
			throw RefractionProject.wrapException(ex);
		}
    }

    /**
     * Read a coordinate conversion file.
     * @param profilePath the path to the profile, relative to the project directory.
     * @param useAlt if true, assign to fields with 'alt' in their names.
     */
    protected void readProfile(final String profilePath, final boolean useAlt) {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Read the profile.
            String path = projectDirectory + "" + 
                profilePath;
            BufferedReader buffer = new BufferedReader(new FileReader(path));
            String line = buffer.readLine();
            ArrayList<String> tokens = Tools_Strings.tokenizer_space(line, false);
            int count = Integer.parseInt(tokens.get(0));
            double step1 = Double.parseDouble(tokens.get(1));
            double[] values1 = new double[count];
            double[] coords1 = new double[count];
            int index1 = 0;
            int firstShotID = -9999;
            int lastShotID = 0;
            line = buffer.readLine();
            while (line != null) {
                tokens = Tools_Strings.tokenizer_space(line, false);
                try {                    
                    coords1[index1] = Double.parseDouble(tokens.get(0));
                    values1[index1] = Double.parseDouble(tokens.get(1));
                    if (guardStrings == null) break;

                    // Remember the first and last entries with a value above 0.5.
                    if (values1[index1] > 0.5) {
                        if (firstShotID < 0)
                            firstShotID = index1;
                        lastShotID = index1;
                        }
                } catch (Exception ex) {
					throw RefractionProject.wrapException(ex);
                }

                // Read next line.
                line = buffer.readLine();

                // Next index.
                index1++;
                }
            
            // Extend the coordinates beyond the first and last active entries.
            buffer.close();
            for (int i = lastShotID; i < count; i++) {
					coords1[i] = coords1[lastShotID];
            	if (guardStrings == null) break;
				}
            for (int i = 0; i < firstShotID; i++) {
					coords1[i] = coords1[firstShotID];
            	if (guardStrings == null) break;
				}
            firstShotID++;
            
            // Interpolate entries whose value is below 0.5.
            for (int i = firstShotID;  i < lastShotID;  i++) {
                int a;
                int b;
            	double value = values1[i];
				if (guardStrings == null) break;
				if (value < 0.5) {
            		
                // Find two real coordinates around this point.
                    a = i + 1;
                    while (values1[a] < 0.5) {
                        a++;
                        }
                    b = i - 1;
                    while (values1[b] < 0.5) {
                        b--;
                        }
                    
                    // Fit trend line and insert missing coordinate.
                double m = (coords1[a] - coords1[b]) / (a - b);
                double bintercept = coords1[a] - m * a;
                coords1[i] = m * i + bintercept;
                    }
                System.out.println(
                    String.format(RefractionProject.stringTable[4],
                        i, 
                        (int)(values1[i]),
                        (float)(coords1[i])
                        ));
                }
        
        // Set alternate fields?
        {
				if (useAlt) {
            profileStepAlt = step1;
            profileCoordsAlt = values1;
            profileValuesAlt = coords1;
            if (guardStrings != null) return;
                }
            profileStep = step1;
            profileCoords = values1;
            profileValues = coords1;
            }
        
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    /** Load the known source files and get all current files associated.
     * @param loadDialogOpt if true, allow the user to edit the file table when files are missing.
     * @throws Exception if the files could not be loaded. */
    public void loadSourceFiles(final boolean loadDialogOpt) throws Exception {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Load source file data.
        sourceFiles.clear();
    
        // Read the file preference; the comparison results are not used.
        {
            String preference = parameters.string_get(RefractionProject.stringTable[37]);
            preference.equalsIgnoreCase(RefractionProject.stringTable[51]);
            preference.equalsIgnoreCase(RefractionProject.stringTable[29]);
            }
    
        // Read the master file header file.
        headerTable = Table_Memory.readTable(projectDirectory, RefractionProject.stringTable[32]);
        if (headerTable != null) {
            // Find column indexes.
            int columnID = headerTable.column_indexOfColumn(RefractionProject.stringTable[21]);
            int columnName = headerTable.column_indexOfColumn(RefractionProject.stringTable[25]);
            int columnDirectory = headerTable.column_indexOfColumn(RefractionProject.stringTable[38]);
    
            boolean missing = false;
            
            // Read all rows and populate the loaded raw file list.
            for (int i = 0; i < headerTable.row_count(); i++) {
                SourceFile source = new SourceFile();
    
				boolean exists;
				try {
				// Read ID and file location.
                source.id = headerTable.getInt(i, columnID);
                source.fileName = headerTable.getString(i, columnName);
                source.directory = headerTable.getString(i, columnDirectory);
                source.filePath =  source.directory + ""+ source.fileName;

                // Confirm existence of raw file.
                exists = Tools_FileSystem.exists_file(source.filePath);
				} catch (Exception ex) {
					throw RefractionProject.wrapException(ex);
				}
				if (guardStrings == null) break;
                if (exists) {

                    // Open as SEGY if the file exists.
                    Segy segy = new Segy();
                    {
                		try {
						segy.setFileName(source.filePath);
                    
                        boolean isOpen = segy.isFileOK();
                        if (isOpen)
                            source.dataFile = segy;
                		} catch (Exception ex) {
							throw RefractionProject.wrapException(ex);
						}
                        }
                    } else {
                        missing = true;
                    }
                
                // Add to collection even if the file is missing.
                sourceFiles.add(source);
            }

				if (!missing) return;
				// At least one file could not be found, so allow user to find path.
				JOptionPane.showMessageDialog(
				    null,
				    RefractionProject.stringTable[17],
				    "",
				    JOptionPane.ERROR_MESSAGE);
				if (!loadDialogOpt) return;
				new TableEditorDialog();
				loadSourceFiles(false);
        }
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
        }

    /** (Re-)loads the data table. */
    public void loadDataTable() {
    	try {
        dataTable = database.queryTable(
    RefractionProject.stringTable[28],
        RefractionProject.stringTable[16],
            0);
        idMap = dataTable.createMapID();
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  Velocity average.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    /**
     * Answer if the average velocity is ready.
     * @return true if computed
     */
    public boolean isAverageReady() {
        return this.isAverageReady;
    }
    
    /**
     * Answer what the computed average velocity is for the data table.
     * @return the average
     */
    public double getAverageVelocity() {
        return this.averageVelocity;
        }
    
    /** Compute the average. */
    public void computeAverageVelocity() {
    	String[] guardStrings = SourceFile.getStrings();
    	try {
        // Compute the average only if the data table has the required column.
        isAverageReady = false;
        if (!this.dataTable.column_exists(RefractionProject.stringTable[19])) return;
    
        // Find the columns; the first two lookups are not used.
        this.dataTable.column_indexOfColumn(RefractionProject.stringTable[34]);
        this.dataTable.column_indexOfColumn(RefractionProject.stringTable[23]);
        int columnVelocity = this.dataTable.column_indexOfColumn(RefractionProject.stringTable[27]);
        int columnSource_ShotX = this.dataTable.column_indexOfColumn(RefractionProject.stringTable[12]);
        int columnSource_ShotY = this.dataTable.column_indexOfColumn(RefractionProject.stringTable[26]);
    
        // Weighted sum of the velocities.
        double numerator = 0;
        double denominator = 1e-20;
        for (int i = 0; i < this.dataTable.row_count(); i++) {
            double X = this.dataTable.getDouble(i, columnSource_ShotX);
            double Y = this.dataTable.getDouble(i, columnSource_ShotY);
            double v = this.dataTable.getDouble(i, columnVelocity);
			if (guardStrings == null) return;
    
			if (v > 0 && Y > 0 && X > 0) {
                double w = Y * X;
                numerator += v * w;
                denominator += w;
                }
			if (guardStrings == null) break;
        }
    
        // Store the weighted average.
        averageVelocity = numerator / denominator;
        isAverageReady = true;
    	} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
        }

    ////////////////////////////////////////////////////////////////////////////
    //  
    //  String constants.
    //
    ////////////////////////////////////////////////////////////////////////////
    
    
    
    private static Exception wrapException(Exception e) { return e; }
    private static final String[] stringTable;

	
	// Decode the string table from its two encoded blocks.
	static {
		String[] temp = new String[52];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = 11;
		int position = -1;
		int state = -1;
		
		while (dataLength > 0) {
			position++;
			char[] chars = data.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0: key = 45; break;
					case 1: key = 32; break;
					case 2: key = 76; break;
					case 3: key = 72; break;
					case 4: key = 97; break;
					case 5: key = 89; break;
					default: key = 121; break;
				}
				chars[k] = (char) (chars[k] ^ (113 ^ key));
			}
			temp[count++] = new String(chars).intern();
			
			position += partLength;
			if (position < dataLength) {
				partLength = data.charAt(position);
				continue;
			}
			if (state == 0) {
				break;
			}
			
			// Switch to the second block.
			data = "";
			dataLength = data.length();
			partLength = 8;
			position = -1;
			state = 0;
		}
		stringTable = temp;
		instance = null;
	}
}
