/*
 * Reads a line-based text file of bin, text, path, segment and two kinds of line records into
 * in-memory tables, then writes them out as saved table files, two JDBC table sources, a trace
 * table, a saved grid object and a parameter summary. execute runs the parameter checks, builds
 * the schemas in createTables, calls readInputFile to fill the tables, and then calls
 * writeTraceTable to pair node rows with cell rows into trace rows. The column index fields set in
 * createTables are used by every later read and write, so createTables has to run before either of
 * those steps. Each check that fails sets failureReason and failed and returns false, and caught
 * exceptions are passed to ExceptionMonitor.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.JDBC.DatabaseConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * One instance holds the parameters, tables, lookups and counters for a single import run. They
 * are filled as execute moves through its steps.
 */
public class GridTraceImport extends BaseAction
{
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
	//USER INPUTS------------------------------------------
		protected String inputDir = "";
		/**
		 * Appended directly to inputDir to form outputDir, so it names a sibling of the input
		 * directory rather than a subdirectory.
		 */
		protected String runSuffix = "";
		protected String outputDir = "";
		protected String traceDir = "";
		/**
		 * Stays null until checkInputFile finds a path that exists as a file.
		 */
		protected String inputFile = null;
		/**
		 * Replaced by loadGridSize with one of two fixed values before it is converted to a bin
		 * size.
		 */
		protected String gridSize = "";
		/**
		 * Normalised by loadMode so that only one of two fixed values is ever stored and written
		 * to the summary.
		 */
		protected String mode = "";
	//GRID OBJECT------------------------------------------
		protected Grid3D_Conversion grid = new Grid3D_Conversion();
	//BIN INPUTS-------------------------------------------
		protected Table_Abstract binTable = new Table_Memory();
		/**
		 * Column positions returned by column_append in createTables; they stay zero until then
		 * and are used as the column argument of every put and get on binTable.
		 */
		protected int binKey;
		protected int binX;
		protected int binY;
		protected int binValue;
		protected int binFlag;
	//TEXT INPUTS------------------------------------------
		protected Table_Abstract textTable = new Table_Memory();
		protected int textKey;
		protected int textX;
		protected int textY;
		protected int textValue;
		protected int textFlag;
		protected int textLabel;
	//SEGMENTS---------------------------------------------
		protected Table_Abstract segmentTable = new Table_Memory();
		protected int segmentKey;
		protected int segmentX;
		protected int segmentY;
		protected int segmentZ;
		protected int segmentValue;
	//PATHS------------------------------------------------
		protected Table_Abstract pathTable = new Table_Memory();
		protected int pathKey;
		protected int pathX;
		protected int pathMin;
		protected int pathMax;
		protected int pathValue;
	//NODES------------------------------------------------
		protected Table_Abstract nodeTable = new Table_Memory();
		protected HashMap_Integer nodeLookup = new HashMap_Integer();
		/**
		 * Maps a (column id, row index) pair to a row position in nodeTable. writeTraceTable fills
		 * it and addCell reads it.
		 */
		protected HashMap_Integers<Integer> nodePairLookup = new HashMap_Integers<Integer>();
		protected int nodeKey;
		protected int nodeRow;
		protected int nodeCol;
		protected int nodeFlag;
		protected int nodeLon;
		protected int nodeLat;
		protected int nodeElev;
	//CELLS------------------------------------------------
		protected Table_Abstract cellTable = new Table_Memory();
		protected HashMap_Integer cellLookup = new HashMap_Integer();
		/**
		 * Same pairing as nodePairLookup, but it points at rows of cellTable, keyed by the line id
		 * stored in cellCol and the row stored in cellRow.
		 */
		protected HashMap_Integers<Integer> cellPairLookup = new HashMap_Integers<Integer>();
		protected int cellKey;
		protected int cellRow;
		protected int cellCol;
		protected int cellFlag;
		protected int cellX;
		protected int cellY;
		protected int cellZ;
	//TRACES----------------------------------------------
		protected Table_Abstract traceRows = new Table_Memory();
		protected int traceKey;
		protected int traceNode;
		protected int traceCell;
		protected int traceGridX;
		protected int traceGridY;
		protected int traceElev;
		/**
		 * Number of trace rows that addCell has created. writeTraceTable resets it to zero, and
		 * execute stores it in the summary.
		 */
		protected int traceCount = 0;
		/**
		 * Starts at 999 and is incremented before each use, so the first trace key is 1000.
		 * writeTraceTable resets it to 999 before building traces.
		 */
		protected int traceIndex = 999;
		/**
		 * Created in createTables inside traceDir, fed in batches from traceRows, and set to null
		 * once writeTraceTable finishes appending.
		 */
		protected TraceTable_Huge traceTable;
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
	//******************************
	//CONSTRUCTORS
	//******************************
		public GridTraceImport()
		{
			// The action name and all other names and messages in this class are taken from the
			// strings table built in the static block.
			actionName = strings[45];
			bufferSize = 1024;
		};//end construtor
//-----------------------------------------------------
	//******************************
	//ABSTRACT METHODS
	//******************************
		@Override
		protected void afterLoad(){};
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
	//******************************
	//CREATE TABLES
	//******************************
	protected boolean createTables()
	{
		// The order of column_append calls fixes each column's index, and each index is stored in
		// the matching field for later reads and writes.
		try
		{
			//TEXTS--------------------------------------------------------------------------
				textTable.setName(strings[37]);
				textKey = textTable.column_append(strings[35], DataType.Int);
				textX = textTable.column_append(strings[59], DataType.Int);
				textY = textTable.column_append(strings[68], DataType.Int);
				textValue = textTable.column_append(strings[2], DataType.Float);
				textFlag = textTable.column_append(strings[57], DataType.Int);
				textLabel = textTable.column_append(strings[51], DataType.Text);
			//BINS---------------------------------------------------------------------------
				binTable.setName(strings[19]);
				binKey = binTable.column_append(strings[47], DataType.Int);
				binX = binTable.column_append(strings[26], DataType.Int);
				binY = binTable.column_append(strings[27], DataType.Int);
				binValue = binTable.column_append(strings[78], DataType.Float);
				binFlag = binTable.column_append(strings[83], DataType.Int);
			//SEGMENTS-----------------------------------------------------------------------
				segmentTable.setName(strings[73]);
				// The segment and path tables are given the same column names in the same order,
				// so the two saved tables share one layout.
				segmentKey = segmentTable.column_append(strings[73], DataType.Int);
				segmentX = segmentTable.column_append(strings[47], DataType.Int);
				segmentY = segmentTable.column_append(strings[26], DataType.Int);
				segmentZ = segmentTable.column_append(strings[27], DataType.Int);
				segmentValue = segmentTable.column_append(strings[78], DataType.Float);
			//PATHS--------------------------------------------------------------------------
				pathTable.setName(strings[46]);
				pathKey = pathTable.column_append(strings[73], DataType.Int);
				pathX = pathTable.column_append(strings[47], DataType.Int);
				pathMin = pathTable.column_append(strings[26], DataType.Int);
				pathMax = pathTable.column_append(strings[27], DataType.Int);
				pathValue = pathTable.column_append(strings[78], DataType.Float);
			//TRACE ROWS---------------------------------------------------------------------
				traceRows.setName(strings[43]);
				traceKey = traceRows.column_append(strings[22], DataType.Int);
				traceNode = traceRows.column_append(strings[52], DataType.Int);
				traceCell = traceRows.column_append(strings[21], DataType.Int);
				traceGridX = traceRows.column_append(strings[36], DataType.Int);
				traceGridY = traceRows.column_append(strings[85], DataType.Int);
				traceElev = traceRows.column_append(strings[67], DataType.Float);

				// Creates the trace subdirectory under outputDir, so checkInputDirectory must
				// already have set outputDir when this runs.
				traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir,strings[0]);
				// traceRows is passed as the row layout for the large trace table, and batches of
				// the same buffer are appended to it later.
				traceTable = new TraceTable_Huge(traceDir,strings[53],traceRows,8);
			//CELLS------------------------------------------------------------------------
				cellTable.setName(strings[5]);
				cellKey = cellTable.column_append(strings[28], DataType.Int);
				cellRow = cellTable.column_append(strings[10], DataType.Int);
				cellCol = cellTable.column_append(strings[13], DataType.Int);
				cellFlag = cellTable.column_append(strings[66], DataType.Int);
				cellX = cellTable.column_append(strings[69], DataType.Double);
				cellY = cellTable.column_append(strings[7], DataType.Double);
				cellZ = cellTable.column_append(strings[87], DataType.Double);
			//NODES------------------------------------------------------------------------
				nodeTable.setName(strings[60]);
				nodeKey = nodeTable.column_append(strings[58], DataType.Int);
				nodeRow = nodeTable.column_append(strings[90], DataType.Int);
				nodeCol = nodeTable.column_append(strings[89], DataType.Int);
				nodeFlag = nodeTable.column_append(strings[16], DataType.Int);
				nodeLon = nodeTable.column_append(strings[18], DataType.Double);
				nodeLat = nodeTable.column_append(strings[54], DataType.Double);
				nodeElev = nodeTable.column_append(strings[3], DataType.Double);
			//------------------------------------------------------------------------------
			return true;
		}
		catch(Exception e)
		{
			// A failure while building any schema stops execute, because execute checks this
			// return value before reading the input.
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}//end try/catch
	};//end createTables
