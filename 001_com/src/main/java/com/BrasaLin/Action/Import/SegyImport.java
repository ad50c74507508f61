package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Geometry.GeometryAccumulator;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Actor which imports a SEGY file
 */
public class SegyImport extends BaseAction {
	
	/**
	 * Constructor
	 */
	public SegyImport() {
		actionName = strings[4];
		bufferSize = 1024;
	}
	
	/**
	 * Called immediately after loading a script from a ParameterTree object
	 */
	@Override
	protected void afterLoad() {
		
	}
	
	/**
	 * Gets or sets the path of the directory containing the SEGY file.
	 */
	protected String sourceDirectory = "";
	
	/**
	 * Gets or sets the name of the dataset, which will also be the imported SEGY file name,
	 * and the name of the subdirectory that will contain the dataset.
	 */
	protected String datasetName = "";

	/**
	 * Gets or sets the name of the output directory.
	 */
	protected String outputDirectory = "";
	
	/**
	 * Gets or sets the name of the subdirectory that will contain the dataset.
	 */
	protected String subDirectory = "";
	
	protected String dataMode = strings[12];
	protected boolean postStack = true;
	
	protected boolean prepareSubDirectory() {
		try {
		
			subDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[47]);
		
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Name of the input SEGY file
	 */
	protected String segyFileName;
	
	/**
	 * SEGY file representation object
	 */
	protected Segy segy = new Segy();
	
	/**
	 * Total number of SEGY traces
	 */
	protected long totalTraceCount = 0;
	
	/**
	 * Gets the number of traces processed by this ensemble import process
	 */
	protected long tracesProcessed = 0;
	
	protected boolean validateSegyFile() {
		try {
		
			if (!parameters.string_exists( strings[23] )) {
				failureReason = strings[34];
				failed = true;
				return false;
			}
			
			segyFileName = parameters.string_get( strings[23] );
			
			segy.setFileName( segyFileName );
			
			if (!segy.isFileOK()) {
				failureReason = strings[0];
				failed = true;
				return false;
			}
			
			totalTraceCount = segy.traceCount();
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	protected boolean validateOutputDirectory() {
		try {
			
			if (!parameters.string_exists( strings[6] )) {
				failureReason = strings[31];
				failed = true;
				return false;
			}
			
			sourceDirectory = parameters.string_get( strings[39] );

			if (!Tools_FileSystem.exists_path(sourceDirectory)) {
				failureReason = strings[8];
				failed = true;
				return false;
			}
			
			
			outputDirectory = sourceDirectory + "" + datasetName;
			
			if (Tools_FileSystem.exists_path(outputDirectory)) {
				failureReason = strings[25];
				failed = true;
				return false;
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
		
	/**
	 * Segy dictionary in use
	 */
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	
	protected boolean validateDictionary() {
		try {
			
			if (!parameters.string_exists( strings[52] )) {
				failureReason = strings[19];
				failed = true;
				return false;
			}
			
			dataMode = parameters.string_get( strings[52] );
			postStack = dataMode.equalsIgnoreCase( strings[51] );
			
			if (!parameters.string_exists( strings[17] )) {
				failureReason = strings[21];
				failed = true;
				return false;
			}
			
			String filename = parameters.string_get( strings[17] );
			
			segyDictionary.setOpenFileName(filename);
			
			if (!segyDictionary.isFileNameValid()) {
				failureReason = strings[44];
				failed = true;
				return false;
			}
			
			if (!segyDictionary.isValidPostStack(postStack)) {
				failureReason = strings[36];
				failed = true;
				return false;
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads and validates the name of the dataset
	 */
	protected boolean validateDatasetName() {
		try {
			
			if (!parameters.string_exists( strings[35] )) {
				failureReason = strings[43];
				failed = true;
				return false;
			}
			
			datasetName = parameters.string_get( strings[32] );
			
			if (datasetName.length() <= 1) {
				failureReason = strings[13];
				failed = true;
				return false;
			}
			
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}

	/**
	 * Runs the import
	 */
	@Override
	public boolean execute(IProgressMonitor monitor) {
		
		try {
			
			if (validateDictionary()==false) {
				return false;
			}
			
			if (validateSegyFile()==false) {
				return false;
			}
			
			if (validateDatasetName()==false) {
				return false;
			}
			
			if (validateOutputDirectory()==false) {
				return false;
			}
			
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(sourceDirectory, datasetName);
			
			if (!prepareSubDirectory()) {
				return false;
			}
			
			try {
				
				geometry.prepare(totalTraceCount);
				
				importSegy(segy, monitor);
				
				if (postStack) {
					geometry.finish();
				}
				
			} catch (Exception ex) {
				throw ex;
			}
			
			if (started) {
				Tools_FileSystem.deletePathIfExists(outputDirectory);
				failureReason = strings[16];
				failed = true;
				return false;
			}
			
			monitor.setMessage_Level1( strings[53] );
			
			if (postStack) {
				String geometryFilename = outputDirectory + strings[2];
				
				geometry.save(geometryFilename);
			}
	
			String segyDictionaryFilename = outputDirectory + strings[33] + Segy_Dictionary.DEFAULT_FILE_NAME;
			segyDictionary.setFileName(segyDictionaryFilename);
			
			ParameterTree paramTree = new ParameterTree();
			
			Date d = new Date();
			String stringDate = d.toString();
			
			paramTree.long_put( strings[28], tracesWritten);
			paramTree.string_put( strings[45], strings[46]);
			paramTree.string_put( strings[22], strings[48]);
			paramTree.string_put( strings[27], segyDictionaryFilename);
			paramTree.string_put( strings[49], stringDate);
			paramTree.string_put( strings[54], dataMode );
			paramTree.string_put( strings[23], segyFileName);
			paramTree.int_put( strings[15], segy.samplesPerTrace() );
			paramTree.double_put( strings[38], segy.sampleInterval());
			
			String parametersFileName = outputDirectory + strings[24];
			
			paramTree.save(parametersFileName);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Next trace number
	 */
	protected long nextTraceNumber = 1;
	

	/**
	 * Connection to SQL database
	 */
	protected DatabaseConnection database;
	
	/**
	 * Table used for feeding data to the SQL database
	 */
	protected Table_Abstract table;
	
	/**
	 * Gets the number of traces written
	 */
	protected long tracesWritten;
	
	/**
	 * Geometry accumulator
	 */
	protected GeometryAccumulator geometry = new GeometryAccumulator();
	
	/**
	 * Path of the subdirectory containing the SQL database associated with the import operation
	 */
	protected String databaseDirectory;

	/**
	 * Path of the database file to use for the import
	 */
	protected String databasePath;
	
	/**
	 * Imports an ensemble into the pecos file structure
	 * @param nextStartingTraceNumber Number of the first trace to be imported
	 * @param ensemble Ensemble of traces that need to be imported
	 */
	protected void importEnsemble(long nextStartingTraceNumber, Ensemble ensemble)
	{
		String[] diag = Diagnostics.flags();
		
		try {
			Tools_Ensemble.setHeaderLong(ensemble, strings[55], strings[26], 0, nextStartingTraceNumber, 1L);
			Tools_Ensemble.setHeaderLong(ensemble, strings[3], strings[7], 0, nextTraceNumber, 1L);
			
			nextTraceNumber += ensemble.traceCount();
			
			if (database==null)
			{
				//create table
				table = Tools_Ensemble.createEmptyTable(ensemble, strings[3] );
				
				//prepare databse for writing
				databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[50]);
				databasePath = databaseDirectory + strings[11];
				
				database = JdbcTypeHelper.createTableSource(strings[41], false, databasePath);
				
				//map the table to the database
				database.createTable(table);
				
				//add the default indices
				
				if (postStack) {
					database.createIndex(strings[3], strings[30]);
					database.createIndex(strings[3], strings[18]);
				} else {
					database.createIndex(strings[3], strings[14]);
				}
				
			}
			
			//at this point, the database will write ensemble's traces to the table
			
			table.populateFromEnsemble(ensemble);
			
			database.exportRows(table, 0);
			
			if (postStack) {
				//now feed the geometry binning accumulator with ensembles
				
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();
				
				int columnIndexX=dictionary.getEntryIndex(strings[3], strings[37]);
				int columnIndexY=dictionary.getEntryIndex(strings[3], strings[42]);
				int columnIndexLine=dictionary.getEntryIndex(strings[3], strings[9]);
				int columnIndexStation=dictionary.getEntryIndex(strings[3], strings[1]);
			
				for (int i = 0; i < ensemble.traceCount(); i++) {
					//read the header of the trace
					Column_Abstract header = ensemble.trace(i).header();
					
					//read the X coordinate
					double x = header.getDouble(columnIndexX);
					//read the Y coordinate
					double y = header.getDouble(columnIndexY);
					//read the line number
					int line = header.getInt(columnIndexLine);
					//read the station number
					int station = header.getInt(columnIndexStation);
					
					//feed the X (double), Y (double), line (int) and station (int)
					// to geometry builder.
					try {
						geometry.add(line, station, x, y);
						if (diag != null) return;
					} catch (Exception ex) {
						throw ex;
					}
				}
			}
			
			tracesWritten += ensemble.traceCount();
			
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		
		
	}
	
	protected void importSegy(Segy segy, IProgressMonitor monitor) {
		
		String[] diag = Diagnostics.flags();
		
		try {
			
			if (started) {
				return;
			}
			
			this.segy.setSegyDictionary(segyDictionary);

			Ensemble ensemble = new Ensemble();
			
			//specify header structure for the ensemble
			segyDictionary.prepareSeismicHeaderDictionary( ensemble.dictionary()) ;
			//and add one extra field to it
			ensemble.dictionary().addEntry(strings[3], strings[29], DataType.Int);
			
			int batchSize=2000;
			
			long[] traceNumbers = new long[batchSize];
			
			int bytesPerTrace = segy.bytesPerTrace();
			
			int capacity = batchSize * bytesPerTrace;
			
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, capacity);

			buffer.order( segy.binaryHeader().byteOrder );
			
			RandomAccessFile rnds = new RandomAccessFile(segy.fileName(), "");
			
			
			
			for (int segyStartIndex=0  ;  segyStartIndex<segy.traceCount() && !started  ;  segyStartIndex += batchSize) {
				
				batch:
				try {
				
					for (int i = 0; i < batchSize; i++) {
						traceNumbers[i] = segyStartIndex + i;
						if (diag != null) break batch;
					}
					
					ensemble.clearTraces(false);
					segy.populateEnsemble(ensemble, traceNumbers, batchSize, true, true);
					
					//at this point, all traces and headers necessary to build the field tapes are present in the ensemble 
					//but some header entries need to be computed now - like maximum and average sample value
					
					Tools_Ensemble.computeMaximumAmplitude(ensemble, strings[40]);
					Tools_Ensemble.computeAverageAmplitude(ensemble, strings[10]);
					
					//finally, hand the ensemble over to the database and geometry writers
					
					importEnsemble(segyStartIndex, ensemble);
					
					tracesProcessed += ensemble.traceCount();
					
				} catch (Exception ex) {
					throw ex;
				}
				
				{
					String progressMessage = String.format( strings[20], tracesProcessed); 
					monitor.setMessage_Level1( progressMessage );
				}
				
				double percent = 100.0d * ((double) tracesProcessed) / ((double) totalTraceCount);
				
				monitor.setPercentDone(percent);
				
				if (diag != null) break;
				
			}
			
			rnds.close();
			
			System.out.println(String.format( strings[5], tracesProcessed));
			
			System.gc();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	private static final String[] strings;
	// decodes the string table in two blocks, each with its own key
	static {
		String[] strs = new String[56];
		int si=0;
		String encoded="";
		int encodedLength="".length();
		int segmentLength=20;
		int key=75;
		boolean secondBlock=false;
		int position=-1;

		while (encodedLength > 0) {

			position++;
			char[] chars = encoded.substring(position, position+segmentLength).toCharArray();
			
			for (int i=0;i<chars.length;i++) {
				
				int mask;
				switch (i % 7) {
				case 0:
					mask = 125;
					break;
				case 1:
					mask = 51;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 58;
					break;
				default:
					mask = 64;
					break;
				}
				
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				
			}
			
			strs[si++] = new String(chars).intern();

			position += segmentLength;
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			
			if (secondBlock) {
				break;
			}
			
			encoded="";
			encodedLength="".length();
			segmentLength=9;
			position=-1;
			key=86;
			secondBlock=true;
			
		}

		strings = strs;
	}
}
