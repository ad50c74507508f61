package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Math.LineFitter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class SegyTraceImporter extends BaseAction {

	
	protected String sourcePath = "";  //Parent path in which the output directory is created.
	
	protected String projectName = "";

	protected String outputDirectory = ""; //Path to the output location where the data table files will be stored.
	
	protected String traceTablePath = ""; //Path to the location where the trace table files will be stored.
	
	protected ArrayList<String> fileNames = null; //List of Segy file paths to be imported.
	
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>(); //List of opened Segy files.
	
	protected String binSizeName = ""; //Name of the bin size setting.
	
	protected String label = ""; //Label to be recorded for the imported data source.
	
	protected long totalTraceCount = 0; //Total number of traces to be imported.
	
	protected long processedTraceCount = 0; //Number of traces already processed.
	
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary(); //Segy dictionary used to parse the trace headers.
	
	public Segy_Dictionary segyDictionaryOverride = null; //Optional dictionary used instead of loading one from the settings.
	
	protected Grid3D_Conversion gridConversion = new Grid3D_Conversion(); //Grid object for managing the binning of the incoming data to allow the data to be indexed into a trace table by inline and crossline values.
	
	protected Table_Abstract primaryTable = new Table_Memory(); //Primary in-memory data table.
	
	protected TableParser primaryParser; //Primary parser for parsing data values into the primary data table.
	
	protected Table_Abstract secondaryTable = new Table_Memory(); //Secondary in-memory data table.
	
	protected TableParser secondaryParser; //Secondary parser for parsing data values into the secondary data table.
	
	protected Table_Abstract fileTable = new Table_Memory(); //In-memory table for recording information about the imported files.
	
	protected int fileIdColumn; //Column position for the column storing the file id in the file table.
	
	protected int fileNameColumn; //Column position for the column storing the file name in the file table.
	
	protected int fileDirectoryColumn; //Column position for the column storing the file directory in the file table.
	
	protected TraceTable_Huge traceTable; //Trace table for storing trace and header data to disk.
	
	protected long appendedTraceCount = 0; //Number of traces appended to the trace table.
	
	protected int maxEntryValue = java.lang.Integer.MIN_VALUE; //Maximum header value encountered during running of the data import.
	
	protected int minEntryValue = java.lang.Integer.MAX_VALUE; //Minimum header value encountered during running of the data import.
	
	protected int fileSequence = 999; //Sequential id associated with the file currently being imported.
	
	protected long initialCounter = 999;
	
	double binSpacing = 20; //Spacing of the Segy bins.
	
	protected ProjectCreator projectCreator = null;
	
	protected LineFitter lineFitter = new LineFitter();
	
	private static final String[] STRINGS;
	
	//Decodes the string table used throughout the class.
	static {
		String[] decoded = new String[100];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char segmentLength = '!';
		int position = -1;
		int key = 9;
		boolean secondPass = false;
		while(length > 0) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++) {
				int mask;
				switch(index % 7) {
					case 0: mask = 76; break;
					case 1: mask = 119; break;
					case 2: mask = 18; break;
					case 3: mask = 15; break;
					case 4: mask = 58; break;
					case 5: mask = 6; break;
					default: mask = 15; break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if(position < length) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if(secondPass) { break; }
			encoded = "";
			length = "".length();
			segmentLength = '\u0007';
			position = -1;
			key = 92;
			secondPass = true;
		}
		STRINGS = decoded;
	}
	
	/**
	 * Constructs the action.
	 */
	public SegyTraceImporter() {
		actionName = STRINGS[46];
		bufferSize = 1024;
	}
	
	/**
	 * Nothing to do after loading.
	 */
	@Override
	protected void afterLoad() {
		
	}

	/**
	 *  Initializes the in-memory tables used for parsing data from the input Segy files.
	 * @return Returns true if initialization is successful, or false if the initialization fails.
	 */
	protected boolean initializeTables() {
		try {
			this.fileTable.setName(STRINGS[20]);
			this.fileIdColumn = this.fileTable.column_append(STRINGS[57], DataType.Int);
			this.fileNameColumn = this.fileTable.column_append(STRINGS[93], DataType.Text);
			this.fileDirectoryColumn = this.fileTable.column_append(STRINGS[80], DataType.Text);
			this.traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[45]);
			this.secondaryTable.setName(STRINGS[70]);
			this.secondaryParser = new TableParser(this.secondaryTable);
			this.primaryTable.setName(STRINGS[47]);
			this.primaryParser = new TableParser(this.primaryTable);
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Validates the settings needed by the action.
	 * @return Returns true if the current settings are valid, or false if the current settings are not valid.
	 */
	protected boolean validateSettings() {
		return true;
	}
	
	/**
	 * Reads the settings for converting file coordinates into Segy inlines and crosslines.
	 * @return Returns true if the settings were processed successfully, or false if the settings are not usable.
	 */
	protected boolean readGridSettings() {
		try {
			if(!this.parameters.string_exists(STRINGS[11])) {
				this.failureReason = STRINGS[61];
				this.failed = true;
				return false;
			}
			
			try {
				this.binSizeName = parameters.string_get(STRINGS[2]);
				if(!this.binSizeName.equalsIgnoreCase(STRINGS[99])) { this.binSizeName = STRINGS[89]; }
			} catch (Exception ex) {
				throw ex;
			}
			
			double binSize = Pecos.gridSize(this.binSizeName);
			this.gridConversion.setBinSize(binSize, binSize);
			return true;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Loads the list of Segy files to be imported, and validates the Segy file information.
	 * @return Returns true if the file list could be parsed successfully, or false if the file list is not acceptable.
	 */
	protected boolean loadSegyFiles() {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			
			if(!this.parameters.stringList_exists(STRINGS[73])) {
				this.failureReason = STRINGS[18];
				this.failed = true;
				return false;
			}
			
			this.fileNames = this.parameters.stringList_get(STRINGS[73]);
			
			for(String fileName : fileNames) {
				Segy segy = new Segy();
				try {
					segy.setFileName(fileName);
					boolean fileOK = segy.isFileOK();
					if(diagnostics != null) { return true; }
					
					if(fileOK) {
						segy.setSegyDictionary(this.segyDictionary);
						this.segyFiles.add(segy);
						this.totalTraceCount += segy.traceCount();
					}
					
				} catch (Exception ex) {
					throw ex;
				}
				if(diagnostics != null) { break; }
			}
			if(this.totalTraceCount < 1) {
				this.failureReason = STRINGS[14];
				this.failed = true;
				return false;
			}
			return true;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Checks the location of the output directory to see if a dataset with the same name already exists, and if so, sets to fail to prevent overwriting data.
	 * @return Returns true if the output directory does not exist, or false if the output path already exists.
	 */
	protected boolean checkOutputDirectory() {
		try {
			if(!this.parameters.string_exists(STRINGS[76])) {
				this.failureReason = STRINGS[77];
				this.failed = true;
				return false;
			}
			
			this.sourcePath = this.parameters.string_get(STRINGS[82]);
			if(!Tools_FileSystem.exists_path(this.sourcePath)) {
				this.failureReason = STRINGS[79];
				this.failed = true;
				return false;
			}
			
			this.outputDirectory = this.sourcePath + "" + this.projectName;
			
			if(Tools_FileSystem.exists_path(this.outputDirectory)) {
				this.failureReason = STRINGS[60];
				this.failed = true;
				return false;
			} else {
				return true;
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Loads the dictionary document for parsing the Segy files.
	 * @return Returns true if the Segy dictionary is available, or false if the dictionary file name is missing or not valid.
	 */
	protected boolean loadSegyDictionary() {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			if(this.segyDictionaryOverride != null) {
				this.segyDictionary = this.segyDictionaryOverride;
				if(diagnostics == null) { return true; }
			}
			
			if(!this.parameters.string_exists(STRINGS[31])) {
				this.failureReason = STRINGS[32];
				this.failed = true;
				return false;
			}
			
			String fileName = this.parameters.string_get(STRINGS[36]);
			this.segyDictionary.setOpenFileName(fileName);
			if(!this.segyDictionary.isFileNameValid()) {
				this.failureReason = STRINGS[63];
				this.failed = true;
				return false;
			} else {
				return true;
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Reads the project name from the action parameters.
	 * @return Returns true if the project name could be found and read, or false if it is missing or too short.
	 */
	protected boolean readProjectName() {
		try {
			if(!this.parameters.string_exists(STRINGS[15])) {
				this.failureReason = STRINGS[94];
				this.failed = true;
				return false;
			}
			
			this.projectName = this.parameters.string_get(STRINGS[87]);
			if(this.projectName.length() > 1) {
				return true;
			} else {
				this.failureReason = STRINGS[53];
				this.failed = true;
				return false;
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}
	
	/**
	 * Executes the import process involved in reading the input Segy files and saving the data to a table database and associated trace table files on disk.
	 */
	@Override
	public boolean execute(IProgressMonitor monitor) {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			
			String databaseName = STRINGS[7];
			
			if(!readGridSettings()) { return false; }
			if(!validateSettings()) { return false; }
			if(!loadSegyDictionary()) { return false; }
			if(!loadSegyFiles()) { return false; }
			if(!readProjectName()) { return false; }
			if(!checkOutputDirectory()) { return false; }
			this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.sourcePath, this.projectName);
			if(!initializeTables()) { return false; }
			
			for(Segy segy : this.segyFiles) {
				if(diagnostics != null) { break; }
				if(started) { continue; }
				scanSegyCoordinates(segy, monitor);
			}
			this.lineFitter.fit();
			
			for(Segy segy : this.segyFiles) {
				if(diagnostics != null) { break; }
				if(started) { continue; }
				this.importSegyTraces(segy, monitor);
			}
			this.traceTable.finishedAppending(null);
			if(started) { 
				Tools_FileSystem.deletePathIfExists(this.outputDirectory);
				failureReason = STRINGS[24];
				failed = true;
				return false;
			} 
			this.traceTable = null;
			
			monitor.setMessage_Level1(STRINGS[28]);
			new TraceTable_Huge_Wrapper(this.traceTablePath);
			
			monitor.setMessage_Level1(STRINGS[83]);
			String tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[50]);
			String databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(tableDirectory, STRINGS[19]);
			
			this.fileTable.saveToPath(outputDirectory);
			String databasePath = databaseDirectory + STRINGS[26];
			DatabaseConnection databaseConnection = JdbcTypeHelper.createTableSource(databaseName, false, databasePath);
			long startTime = System.currentTimeMillis();
			databaseConnection.createTable(this.primaryTable);
			databaseConnection.exportRows(this.primaryTable, 0);
			databaseConnection.createTable(this.secondaryTable);
			databaseConnection.exportRows(this.secondaryTable, 0);
			databaseConnection.createTable(this.fileTable);
			databaseConnection.exportRows(this.fileTable, 0);
			long endTime = System.currentTimeMillis();
			System.out.println(STRINGS[78] + Long.toString(endTime - startTime));
			
			databaseConnection.addColumn(STRINGS[47], STRINGS[27], DataType.Bool);
			databaseConnection.executeUpdate(String.format(STRINGS[51], STRINGS[85]));
			
			databaseConnection.addColumn(STRINGS[70], STRINGS[85], DataType.Bool);
			databaseConnection.executeUpdate(String.format(STRINGS[25], STRINGS[85]));
			
			databaseConnection.addColumn(STRINGS[47], STRINGS[41], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[39], STRINGS[75], STRINGS[92]));
			
			databaseConnection.addColumn(STRINGS[47], STRINGS[52], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[37], STRINGS[12], STRINGS[88]));

			databaseConnection.addColumn(STRINGS[47], STRINGS[62], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[37], STRINGS[8], STRINGS[13]));
			
			databaseConnection.addColumn(STRINGS[70], STRINGS[75], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[1], STRINGS[75], STRINGS[97]));
			
			databaseConnection.addColumn(STRINGS[70], STRINGS[12], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[96], STRINGS[12], STRINGS[88]));
			
			databaseConnection.addColumn(STRINGS[70], STRINGS[8], DataType.Double);
			databaseConnection.executeUpdate(String.format(STRINGS[96], STRINGS[8], STRINGS[13]));
			
			String segyDictionaryPath = outputDirectory + STRINGS[58] + Segy_Dictionary.DEFAULT_FILE_NAME;
			this.segyDictionary.setFileName(segyDictionaryPath);
			
			String gridPath = outputDirectory + STRINGS[9];
			this.gridConversion.save(gridPath);

			ParameterTree importParameters = new ParameterTree();
			Date currentDate = new Date();
			String currentDateStr = currentDate.toString();
			
			importParameters.string_put(STRINGS[74], databaseName);
			importParameters.string_put(STRINGS[2], this.binSizeName);
			importParameters.string_put(STRINGS[67], this.label);
			importParameters.bool_put(STRINGS[81], true);
			importParameters.bool_put(STRINGS[33], true);
			importParameters.bool_put(STRINGS[68], true);
			importParameters.int_put(STRINGS[65], this.primaryTable.row_count());
			importParameters.int_put(STRINGS[38], this.secondaryTable.row_count());
			importParameters.long_put(STRINGS[86], this.appendedTraceCount);
			importParameters.string_put(STRINGS[95], STRINGS[34]);
			importParameters.string_put(STRINGS[36], segyDictionaryPath);
			importParameters.string_put(STRINGS[66], currentDateStr);
			importParameters.string_put(STRINGS[35], currentDateStr);
			importParameters.string_put(STRINGS[91], currentDateStr);
			importParameters.int_put(STRINGS[72], this.maxEntryValue);
			importParameters.int_put(STRINGS[6], this.minEntryValue);

			String settingsPath = outputDirectory + STRINGS[54];
			importParameters.save(settingsPath);

			String conflictsPath = outputDirectory + STRINGS[22];
			this.primaryParser.saveConflicts(conflictsPath);
			
			conflictsPath = outputDirectory + STRINGS[71];
			this.secondaryParser.saveConflicts(conflictsPath);
			
			return true;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			this.failed = true;
			return false;
		}
	}

	/**
	 * Gets the maximum and minimum values of a header within the input seismic data, if the header is present.
	 * @param ensemble Ensemble object from which to get the header values that will be used to update the final stage of the import process.
	 */
	protected void updateHeaderRange(Ensemble ensemble) {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			if(!ensemble.dictionary().containsEntry(STRINGS[48], STRINGS[49])) { return; }
			int headerIndex = ensemble.dictionary().getEntryIndex(STRINGS[48], STRINGS[69]);
			for(int index = 0; index < ensemble.traceCount(); index++) {
				EnsembleTrace trace = ensemble.trace(index);
				int entryValue = trace.header().getInt(headerIndex);
				this.maxEntryValue = Math.max(this.maxEntryValue, entryValue);
				this.minEntryValue = Math.min(this.minEntryValue, entryValue);
				if(diagnostics != null) { break; }
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Takes an ensemble of traces and appends it to the trace table.
	 * @param ensembleNumber Number ordinal identifying the source ensemble.
	 * @param ensemble Data ensemble to append to the trace table.
	 */
	protected void appendEnsemble(long ensembleNumber, Ensemble ensemble) {
		try {
			updateHeaderRange(ensemble); //updates the maximum and minimum values of the header, if present.
			
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[43], 0, 0, 0);
			
			//Store the file sequence id in the ensemble header
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[57], 0, this.fileSequence, 0);
			
			//Store the ensemble number in the ensemble header
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[48], STRINGS[40], 0, ensembleNumber, 1);
				
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[85], 0, 0, 0);

			this.primaryParser.handleEnsemble(ensemble); //Parse the ensemble into the primary table
			this.secondaryParser.handleEnsemble(ensemble); //Parse the ensemble into the secondary table
			
			//Default headers missing from the dictionary to -9999.
			if(!segyDictionary.hasEntry(STRINGS[48], STRINGS[90])) { Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[30], 0, -9999, 0); }
				
			if(!ensemble.dictionary().containsEntry(STRINGS[48], STRINGS[30])) {
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[30], 0, -9999, 0);
			}
			
			//Initialize further headers to -9999
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[4], 0, -9999, 0);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[23], 0, -9999, 0);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[16], 0, -9999, 0);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[44], 0, -9999, 0);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[29], 0, -9999, 0);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[48], STRINGS[84], 0, -9999, 0);
			
			Tools_Ensemble.computeInlineCrossline(ensemble, this.gridConversion);
			
			if(traceTable == null) { traceTable = new TraceTable_Huge(this.traceTablePath, STRINGS[48], ensemble, 6); } 
			long appendedBlockCount = traceTable.appendEnsemble(ensemble);
			this.appendedTraceCount += appendedBlockCount;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Reads trace data from a Segy file and appends the data to the trace table.
	 * @param segy Segy file to be processed.
	 */
	protected void importSegyTraces(Segy segy, IProgressMonitor monitor) {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			if(this.started) {return;}
			String fileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			File file = new File(fileName);
			
			this.fileSequence++;
			int fileRow = this.fileTable.row_increment();
			this.fileTable.putInt(fileRow, this.fileIdColumn, this.fileSequence);
			this.fileTable.putString(fileRow, this.fileNameColumn, file.getName());
			this.fileTable.putString(fileRow, this.fileDirectoryColumn, file.getParent());
			
			Ensemble ensemble = new Ensemble();
			this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			ensemble.dictionary().addEntry(STRINGS[10], STRINGS[55], DataType.Int);
			
			String temporaryValues = "";
			long traceIndex = 0;
			int traceBlockSize = 2000;
			int nBytesPerTrace = segy.bytesPerTrace();
			int nBytesPerBlock = nBytesPerTrace * traceBlockSize;
			ByteBuffer traceBuffer = ByteBuffer_Shared.buffer(0, nBytesPerBlock);
			traceBuffer.order(segy.binaryHeader().byteOrder);
			RandomAccessFile segyRAF = new RandomAccessFile(segy.fileName(), "");
			
			while(traceIndex < segy.traceCount() && !this.started) {
				
				long traceEndIndex = traceIndex + (traceBlockSize - 1);
				traceEndIndex = Math.min(traceEndIndex, segy.traceCount() - 1);
				long blockTraceCount = traceEndIndex - traceIndex + 1;
				if(blockTraceCount > Integer.MAX_VALUE) { throw new Exception(STRINGS[17]); }
				int iBlockTraceCount = (int)blockTraceCount; 
				ensemble.clearTraces(false);

				if(iBlockTraceCount >= 1) {
					//Trace data begins after the 3600 bytes of file headers
					long seekLocation = 3600L + traceIndex * nBytesPerTrace;
					segyRAF.seek(seekLocation);
					int nBytesToRead = iBlockTraceCount * segy.bytesPerTrace();
					segyRAF.read(traceBuffer.array(), 0, nBytesToRead);
					for(int offset = 0; offset < iBlockTraceCount; offset++) {
						
						EnsembleTrace trace = ensemble.addTrace();
						int traceStartIndex = offset * segy.bytesPerTrace();
						this.segyDictionary.fillTraceHeader(traceBuffer, traceStartIndex, trace.header());
						
						if(diagnostics != null) { break; }
					}
					
					int xLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[3], STRINGS[98]);
					int yLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[70], STRINGS[42]);
					
					int binnedYIndex = ensemble.dictionary().addEntry(STRINGS[70], STRINGS[21], DataType.Int);
					for(int offset = 0; offset < ensemble.traceCount(); offset++) {
						EnsembleTrace trace = ensemble.trace(offset);
						
						double xLocation = trace.header().getDouble(xLocationIndex);
						double yLocation = trace.header().getDouble(yLocationIndex);
						
						this.lineFitter.project(xLocation, yLocation);
						
						int binnedYLocation = (int)(0.5 + this.lineFitter.distanceAlongLine / this.binSpacing);
						yLocation = binnedYLocation * this.binSpacing;
						xLocation = yLocation / Math.sqrt(1.0 + this.lineFitter.slope * this.lineFitter.slope);
						yLocation = xLocation * this.lineFitter.slope + this.lineFitter.intercept;
						
						trace.header().putInt(binnedYIndex, binnedYLocation);
						trace.header().putDouble(xLocationIndex, xLocation);
						trace.header().putDouble(yLocationIndex, yLocation);
						
						if(diagnostics != null) { break; }
					}
					
					xLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[56], STRINGS[88]);
					yLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[47], STRINGS[13]);
					for(int offset = 0; offset < ensemble.traceCount(); offset++) {
						EnsembleTrace trace = ensemble.trace(offset);
						
						double xLocation = trace.header().getDouble(xLocationIndex);
						double yLocation = trace.header().getDouble(yLocationIndex);
						
						this.lineFitter.project(xLocation, yLocation);
						
						xLocation = this.lineFitter.projectedX;
						yLocation = this.lineFitter.projectedY;
						
						trace.header().putDouble(xLocationIndex, xLocation);
						trace.header().putDouble(yLocationIndex, yLocation);
						
						if(diagnostics != null) { break; }
					}
					
					
					appendEnsemble(traceIndex, ensemble);
				}
				
				this.processedTraceCount += ensemble.traceCount();
				
				temporaryValues = String.format(STRINGS[0], this.processedTraceCount, this.primaryTable.row_count(), this.secondaryTable.row_count());
				monitor.setMessage_Level1(temporaryValues);
				
				temporaryValues = String.format(STRINGS[64], this.primaryParser.totalConflicts(), this.secondaryParser.totalConflicts());
				monitor.setMessage_Level2(temporaryValues);
				
				monitor.setPercentDone(100.0 * this.processedTraceCount / this.totalTraceCount);
				
				traceIndex += traceBlockSize;
				if(diagnostics != null) { break; }
			}
			segyRAF.close();
			
			System.out.println(String.format(STRINGS[59], this.processedTraceCount, this.primaryTable.row_count(), this.secondaryTable.row_count()));
			
			System.gc();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Reads the trace coordinates of a Segy file and adds them to the line fit.
	 * @param segy Segy file to be scanned.
	 */
	protected void scanSegyCoordinates(Segy segy, IProgressMonitor monitor) {
		String[] diagnostics = Diagnostics.getStrings();
		try {
			if(this.started) {return;}
			String fileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			new File(fileName);
			
			Ensemble ensemble = new Ensemble();
			this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			
			long traceIndex = 0;
			int traceBlockSize = 2000;
			int nBytesPerTrace = segy.bytesPerTrace();
			int nBytesPerBlock = nBytesPerTrace * traceBlockSize;
			ByteBuffer traceBuffer = ByteBuffer_Shared.buffer(0, nBytesPerBlock);
			traceBuffer.order(segy.binaryHeader().byteOrder);
			RandomAccessFile segyRAF = new RandomAccessFile(segy.fileName(), "");
			
			while(traceIndex < segy.traceCount() && !this.started) {
				
				long traceEndIndex = traceIndex + (traceBlockSize - 1);
				traceEndIndex = Math.min(traceEndIndex, segy.traceCount() - 1);
				long blockTraceCount = traceEndIndex - traceIndex + 1;
				if(blockTraceCount > Integer.MAX_VALUE) { throw new Exception(STRINGS[5]); }
				int iBlockTraceCount = (int)blockTraceCount; 
				ensemble.clearTraces(false);

				if(iBlockTraceCount >= 1) {
					//Trace data begins after the 3600 bytes of file headers
					long seekLocation = 3600L + traceIndex * nBytesPerTrace;
					segyRAF.seek(seekLocation);
					int nBytesToRead = iBlockTraceCount * segy.bytesPerTrace();
					segyRAF.read(traceBuffer.array(), 0, nBytesToRead);
					for(int offset = 0; offset < iBlockTraceCount; offset++) {
						
						EnsembleTrace trace = ensemble.addTrace();
						int traceStartIndex = offset * segy.bytesPerTrace();
						this.segyDictionary.fillTraceHeader(traceBuffer, traceStartIndex, trace.header());
						
						if(diagnostics != null) { break; }
					}
				}
				
				if(ensemble.traceCount() >= 1) {
					int xLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[47], STRINGS[88]);
					int yLocationIndex = ensemble.dictionary().getEntryIndex(STRINGS[47], STRINGS[13]);

					for(int offset = 0; offset < ensemble.traceCount(); offset++) {
						EnsembleTrace trace = ensemble.trace(offset);
						
						double xLocation = trace.header().getDouble(xLocationIndex);
						double yLocation = trace.header().getDouble(yLocationIndex);
						
						this.lineFitter.addPoint(xLocation, yLocation);
						
						if(diagnostics != null) { break; }
					}
					
				}
				
				traceIndex += traceBlockSize;
				if(diagnostics != null) { break; }
			}
			segyRAF.close();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
}