//------------------------------------------------
//------------------------------------------------
	//******************************
	//CHECK INPUT DIRECTORY
	//******************************
		protected boolean checkInputDirectory()
		{
			// Depends on loadRunSuffix having run first, because outputDir is built from
			// runSuffix.
			try
			{
				if(!parameters.string_exists(strings[50])){failureReason = strings[29]; failed = true; return false;};
				inputDir = parameters.string_get(strings[88]);
				
				if(!Tools_FileSystem.exists_path(inputDir)){failureReason = strings[4]; failed = true; return false;};

				// For example, an inputDir of "/data/run" with a suffix of "_b" gives
				// "/data/run_b". The empty string in the middle adds nothing.
				outputDir = inputDir + "" + runSuffix;

				// Refuses to continue if the output directory already exists, so an earlier run's
				// output is never written over.
				if(Tools_FileSystem.exists_path(outputDir)){failureReason = strings[38]; failed = true; return false;};
				return true;
			}
			catch(Exception e){ExceptionMonitor.add(e); failureReason = e.getMessage(); failed = true; return false;}//end try/catch
		};//end checkInputDirectory
	//------------------------------
		protected boolean loadMode()
		{	
			try
			{
				if(!parameters.string_exists(strings[41])){failureReason = strings[79]; failed = true; return false;}
				try
				{
					mode = parameters.string_get(strings[41]);
					// Any value that does not match the first option case-insensitively is
					// replaced by the second option, so a typo silently selects the second option.
					if(!mode.equalsIgnoreCase(strings[81])){mode = strings[17];};
				}
				catch(Exception e1){throw wrapException(e1);}
				return true;
			}
			catch(Exception e0){ExceptionMonitor.add(e0); failureReason = e0.getMessage(); failed = true; return false;}//end try/catch
		};//end loadMode
	//------------------------------
		protected boolean loadGridSize()
		{	
			try
			{
				if(!parameters.string_exists(strings[77])){failureReason = strings[15]; failed = true; return false;}
				try
				{
					gridSize = parameters.string_get(strings[9]);
					// Any value other than the first accepted size falls back to the second, so
					// the later conversion only ever sees one of these two names.
					if(!gridSize.equalsIgnoreCase(strings[8]))
						{gridSize = strings[84];};
				}
				catch(Exception e1){throw wrapException(e1);}
				// The same bin size is used for both grid axes, and addCell later relies on that
				// bin size when it converts positions to grid numbers.
				double bin = Pecos.gridSize(gridSize);
				grid.setBinSize(bin,bin);
				return true;
			}
			catch(Exception e0){ExceptionMonitor.add(e0); failureReason = e0.getMessage(); failed = true; return false;}//end try/catch
		};//end loadGridSize
	//------------------------------
		protected boolean checkInputFile()
			{
				try
				{
					// The path must exist as a file; a missing parameter and a missing file each
					// get their own failure message.
					if(!parameters.string_exists(strings[24])){failureReason = strings[6]; failed = true; return false;};
					inputFile = parameters.string_get(strings[61]);
					if(!Tools_FileSystem.exists_file(inputFile)){failureReason = strings[74]; failed = true; return false;};
					return true;
				}
				catch(Exception e){ExceptionMonitor.add(e); failureReason = e.getMessage(); failed = true; return false;}//end try/catch
			};//end checkInputFile
	//------------------------------
		protected boolean loadRunSuffix()
		{
			try
			{
				if(!parameters.string_exists(strings[48])){failureReason = strings[70]; failed = true; return false;};
				runSuffix = parameters.string_get(strings[75]);
				// At least two characters are required, so a suffix of "a" fails while "ab"
				// passes.
				if(runSuffix.length() > 1){;}
				else{failureReason = strings[1]; failed = true; return false;};
				return true;
			}
			catch(Exception e0){ExceptionMonitor.add(e0); failureReason = e0.getMessage(); failed = true; return false;}//end try/catch
		};//end loadRunSuffix
	//----------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------
	//******************************
	//EXECUTE
	//******************************
		@Override
		public boolean execute(IProgressMonitor monitor)
		{
			try
			{
				// The order matters: runSuffix must be loaded before checkInputDirectory builds
				// outputDir, and outputDir must exist before createTables makes the trace
				// directory.
				if(!loadGridSize()){return false;};
				if(!loadMode()){return false;};
				if(!checkInputFile()){return false;};
				if(!loadRunSuffix()){return false;};
				if(!checkInputDirectory()){return false;};
				if(!createTables()){return false;};

				// Returns nothing. Errors inside it are logged and execution continues with
				// whatever rows were read before the failure.
				readInputFile(monitor);

				//OUTPUT DIRECTORIES----------------------------------
					String subDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir,strings[64]);
					String dataDir = Tools_FileSystem.confirmSubDirectoryExists(subDir,strings[40]);
				//INPUT TABLES----------------------------------------
					pathTable.saveToPath(outputDir);
					segmentTable.saveToPath(outputDir);
					binTable.saveToPath(outputDir);
					textTable.saveToPath(outputDir);
				//SPATIAL TABLES--------------------------------------
					nodeTable.saveToPath(dataDir);
					cellTable.saveToPath(dataDir);
					String tableDir = outputDir + strings[76];
					// Input tables and spatial tables are exported to two separate table sources.
					// Each table is created first and then has its rows exported starting at row
					// 0.
					DatabaseConnection tables = JdbcTypeHelper.createTableSource(strings[65],false,tableDir);
					tables.createTable(pathTable);
					tables.exportRows(pathTable,0);
					tables.createTable(segmentTable);
					tables.exportRows(segmentTable,0);
					tables.createTable(binTable);
					tables.exportRows(binTable,0);
					tables.createTable(textTable);
					tables.exportRows(textTable,0);
				//SPATIAL TABLES--------------------------------------
					String mdPath = dataDir + strings[71];
					tables = JdbcTypeHelper.createTableSource(strings[20],false,mdPath);
					// The elapsed milliseconds for creating and exporting the node and cell tables
					// are printed to standard output.
					long t1 = System.currentTimeMillis();
					tables.createTable(nodeTable);
					tables.exportRows(nodeTable,0);
					tables.createTable(cellTable);
					tables.exportRows(cellTable,0);
					long t2 = System.currentTimeMillis();
					System.out.println(strings[44] + Long.toString(t2-t1));
				//WRITE TRACES----------------------------------------
					writeTraceTable(monitor);
				//SAVE GRID OBJECT------------------------------------
					tableDir = outputDir + strings[62];
					// The grid's bin size was set in loadGridSize, and addCell used this same
					// object for its grid numbers.
					grid.save(tableDir);
					ParameterTree dir = new ParameterTree();
				//-----------------------------------------------------
					Date date = new Date();
					String dateString = date.toString();
					dir.string_put(strings[9],gridSize);
					dir.string_put(strings[91],mode);
					dir.bool_put(strings[39],false);
					dir.bool_put(strings[92],true);
					dir.bool_put(strings[63],true);
					// Row counts and traceCount are read after writeTraceTable, so the summary
					// reflects the traces that were actually created.
					dir.int_put(strings[33],nodeTable.row_count());
					dir.int_put(strings[42],cellTable.row_count());
					dir.int_put(strings[23],traceCount);
					dir.string_put(strings[55],strings[34]);
					dir.string_put(strings[72],dateString);
					tableDir = outputDir + strings[56];
					dir.save(tableDir);
			//------------------------------------------------------------------------------------
				return true;
			}
			catch(Exception e){ExceptionMonitor.add(e); failureReason = e.getMessage(); failed = true; return false;}//end try/catch
		};//end execute
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
	//******************************
	//INSERT TRACE
	//******************************
		protected void addCell(int inRow, int inCol, int outRow, int outCol)
		{
			// Creates one trace row linking the node at (inRow, inCol) with the cell at (outRow,
			// outCol). The trace is placed at the midpoint of the two positions, converted to grid
			// numbers. Rows are buffered in traceRows and pushed to traceTable in batches.
			try
			{
				// If either pair has no matching row, nothing is recorded and neither counter
				// moves.
				if(!nodePairLookup.containsKey(inRow, inCol)){return;};
				if(!cellPairLookup.containsKey(outRow, outCol)){return;};

				int nodeMap = nodePairLookup.get(inRow, inCol);
				int cellMap = cellPairLookup.get(outRow, outCol);

				int nodeID = nodeTable.getInt(nodeMap, nodeKey);
				int cellID = cellTable.getInt(cellMap, cellKey);

				double lon1 = nodeTable.getDouble(nodeMap, nodeLon);
				double lat1 = nodeTable.getDouble(nodeMap, nodeLat);
				double lon2 = cellTable.getDouble(cellMap, cellX);
				double lat2 = cellTable.getDouble(cellMap, cellY);
				// The midpoint of the node and the cell is used; for example, longitudes 10.0 and
				// 12.0 give 11.0.
				lon1 = 0.5 * (lon1+lon2);
				lat1 = 0.5 * (lat1+lat2);

				// setWorldLocation updates the grid's inlineNumber and crosslineNumber, which are
				// then read as the trace's two grid coordinates.
				grid.setWorldLocation(lon1, lat1);
				int p = grid.inlineNumber;
				int q = grid.crosslineNumber;
				
				// traceIndex is incremented before use, so after the reset to 999 the first key is
				// 1000 and traceIndex stays 999 ahead of traceCount.
				traceIndex++;
				traceCount++;
				int i1 = traceRows.row_increment();
				traceRows.putInt(i1, traceKey, traceIndex);
				traceRows.putInt(i1, traceNode, nodeID);
				traceRows.putInt(i1, traceCell, cellID);
				traceRows.putInt(i1, traceGridX, p);
				traceRows.putInt(i1, traceGridY, q);
				// Elevation is always written as -9999.
				traceRows.putFloat(i1, traceElev, -9999.0F);

				//FLUSH BUFFERED ROWS TO THE TRACE TABLE
				if(traceRows.row_count() > 5000)
				{
					// The buffer is flushed once it holds more than 5000 rows, that is at 5001,
					// and then emptied. Any remainder is flushed by writeTraceTable.
					traceTable.appendTable(traceRows);
					traceRows.row_clear(false);
				};
			}
			catch(Exception e){ExceptionMonitor.add(e);};//end try/catch
		};//end addCell
	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
		protected void writeTraceTable(IProgressMonitor monitor)
		{
			// Builds the (column, row) lookups, then walks every path row against every segment
			// row with the same id and calls addCell for each stepped pair of positions. Finally
			// it flushes the buffer and closes the trace table. Whenever diagnostics is non-null,
			// each loop stops after its first pass. Exceptions are logged and are not returned to
			// execute.
			String[] diagnostics = Diagnostics.getState();
			try
			{
			//BUILD SPATIAL NODE CELL LOOKUPS-----------------------------------------------------------
				monitor.setMessage_Level1(strings[11]);
				
				// Counters are reset here so that trace keys restart at 1000 and traceCount covers
				// only this run.
				traceIndex = 999;
				traceCount = 0;
				for(int i=0; i<nodeTable.row_count(); i++)
				{	
					int col = nodeTable.getInt(i, nodeCol);
					int row = nodeTable.getInt(i, nodeRow);
					// The key is (column id, row index) and the value is the table row position i,
					// which addCell later uses to read the node's id and position.
					try{nodePairLookup.put(i+0, col, row);}
					catch(Exception e5){throw wrapException(e5);};
					if(diagnostics == null) continue;
					break;
				};//end for i rows
				for(int i=0; i<cellTable.row_count(); i++)
				{
					int col = cellTable.getInt(i, cellCol);
					int row = cellTable.getInt(i, cellRow);
					try{cellPairLookup.put(i+0, col, row);}
					catch(Exception e5){throw wrapException(e5);};
					if(diagnostics == null) continue;
					break;
				};//end for i rows
			//-------------------------------------------------------------------------------------------
			//CONNECT PATH NODES TO SEGMENT CELLS--------------------------------------------------------
				for(int i=0; i<pathTable.row_count(); i++)
				{
					// For example, row 50 of 200 reports 25.0 percent.
					double perc = (100.0 * i)/(double)pathTable.row_count();
					monitor.setPercentDone(perc);
					int pathID = pathTable.getInt(i, pathKey);
					int pathX = pathTable.getInt(i, this.pathX);
					int min = pathTable.getInt(i, this.pathMin);
					int max = pathTable.getInt(i, this.pathMax);
					float v1 = pathTable.getFloat(i, this.pathValue);
					// The step is rounded and held to at least 1, so a value of 2.6 steps by 3 and
					// a value of 0.3 steps by 1. This keeps the k loop from running forever.
					int value1 = Math.round(v1);
					value1 = Math.max(value1, 1);
					// Every segment row is scanned for every path row, so the work grows with the
					// product of the two row counts.
					for(int j=0; j<segmentTable.row_count(); j++)
					{
						int segmentID = segmentTable.getInt(j, segmentKey);
						try
						{
							if(diagnostics != null) break;
							// Only segments whose id equals the path's id are paired. The path id
							// came from the most recent path marker in the input file.
							if(segmentID != pathID) continue;
						}
						catch(Exception e5){throw wrapException(e5);};

						int segmentX = segmentTable.getInt(j, this.segmentX);
						int segmentY1 = segmentTable.getInt(j, this.segmentY);
						int segmentY2 = segmentTable.getInt(j, this.segmentZ);
						float v2 = segmentTable.getFloat(j, this.segmentValue);
						int value2 = Math.round(v2);
						value2 = Math.max(value2, 1);

						// For example, min 10, max 20 and step 5 give k = 10, 15 and 20. With
						// segmentY1 0, segmentY2 4 and step 2, m = 0, 2 and 4, so this makes 9
						// addCell calls.
						for(int k=min; k<=max; k=k+value1)
						{
							if(diagnostics != null) break;
							for(int m=segmentY1; m<=segmentY2; m=m+value2)
							{
								addCell(pathX, k, segmentX, m);
								if(diagnostics != null) break;
							};//end for m collumn
						};//end for k row
					};//end for j segments

					// Because traceIndex runs 999 ahead of the trace count, this is the number of
					// traces made so far; a traceIndex of 1002 gives 3.
					int trace = 1+traceIndex-1000;
					String name = String.format(strings[25],trace);
					System.out.println(name);
					monitor.setMessage_Level2(name);
					if(diagnostics != null) break;
				};//end for i rows
			//-------------------------------------------------------------------------------------------
				try
				{
					// Writes out the rows still buffered after the last flush in addCell, so no
					// trace is lost when the total is not a multiple of the batch size.
					if(traceRows.row_count() > 0)
					{
						traceTable.appendTable(traceRows);
						traceRows.row_clear(false);
					};	
				}
				catch(Exception e5){throw wrapException(e5);};

				// Appending must be finished before the reference is dropped and before the
				// wrapper is built over the same directory.
				traceTable.finishedAppending(null);
				traceTable = null;

				monitor.setMessage_Level1(strings[12]);
				// The wrapper is constructed over the finished trace directory, and the new object
				// is not kept.
				new TraceTable_Huge_Wrapper(traceDir);
			}
			catch(Exception e){ExceptionMonitor.add(e);};//end try/catch
		};//end writeTraceTable
	//----------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------
		protected void readInputFile(IProgressMonitor monitor)
		{
			// Reads the file one line at a time and sends each line, by its first token, to the
			// matching table. A path marker or segment marker sets the id used by the rows that
			// follow it. Line records are expanded into evenly spaced cell or node rows. Any parse
			// error ends the reading for the rest of the file.
			String[] diagnostics = Diagnostics.getState();
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(inputFile));
				ArrayList<String> tokens;
				String nextLine = reader.readLine();
				// Path and segment rows that come before any marker are stored with id -9999.
				int segmentID = -9999;
				int pathID = -9999;
				// Both counters are incremented before use, so the first node id and the first
				// cell id are each 1000, and they keep increasing across all line records.
				int nodeID = 999;
				int cellID = 999;
				// Reading continues only while the inherited started flag is false.
				while(nextLine != null && !started)
				{
					tokens = Tools_Strings.tokenizer(nextLine);
					try
					{
						// Each record type is tested separately against the first token, ignoring
						// case. A line with more tokens than needed still matches, and its extra
						// tokens are ignored.
						if(tokens.size() >= 6)
				 		{
							if(tokens.get(0).equalsIgnoreCase(strings[80]) == true)
							{
								int id = Integer.parseInt(tokens.get(1));
								int indexX = Integer.parseInt(tokens.get(2));
								int indexY = Integer.parseInt(tokens.get(3));
								float v = Float.parseFloat(tokens.get(4));
								int flag = Integer.parseInt(tokens.get(5));
								int tr = binTable.row_increment();
									binTable.putInt(tr, binKey, id);
									binTable.putInt(tr, binX, indexX);
									binTable.putInt(tr, binY, indexY);
									binTable.putFloat(tr, binValue, v);
									binTable.putInt(tr, binFlag, flag);
							};//end if bin row
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						if(tokens.size() >= 7)
				 		{
							if(tokens.get(0).equalsIgnoreCase(strings[86]) == true)
							{
								int id = Integer.parseInt(tokens.get(1));
								int indexX = Integer.parseInt(tokens.get(2));
								int indexY = Integer.parseInt(tokens.get(3));
								float v = Float.parseFloat(tokens.get(4));
								int flag = Integer.parseInt(tokens.get(5));
								String label = tokens.get(6);
								int tr = textTable.row_increment();
									textTable.putInt(tr, textKey, id);
									textTable.putInt(tr, textX, indexX);
									textTable.putInt(tr, textY, indexY);
									textTable.putFloat(tr, textValue, v);
									textTable.putInt(tr, textFlag, flag);
									textTable.putString(tr, textLabel, label);
							};//end if text row
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						if(tokens.size() >= 2)
						{
							if(tokens.get(0).equalsIgnoreCase(strings[14]) == true)
							{
								// Only the id is kept; it becomes the key of every following path
								// row until the next path marker.
								pathID = Integer.parseInt(tokens.get(1));
							};//end if path row marker
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						if(tokens.size() >= 5)
				 		{
							if(tokens.get(0).equalsIgnoreCase(strings[31]) == true)
							{
								int indexX = Integer.parseInt(tokens.get(1));
								int min = Integer.parseInt(tokens.get(2));
								int max = Integer.parseInt(tokens.get(3));
								float v = Float.parseFloat(tokens.get(4));
								int tr = pathTable.row_increment();
									// The path id comes from the latest marker, not from this row.
									pathTable.putInt(tr, pathKey, pathID);
									pathTable.putInt(tr, pathX, indexX);
									pathTable.putInt(tr, pathMin, min);
									pathTable.putInt(tr, pathMax, max);
									pathTable.putFloat(tr, pathValue, v);
							};//end if path row
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						if(tokens.size() >= 2)
						{
							if(tokens.get(0).equalsIgnoreCase(strings[30]) == true)
							{
								// The id becomes the key of every following segment row until the
								// next segment marker.
								segmentID = Integer.parseInt(tokens.get(1));
							};//end if segment row marker
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						if(tokens.size() >= 5)
				 		{
							if(tokens.get(0).equalsIgnoreCase(strings[32]) == true)
							{
								int indexX = Integer.parseInt(tokens.get(1));
								int indexY1 = Integer.parseInt(tokens.get(2));
								int indexY2 = Integer.parseInt(tokens.get(3));
								float v = Float.parseFloat(tokens.get(4));
								int tr = segmentTable.row_increment();
									segmentTable.putInt(tr, segmentKey, segmentID);
									segmentTable.putInt(tr, segmentX, indexX);
									segmentTable.putInt(tr, segmentY, indexY1);
									segmentTable.putInt(tr, segmentZ, indexY2);
									segmentTable.putFloat(tr, segmentValue, v);
							};//end if segment row
						};//end if size
					}
					catch(Exception e10){throw wrapException(e10);};
					try
					{
						// A line record gives a line id, a start row, an end row, a row step, two
						// end positions and an elevation. It is expanded into cell rows spaced
						// every rowStride rows.
						if(tokens.size() >= 10)
						{
							if(tokens.get(0).equalsIgnoreCase(strings[49]) == true)
							{
								int id = Integer.parseInt(tokens.get(1));
								int startRow = Integer.parseInt(tokens.get(2));
								int endRow = Integer.parseInt(tokens.get(3));
								float n = Float.parseFloat(tokens.get(4));
								int rowStride = Math.round(n);
								rowStride = Math.max(rowStride, 1);
								double lon1 = Double.parseDouble(tokens.get(5));
								double lat1 = Double.parseDouble(tokens.get(6));
								double lon2 = Double.parseDouble(tokens.get(7));
								double lat2 = Double.parseDouble(tokens.get(8));
								double elev = Double.parseDouble(tokens.get(9));
								double m = 0;
								double n1 = 0;
								// When endRow is not greater than startRow, both slopes stay zero,
								// so every generated point sits at (lon1, lat1).
								if(endRow > startRow)
								{
									m = (lon2 - lon1)/(double)(endRow - startRow);
									n1 = (lat2 - lat1)/(double)(endRow - startRow);
								};//end if
								//INTERPOLATE ALONG THE LINE EVERY rowStride ROWS
								int divs = 1 + ((endRow - startRow)/rowStride);
								for(int j=0; j<divs; j++)
								{
									cellID++;
									int indexRow = startRow + j*rowStride;
									// Position is linear in the row offset, so row 4 on a 0-to-10
									// line lies 40 percent of the way from the first end position
									// to the second.
									double x = lon1 + m*(indexRow-startRow);
									double y = lat1 + n1*(indexRow-startRow);
									int tr = cellTable.row_increment();
									try
									{
										cellTable.putInt(tr, cellKey, cellID);
										cellTable.putInt(tr, cellRow, indexRow);
										// The line id goes into the column field, so the lookup
										// key used later in writeTraceTable is (line id, row).
										cellTable.putInt(tr, cellCol, id);
										cellTable.putInt(tr, cellFlag, 1);
										cellTable.putDouble(tr, cellX, x);
										cellTable.putDouble(tr, cellY, y);
										cellTable.putDouble(tr, cellZ, elev);
										// With diagnostics non-null, only the first point of each
										// line is generated.
										if(diagnostics == null) continue;
										break;
									}
									catch(Exception e5){throw wrapException(e5);}
								};//end for row divs
							};//end if line
						};//end if size
						try
						{
							if(tokens.size() >= 10)
							{
								// Same layout and interpolation as the cell record above, but the
								// points become node rows numbered from nodeID.
								if(tokens.get(0).equalsIgnoreCase(strings[82]) == true)
								{
									int id = Integer.parseInt(tokens.get(1));
									int startRow = Integer.parseInt(tokens.get(2));
									int endRow = Integer.parseInt(tokens.get(3));
									float n = Float.parseFloat(tokens.get(4));
									int rowStride = Math.round(n);
									rowStride = Math.max(rowStride, 1);
									double lon1 = Double.parseDouble(tokens.get(5));
									double lat1 = Double.parseDouble(tokens.get(6));
									double lon2 = Double.parseDouble(tokens.get(7));
									double lat2 = Double.parseDouble(tokens.get(8));
									double elev = Double.parseDouble(tokens.get(9));
									double m = 0;
									double n1 = 0;
									if(endRow > startRow)
									{
										m = (lon2 - lon1)/(double)(endRow - startRow);
										n1 = (lat2 - lat1)/(double)(endRow - startRow);
									};//end if
									int divs = 1 + ((endRow - startRow)/rowStride);
									for(int j=0; j<divs; j++)
									{
										nodeID++;
										int indexRow = startRow + j*rowStride;
										double x = lon1 + m*(indexRow-startRow);
										double y = lat1 + n1*(indexRow-startRow);
										int tr = nodeTable.row_increment();
										try
										{
											nodeTable.putInt(tr, nodeKey, nodeID);
											nodeTable.putInt(tr, nodeRow, indexRow);
											// As with cells, the node's column holds the line id,
											// which pairs with the path rows' x index in addCell.
											nodeTable.putInt(tr, nodeCol, id);
											nodeTable.putInt(tr, nodeFlag, 1);
											nodeTable.putDouble(tr, nodeLon, x);
											nodeTable.putDouble(tr, nodeLat, y);
											nodeTable.putDouble(tr, nodeElev, elev);
											if(diagnostics == null) continue;
											break;
										}
										catch(Exception e5){throw wrapException(e5);}
									};//end for row divs
								};//end if line
							};//end if size
						}
						catch(Exception e10){throw wrapException(e10);};
					}
					catch(Exception e5){throw wrapException(e5);};
					// With diagnostics non-null, the while loop ends after the first line.
					nextLine = reader.readLine();
					if(diagnostics == null) continue; break;
				};//end while
				reader.close();
			}
			catch(Exception e){ExceptionMonitor.add(e);};//end try/catch
		};//end readInputFile
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
		private static Exception wrapException(Exception e)
		{
			// Returns the same exception unchanged, so each inner rethrow reaches the outer catch
			// with its original message.
			return e;
		};//end wrapException
//----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------
		private static final String[] strings;
		/**
		 * Builds the 93-entry strings table used for every name and message in the class. Parts of
		 * a packed text are cut one after another, and each part's length is given by the
		 * character just before it. The first part of each text has a fixed length. Every
		 * character is XORed with the current key combined with a mask chosen by the character's
		 * position modulo seven.
		 */
		static
		{
			String[] decoded = new String[93];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			char partLength = '\n';
			int offset = -1;
			outer: while(true)
			{
				// When there is no packed text left to read, the table is published as built.
				if(packedLength == 0) { strings = decoded; break outer; }
				int key = 29;
				offset++;
				// The offset is advanced past the length character before the part is cut, so each
				// substring covers only the part's characters.
				String part = packed.substring(offset, offset + partLength);
				int pass = -1;
				while(true)
				{
					char[] chars = part.toCharArray();
					int charCount = chars.length;
					int j = 0;
					while(true)
					{
						if(charCount <= j)
						{
							String value = new String(chars).intern();
							switch(pass)
							{
								case 0:
								{
									decoded[count++] = value;
									// In the second pass, the loop stays inside the inner loops:
									// the next length is read and the switch is exited, so the
									// code below cuts and decodes the next part with the second
									// key.
									if((offset += partLength) < packedLength)
									{
										partLength = packed.charAt(offset);
										break;
									}
									strings = decoded;
									break outer;
								}
								default:
								{
									// In the first pass, the next part is handled by restarting
									// the outer loop, which resets the key to its first value.
									decoded[count++] = value;
									if((offset += partLength) < packedLength)
									{
										partLength = packed.charAt(offset);
										continue outer;
									}
									// When the first text runs out, the decoder switches to a
									// second text with its own first-part length. The code after
									// the switch starts that text with the second key.
									packed = "";
									packedLength = "".length();
									partLength = '\t';
									offset = -1;
									break;
								}
							};//end switch(passes)
							key = 12;
							offset++;
							part = packed.substring(offset, offset + partLength);
							pass = 0;
							break;
						};
						int mask;
						// The mask repeats every seven characters, so characters 0 and 7 of a part
						// use the same mask.
						switch(j % 7)
						{
							case 0: {mask = 110; break;}
							case 1: {mask = 89; break;}
							case 2: {mask = 36; break;}
							case 3: {mask = 123; break;}
							case 4: {mask = 81; break;}
							case 5: {mask = 76; break;}
							default: {mask = 34; break;}
						};
						// XOR with the same value undoes itself, so each character is restored
						// using the key of its pass and the mask for its position.
						chars[j] = (char)(chars[j] ^ (key ^ mask));
						j++;
					};
				}
			};
		};
}
