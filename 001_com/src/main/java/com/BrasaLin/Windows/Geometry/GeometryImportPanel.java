/*
 * Builds a two-pane Swing panel that keeps several persisted file lists and merges geometry from
 * ASCII tables into the trace headers of SEG-Y files, writing one combined output file. The left
 * pane's lists are saved into the project parameters whenever any list changes. The right pane
 * holds the output path, the progress bar and the result tables. Pressing process runs runImport,
 * which loads three tables through loadTable, joins the shot and receiver tables to the cross
 * table, and then streams traces in batches. For each trace it calls matchTrace, which uses
 * writeHeaderFields and the scale factors set by updateScaleFactors. Traces that find no match are
 * counted and listed in an output table.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class GeometryImportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener 
{
	/**
	 * Fills STRINGS in up to two passes over packed text. Each pass has its own source, XOR key
	 * and first segment length, and each segment becomes one entry, stored in order.
	 */
	static 
	{ 
		String strings[] = new String[48];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char segmentLength = '\023'; //19
		int position = -1;
		int key = 124;
		boolean secondPart = false;
		
		// the first segment length is fixed, every following length is the character after the previous segment
		while(length > 0)
		{ 
			// Steps past the length character that ended the previous segment. On the first
			// iteration it moves from -1 to 0.
			position++;
			char chars[] = encoded.substring(position, position + segmentLength).toCharArray();
			
			// Each character is XORed with the pass key and with one of seven mask characters,
			// chosen by its index modulo 7. Index 9, for example, takes the mask for case 2.
			// Because XOR undoes itself, the same key and mask pair maps each character back and
			// forth.
			for(int index = 0; index < chars.length; index++)
			{ 
				char mask;
				switch(index % 7)
				{ 
					case 0:
						mask = '+'; //43
						break;

					case 1:
						mask = 'N'; //78
						break;

					case 2:
						mask = 'r'; //114
						break;

					case 3:
						mask = 'N'; //78
						break;

					case 4:
						mask = '('; //40
						break;

					case 5:
						mask = '1'; //49
						break;

					default:
						mask = 'H'; //72
						break;
				}
				chars[index] = (char)(chars[index] ^ key ^ mask);
			}
			
			// count keeps running across both passes, so the second pass's entries follow the
			// first pass's entries in the 48-slot array.
			strings[count++] = new String(chars).intern();
			
			// Moves position to the character just after the segment, which holds the next
			// segment's length. With the first length of 19, characters 0 to 18 are decoded,
			// position becomes 19, the length is read there, and the next iteration starts at 20.
			if((position += segmentLength) < length)
			{
				segmentLength = encoded.charAt(position);
				continue;
			}
			
			// The second pass reaching its end finishes the loop. Otherwise the state is reset for
			// the second pass, with key 75 and a first segment length of 4.
			if(secondPart)
			{
				break;
			}
			
			encoded = "";
			length = encoded.length();
			segmentLength = '\004'; //4
			position = -1;
			key = 75;
			secondPart = true;
		}
		
		STRINGS = strings;
	}
	
	
	/**
	 * Sets defaults before any widget is built. The scale factors start at 1 with a scalar of 0.
	 * The scalar offsets 70 and 68 are byte positions relative to the start of each trace header,
	 * where matchTrace writes the shot and receiver scalars. Widget construction is wrapped so
	 * that any failure is recorded by ExceptionMonitor rather than thrown to the caller.
	 */
	public GeometryImportPanel(com.BrasaLin.Geometry.GeometryIndex project_) 
	{ 
		super(JSplitPane.HORIZONTAL_SPLIT); 
		
		processButton = new JButton(STRINGS[24]); 
		errorLabel = new JLabel(STRINGS[17]);
		summaryLabel = new JLabel(STRINGS[47]);
		lastMessage = "";
		
		shotFileIds = new HashMap_Integers<String>();
		receiverFileIds = new HashMap_Integers<String>();
		crossFileIds = new HashMap_Integers<String>();
		
		shotScale = 1.0;
		shotScalarValue = 0;
		shotScalarOffset = 70;
		
		receiverScale = 1.0;
		receiverScalarValue = 0;
		receiverScalarOffset = 68;
		
		shotFormat = null;
		receiverFormat = null;
		
		currentFileName = "";
		currentTraceIndex = 0;

		missingCount = 0;
		missingShotCount = 0;
		missingReceiverCount = 0;

		try 
		{ 
			// project must be set before the panels are built, because both build methods read
			// stored parameters from it.
			project = project_;
			
			leftLayout = LinearLayoutWidget.vert(3, null); 
			rightLayout = LinearLayoutWidget.vert(3, null); 

			buildLeftPanel(); 
			buildRightPanel(); 

			setLeftComponent(leftLayout);
			setRightComponent(rightLayout);
		} 
		catch(Exception e) 
		{ 
			ExceptionMonitor.add(e); 
		} 
	} 
	
	
	/**
	 * Lays out the output file row, the process and progress grid, and six result tabs. The tables
	 * behind those tabs are replaced by runImport on each run.
	 */
	protected void buildRightPanel() 
	{ 
		try 
		{ 
			LinearLayoutWidget layout = rightLayout.createVertical(3, STRINGS[14], 0);
			
			layout.createLabel(STRINGS[10], 2, 0); 

			LinearLayoutWidget layout2 = layout.createHorizontal(0, null, 0); 

			layout2.addComponent(new JLabel(STRINGS[31]), 0); 
			layout2.addComponent(outputPathField, 10);
			browseButton = layout2.createButton(STRINGS[36], this, 0);
			
			// Pre-fills the output path from a stored parameter, falling back to an empty string.
			String outputPath = project.getParameters().string_get(STRINGS[19], "");
			outputPathField.setText(outputPath);
			
			GridLayoutWidget grid = layout.createGridLayoutWidget(0, 0);

			grid.addSimple(0, processButton, progressBar);
			grid.addSimple(1, new JLabel(" "), errorLabel);
			grid.addSimple(2, new JLabel(" "), summaryLabel);

			// Only the process button is wired here. The browse button gets this listener through
			// createButton.
			processButton.addActionListener(this);

			JTabbedPane tabbedPane = new JTabbedPane();

			shotTablePanel = new TableWidget();
			receiverTablePanel = new TableWidget();
			crossTablePanel = new TableWidget();

			shotGeometryPanel = new TableWidget();
			traceGeometryPanel = new TableWidget();
			outputTablePanel = new TableWidget();

			tabbedPane.addTab(STRINGS[6], shotTablePanel);
			tabbedPane.addTab(STRINGS[35], receiverTablePanel);
			tabbedPane.addTab(STRINGS[1], crossTablePanel);
			tabbedPane.addTab(STRINGS[29], shotGeometryPanel);
			tabbedPane.addTab(STRINGS[4], traceGeometryPanel);
			tabbedPane.addTab(STRINGS[38], outputTablePanel);

			rightLayout.addComponent(tabbedPane, 11);
		} 
		catch(Exception e) 
		{ 
			ExceptionMonitor.add(e); 
		} 
	} 


	/**
	 * Creates four file-list tabs. Each one loads its names from its own parameter key and reports
	 * changes back to this panel through handleGenericObjectListener. Only the shot list allows
	 * selecting several files at once.
	 */
	protected void buildLeftPanel() 
	{ 
		try 
		{ 
			JTabbedPane tabbedPane = new JTabbedPane();

			shotListPanel = new FileListPanel(STRINGS[3]);
			shotListPanel.getListener().addListener(this);
			shotListPanel.multiSelect = true;
			shotListPanel.readOnly = false;
			
			ArrayList<String> shotFiles = project.getParameters().stringList_get(STRINGS[7]);
			shotListPanel.setFileNames(shotFiles, false);
			
			tabbedPane.addTab(STRINGS[23], shotListPanel);

			receiverListPanel = new FileListPanel(STRINGS[8]);
			receiverListPanel.getListener().addListener(this);
			receiverListPanel.multiSelect = false;
			receiverListPanel.readOnly = false;
			
			shotFiles = project.getParameters().stringList_get(STRINGS[26]);
			receiverListPanel.setFileNames(shotFiles, false);
			
			tabbedPane.addTab(STRINGS[13], receiverListPanel);

			crossListPanel = new FileListPanel(STRINGS[27]);
			crossListPanel.getListener().addListener(this);
			crossListPanel.multiSelect = false;
			crossListPanel.readOnly = false;
			
			shotFiles = project.getParameters().stringList_get(STRINGS[12]);
			crossListPanel.setFileNames(shotFiles, false);
			
			tabbedPane.addTab(STRINGS[5], crossListPanel);

			sourceListPanel = new FileListPanel(STRINGS[21]);
			sourceListPanel.getListener().addListener(this);
			sourceListPanel.multiSelect = false;
			sourceListPanel.readOnly = false;
			
			shotFiles = project.getParameters().stringList_get(STRINGS[0]);
			sourceListPanel.setFileNames(shotFiles, false);
			
			tabbedPane.addTab(STRINGS[32], sourceListPanel);

			leftLayout.addComponent(tabbedPane, 10);
		} 
		catch(Exception e) 
		{ 
			ExceptionMonitor.add(e); 
		} 
	} 


	/**
	 * Called on any change in any of the four list panels. It writes all four lists back, not just
	 * the one that changed, and then saves the project settings, so the stored lists always match
	 * the panels.
	 */
	public void handleGenericObjectListener(Object obj, Object arg) 
	{ 
		try 
		{ 
			project.getParameters().stringList_put(STRINGS[7], shotListPanel.getFileNames()); 
			project.getParameters().stringList_put(STRINGS[26], receiverListPanel.getFileNames()); 
			project.getParameters().stringList_put(STRINGS[12], crossListPanel.getFileNames()); 
			project.getParameters().stringList_put(STRINGS[0], sourceListPanel.getFileNames());
			
			project.saveSettings();
		} 
		catch(Exception e) 
		{ 
			ExceptionMonitor.add(e); 
		}
	} 
	
	
	/**
	 * Both branches are checked independently. An event from any other source does nothing.
	 */
	@Override
    public void actionPerformed(ActionEvent e) 
	{ 
		try 
		{
			if( e.getSource() == browseButton ) 
			{
				// A null result, for example from a cancelled chooser, leaves the current path
				// unchanged.
				String fileName = Tools_Chooser.getSaveFileName(STRINGS[34]);
				if( fileName != null )
				{ 
					outputPathField.setText(fileName); 
				}
			}

			if( e.getSource() == processButton ) 
			{
				runImport();
			}
		}
		catch(Exception ee) 
		{ 
			ExceptionMonitor.add(ee);
		}
    }
	
	
	/**
	 * Builds an in-memory table whose columns come from the ASCII format stored under paramName.
	 * It then appends two integer columns: the source file id and the 1-based line number within
	 * that file. For each listed file that exists, every line starting with asciiLinePrefix is
	 * parsed into the table. Returns null if any step throws, after recording the exception.
	 */
	protected Table_Abstract loadTable(String paramName, String fileListParamName, String asciiLinePrefix, HashMap_Integers<String> fileIdMap) 
	{ 
		// The mode is read once. A non-zero mode stops the scan early at several points and
		// returns whatever rows were read so far.
		int mode = GeometryTabs.getMode();
		
		try 
		{ 
			Table_Abstract table = new Table_Memory();
			table.setName(paramName);
			
			com.BrasaLin.Windows.ASCII.AsciiFormat asciiFormat = project.loadAsciiFile(paramName);
			asciiFormat.fillTable(table);
			
			int fileIdColumn = table.column_append(STRINGS[30], DataType.Int);
			int traceColumn = table.column_append(STRINGS[39], DataType.Int);

			ArrayList<String> strList = project.getParameters().stringList_get(fileListParamName);
			String fileName;
			int fileId = 1;
			
			for(Iterator<String> it = strList.iterator(); it.hasNext(); ) 
			{ 
				fileName = it.next();
				
				try 
				{ 
					// With a non-zero mode, the table is returned before any file is read.
					if(mode != 0) return table; 
					// Missing files are skipped without getting an id, so ids stay consecutive
					// over the files that exist. Three listed files with the middle one missing
					// give ids 1 and 2.
					if(!Tools_FileSystem.exists_file(fileName))
					{ 
						continue; 
					} 
				}
				catch(Exception e) 
				{ 
					throw e; 
				} 
				
				// Records the file's id in the caller's map. runImport passes this map to
				// TableJoiner.
				fileIdMap.put(fileName, fileId);
				
				new File(fileName);
				BufferedReader reader = new BufferedReader(new FileReader(fileName));
				
				int lineNumber = 1; 
				String line = reader.readLine();
				
				while(line != null) 
				{
					boolean lineMatches = line.startsWith(asciiLinePrefix);
					if(mode != 0) break; 

					if(lineMatches)
					{ 
						// The row written to next is taken as the last row, row_count minus 1, so
						// parseLine is expected to append exactly one row per call.
						asciiFormat.parseLine(table, line, 0);
						
						int rowIndex = table.row_count();
						table.putInt(rowIndex - 1, fileIdColumn, fileId);
						// lineNumber counts every line read, matching or not. A match on the third
						// line of a file stores 3 even if the first two lines were skipped.
						table.putInt(rowIndex - 1, traceColumn, lineNumber);
					} 

					line = reader.readLine();
					lineNumber++;
					
					if(mode != 0)
					{
						break;
					}
				}
				
				reader.close();
				fileId++;
				
				if(mode != 0) 
				{ 
					break; 
				} 
			}
			
			try 
			{ 
				// Reports on standard output how many rows were loaded for this table.
				System.out.println(String.format(STRINGS[22], paramName, table.row_count()));
			} 
			catch(Exception e) 
			{
				throw e; 
			} 
			
			return table;
		} 
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
		} 
		
		return null;
	} 


	/**
	 * Turns the stored exponent for shots and for receivers into a coordinate multiplier and the
	 * matching negative header scalar. Exponent 1, 2 or 3 gives 10, 100 or 1000, with a scalar of
	 * -10, -100 or -1000. Any other value, including the default 0, leaves a multiplier of 1 and a
	 * scalar of 0. Exponent 2 turns a coordinate of 123.45 into 12345 and writes -100 as the
	 * scalar.
	 */
	protected void updateScaleFactors() 
	{ 
		try 
		{ 
			int shotScaleExponent = project.getParameters().int_get(STRINGS[9], 0);
			int receiverScaleExponent = project.getParameters().int_get(STRINGS[40], 0);

			try 
			{ 
				// The receiver pair is reset before the three checks, so a previous run's factor
				// does not survive when the exponent is now out of range.
				receiverScale = 1;
				receiverScalarValue = 0;
				
				if(receiverScaleExponent == 1) 
				{
					receiverScale = 10; 
					receiverScalarValue = -10; 
				} 
			}
			catch(Exception e) 
			{ 
				throw e; 
			} 

			try 
			{ 
				if(receiverScaleExponent == 2) 
				{
					receiverScale = 100; 
					receiverScalarValue = -100; 
				} 
			}
			catch(Exception e) 
			{ 
				throw e;
			} 

			try 
			{ 
				if(receiverScaleExponent == 3) 
				{
					receiverScale = 1000; 
					receiverScalarValue = -1000; 
				}
			}
			catch(Exception e) 
			{ 
				throw e; 
			}

			try 
			{
				// The shot pair is reset the same way before its own three checks.
				shotScale = 1;
				shotScalarValue = 0;
				
				if(shotScaleExponent == 1) 
				{
					shotScale = 10; 
					shotScalarValue = -10; 
				} 
			}
			catch(Exception e) 
			{
				throw e; 
			}

			try 
			{ 
				if(shotScaleExponent == 2) 
				{
					shotScale = 100; 
					shotScalarValue = -100; 
				} 
			}
			catch(Exception e) 
			{ 
				throw e; 
			} 
			
			try 
			{ 
				if(shotScaleExponent == 3) 
				{
					shotScale = 1000; 
					shotScalarValue = -1000; 
				} 
			}
			catch(Exception e) 
			{ 
				throw e; 
			} 
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex);
		}
	} 
	
	
	/**
	 * Runs the whole merge. It clears the result tabs, saves the output path and loads the shot,
	 * receiver and cross tables. It joins shot to cross and receiver to cross, and stops with a
	 * red message if either join fails to load. It then opens the readable SEG-Y files and writes
	 * every trace that matchTrace accepts, with its updated header, into one output file.
	 * Exceptions end the run and are recorded.
	 */
	protected void runImport() 
	{ 
		int mode = GeometryTabs.getMode();
		
		try 
		{ 
			RandomAccessFile randomAccessFile;
			errorLabel.setText(" ");
			summaryLabel.setText(" ");

			// Empties all six tabs first, so an early return does not leave tables from a previous
			// run on screen.
			shotTablePanel.getTable().setModel(new DefaultTableModel());
			receiverTablePanel.getTable().setModel(new DefaultTableModel());
			crossTablePanel.getTable().setModel(new DefaultTableModel());
			shotGeometryPanel.getTable().setModel(new DefaultTableModel());
			traceGeometryPanel.getTable().setModel(new DefaultTableModel());
			outputTablePanel.getTable().setModel(new DefaultTableModel());

			String outputPath = outputPathField.getText();
			project.getParameters().string_put(STRINGS[25], outputPath);
			
			project.saveSettings();
			shotTable = loadTable(com.BrasaLin.Geometry.GeometryIndex.pathKey, STRINGS[28], "", shotFileIds);
			receiverTable = loadTable(com.BrasaLin.Geometry.GeometryIndex.fileKey, STRINGS[44], "", receiverFileIds);
			crossTable = loadTable(com.BrasaLin.Geometry.GeometryIndex.countKey, STRINGS[33], "", crossFileIds);

			shotTablePanel.getTable().setModel(new TableModelAdapter(shotTable));
			receiverTablePanel.getTable().setModel(new TableModelAdapter(receiverTable));
			crossTablePanel.getTable().setModel(new TableModelAdapter(crossTable));

			// The shot join must load before the receiver join is attempted. matchTrace uses both:
			// shot groups from the first and row lookup from the second.
			shotReceiverIndex = new com.BrasaLin.Geometry.TableJoiner(shotTable, crossTable, shotFileIds);
			shotGeometryPanel.getTable().setModel(new TableModelAdapter(shotReceiverIndex.getResultTable()));
			
			if(!shotReceiverIndex.isLoaded())
			{ 
				errorLabel.setText(STRINGS[2] + shotReceiverIndex.getErrorMessage()); 
				errorLabel.setForeground(Color.red); 
				
				return; 
			} 

			receiverIndex = new com.BrasaLin.Geometry.TableJoiner(receiverTable, crossTable, receiverFileIds);
			traceGeometryPanel.getTable().setModel(new TableModelAdapter(receiverIndex.getResultTable()));

			if(!receiverIndex.isLoaded())
			{ 
				errorLabel.setText(STRINGS[45] + receiverIndex.getErrorMessage());
				errorLabel.setForeground(Color.red); 
				
				return; 
			} 

			// This table collects one row per unmatched trace. matchTrace fills it through the
			// column indices stored here.
			outputTable = new Table_Memory();
			outputTable.setName(STRINGS[11]);
			
			shotColumn = outputTable.column_append(STRINGS[41], DataType.Int);
			receiverColumn = outputTable.column_append(STRINGS[46], DataType.Int);
			fileNameColumn = outputTable.column_append(STRINGS[20], DataType.Text);
			traceNumberColumn = outputTable.column_append(STRINGS[15], DataType.Int);

			// The scale factors must be current before any header is written, and
			// writeHeaderFields reads them for every trace.
			updateScaleFactors();

			shotFormat = project.loadAsciiFile(STRINGS[13]);
			receiverFormat = project.loadAsciiFile(STRINGS[5]);
			// Binding the formats to the loaded tables fills in the column indices that
			// writeHeaderFields reads from each format item.
			shotFormat.bindColumns(shotTable);
			receiverFormat.bindColumns(receiverTable);

			ArrayList<String> fileList = project.getParameters().stringList_get(STRINGS[18]);
			ArrayList<Segy> segyList = new ArrayList<Segy>();
			int totalTraces = 0;
			
			// Files that fail isFileOK are left out. The total trace count, which sizes the
			// progress bar, covers only the files that remain.
			for(String fileName : fileList) 
			{ 
				Segy segy = new Segy();
				
				try 
				{ 
					segy.setFileName(fileName); 
					if(mode != 0)
					{ 
						return; 
					} 
					
					if(!segy.isFileOK())
					{ 
						continue; 
					} 
				}
				catch(Exception e) 
				{ 
					throw e; 
				} 
				
				segyList.add(segy);
				totalTraces = (int)((long)totalTraces + segy.traceCount());
			}
			
			randomAccessFile = new RandomAccessFile(outputPath, STRINGS[43]);
			if(randomAccessFile == null)
			{ 
				return; 
			}

			// This small placeholder buffer is replaced once the first file's trace size is known.
			ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer outputBuffer = null;
			boolean sameTraceSize = false;
			
			// Traces are read and written in batches of at most 2000, which sets the size of both
			// working buffers.
			int maxTracesPerWrite = 2000;
			int outputOffset = 0;
			int bytesPerTrace = 0;

			byte output[] = null;
			boolean firstFile = true;
			int progress = 0;
			int samplesPerTrace = 0;
			
			progressBar.setMaximum(totalTraces);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			
			byte input[] = null;
			missingShotCount = 0;
			missingCount = 0;
			
			missingReceiverCount = 0;
			int totalInputTraces = 0;
			int totalOutputTraces = 0;
			
			for(Iterator<Segy> fileIt = segyList.iterator(); fileIt.hasNext(); ) 
			{ 
				Segy segy = fileIt.next();
				
				if(mode != 0)
				{ 
					break; 
				} 
				
				// Only the first file supplies the 3200-byte textual and 400-byte binary headers
				// of the output. Its trace size and byte order set the buffer layout for every
				// later file.
				if(firstFile)
				{ 
					byte ebcdicBlock[] = segy.ebcdicBytes();
					byte binaryHeaderBlock[] = segy.headerBytes();
					randomAccessFile.write(ebcdicBlock, 0, 3200);
					randomAccessFile.write(binaryHeaderBlock, 0, 400);
					firstFile = false;
					samplesPerTrace = segy.samplesPerTrace();
					bytesPerTrace = segy.bytesPerTrace();

					int bufferSize = bytesPerTrace * maxTracesPerWrite;
					
					byteBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
					byteBuffer.order(segy.binaryHeader().byteOrder);
					
					// input is the array backing byteBuffer. The header values that matchTrace
					// writes through byteBuffer are therefore already present in input when the
					// trace bytes are copied to output.
					input = byteBuffer.array();
					outputBuffer = ByteBuffer.allocate(bufferSize);
					outputBuffer.order(segy.binaryHeader().byteOrder);
					
					output = outputBuffer.array();
				} 

				try 
				{ 
					// files whose trace size differs from the first file are skipped
					if(segy.bytesPerTrace() == bytesPerTrace)
					{
						sameTraceSize = true;
						
						currentFileName = segy.fileName();
						
						RandomAccessFile segyFile = new RandomAccessFile(segy.fileName(), STRINGS[16]);
						// Reads the 3600 header bytes into the buffer so the file position sits at
						// the first trace. These bytes are overwritten by the first batch.
						segyFile.read(byteBuffer.array(), 0, 3600);
						
						int traceOffset = 0;
						
						// Batches cover the traces in order. For 4500 traces the batches are 0 to
						// 1999, 2000 to 3999 and 4000 to 4499, with the last batch holding 500
						// traces.
						for(; traceOffset < segy.traceCount(); traceOffset += maxTracesPerWrite) 
						{ 
							int endTrace;
							
							try 
							{ 
								endTrace = traceOffset + maxTracesPerWrite - 1;
								endTrace = Math.min(endTrace, (int)segy.traceCount() - 1); 
							}
							catch(Exception e) 
							{
								throw e; 
							}
							
							int tracesThisBatch = (endTrace - traceOffset) + 1;
							// Progress is counted by traces read, matched or not, so that it
							// reaches the total set on the progress bar.
							progress += tracesThisBatch;
							
							int bytesRead = tracesThisBatch * bytesPerTrace;
							segyFile.read(byteBuffer.array(), 0, bytesRead);
							
							int matchingTraces;
							matchingTraces = 0;
							
							if(mode != 0)
							{ 
								break; 
							} 
							
							for(int traceIndex = 0; traceIndex < tracesThisBatch; traceIndex++)
							{ 
								totalInputTraces++;
								currentTraceIndex = traceIndex + traceOffset;
								int bufferIndex = traceIndex * bytesPerTrace;
								// Reads the shot number and receiver number used for matching from
								// header bytes 8 and 12 of each trace, in the first file's byte
								// order.
								int shotNumber = byteBuffer.getInt(bufferIndex + 8);
								int receiverNumber = byteBuffer.getInt(bufferIndex + 12);
								
								try
								{
									// On a match, the header has already been updated inside the
									// input buffer. Unmatched traces are dropped from the output.
									if(!matchTrace(shotNumber, receiverNumber, byteBuffer, bufferIndex))
									{ 
										continue; 
									} 
								}
								catch(Exception e)
								{
									throw e;
								}
								
								// Matched traces are packed together in the output buffer, so the
								// trace in slot k of this batch starts at k times bytesPerTrace,
								// whatever its position in the input.
								outputOffset = matchingTraces * bytesPerTrace;
								
								int byteIndex = 0;
								
								for(; byteIndex < bytesPerTrace; byteIndex++)
								{
									try
									{ 
										output[byteIndex + outputOffset] = input[byteIndex + bufferIndex]; 
									}
									catch(Exception e)
									{
										throw e;
									}
									
									if(mode != 0)
									{ 
										break; 
									} 
								}

								totalOutputTraces++;
								matchingTraces++;
							} 
							
							progressBar.setValue(progress);
							progressBar.paintImmediately(0, 0, 400, 30);
							
							try 
							{ 
								// Writes only the matched part of the output buffer. A batch with
								// no matches writes nothing.
								if(matchingTraces > 0) 
								{ 
									randomAccessFile.write(outputBuffer.array(), 0, matchingTraces * bytesPerTrace); 
								} 
							}
							catch(Exception e) 
							{ 
								throw e; 
							} 
							
							if(mode != 0) 
							{ 
								break; 
							} 
						}
						
						segyFile.close();
					}
					else
					{
						sameTraceSize = false;
					}
				}
				catch(Exception e) 
				{ 
					throw e; 
				} 

				if(mode != 0)
				{ 
					break; 
				} 
			}

			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			
			outputTablePanel.getTable().setModel(new TableModelAdapter(outputTable));
			
			randomAccessFile.close();

			// The summary always shows the input and output trace totals. Any unmatched trace adds
			// the missing shot and receiver counts and turns the label red.
			String summary = String.format(STRINGS[42],  new Object[] { totalInputTraces,  totalOutputTraces });
			String errors = "";
			summaryLabel.setForeground(Color.blue);
			
			if(missingCount >= 1) 
			{ 
				errors = String.format(STRINGS[37],  new Object[] { missingShotCount,  missingReceiverCount }); 
				summaryLabel.setForeground(Color.red); 
			}
			
			summaryLabel.setText(summary + errors); 
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
		} 
	} 
	
	
	/**
	 * Writes each bound column of format from row tableRow of joinTable into the trace header at
	 * byteBufferOffset. Positions in the format are 1-based, so bytePosition 1 is the first header
	 * byte. Returns true when every item is written and false if an exception was recorded.
	 */
	protected boolean writeHeaderFields(com.BrasaLin.Windows.ASCII.AsciiFormat format, Table_Abstract joinTable, int tableRow, ByteBuffer intermediateByteBuffer, int byteBufferOffset) 
	{ 
		int mode = GeometryTabs.getMode();
		
		try 
		{
			for(com.BrasaLin.Windows.ASCII.AsciiFormat.Item asciiColumn : format.getItems()) 
			{ 
				try 
				{ 
					try 
					{ 
						if(mode != 0) return (asciiColumn.columnIndex & 1) != 0; 
						// Items whose column was not bound, which have a negative columnIndex, are
						// skipped.
						if(asciiColumn.columnIndex >= 0)
						{ 
							if(asciiColumn.dataType == DataType.Short)
							{ 
								// The value is read as an integer and narrowed to 16 bits. A value
								// of 70000 therefore becomes 4464.
								short shortValue = (short)joinTable.getInt(tableRow, asciiColumn.columnIndex);
								if(asciiColumn.applyShotScale)
								{
									shortValue = (short)(int)(shotScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								// The receiver scale is checked after the shot scale, so an item
								// flagged for both ends up with the receiver scale.
								if(asciiColumn.applyReceiverScale)
								{
									shortValue = (short)(int)(receiverScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								intermediateByteBuffer.putShort(byteBufferOffset + asciiColumn.bytePosition - 1, shortValue);
							} 
							
							if(asciiColumn.dataType == DataType.Float) 
							{ 
								float floatValue = joinTable.getFloat(tableRow, asciiColumn.columnIndex);
								if(asciiColumn.applyShotScale)
								{
									floatValue = (float)(shotScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								if(asciiColumn.applyReceiverScale)
								{
									floatValue = (float)(receiverScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								intermediateByteBuffer.putFloat(byteBufferOffset + asciiColumn.bytePosition - 1, floatValue);
							} 
							
							if(asciiColumn.dataType == DataType.Int) 
							{ 
								int intValue = joinTable.getInt(tableRow, asciiColumn.columnIndex);
								if(asciiColumn.applyShotScale)
								{
									// The scaled value is truncated toward zero. With a scale of
									// 100, a value of 12.349 becomes 1234.
									intValue = (int)(shotScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								if(asciiColumn.applyReceiverScale)
								{
									intValue = (int)(receiverScale * joinTable.getDouble(tableRow, asciiColumn.columnIndex)); 
								}
								
								intermediateByteBuffer.putInt(byteBufferOffset + asciiColumn.bytePosition - 1, intValue);
							} 
						} 
					}
					catch(Exception e) 
					{ 
						throw e; 
					} 
				}
				catch(Exception e) 
				{ 
					throw e; 
				}
				
				if(mode != 0)
				{
					break;
				}
			}
			
			return true;
		} 
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
		} 
		
		return false;
	} 

	
	/**
	 * Looks up the trace's shot in the shot join and then its receiver among that shot's rows. On
	 * success it writes both formats' fields and both scalars into the trace header and returns
	 * true. Otherwise it counts the miss, lists the trace in the output table and returns false.
	 */
	protected boolean matchTrace(int shotNumber, int receiverNumber, ByteBuffer intermediateByteBuffer, int byteBufferOffset) 
	{ 
		try 
		{ 
			try 
			{ 
				if(shotReceiverIndex.getGroups().containsKey(shotNumber))			
				{ 
					com.BrasaLin.Geometry.TableJoiner.Group group = shotReceiverIndex.getGroups().get(shotNumber);
					// A negative row from findRow means this shot has no row for the receiver.
					int receiverRowIndex = receiverIndex.findRow(group.rows, receiverNumber);
					
					try 
					{ 
						if(receiverRowIndex >= 0) 
						{ 
							// The shot fields are written first and the receiver fields second, so
							// a receiver field at the same byte position overwrites the shot
							// value.
							writeHeaderFields(shotFormat, shotTable, group.rowIndex, intermediateByteBuffer, byteBufferOffset);
							writeHeaderFields(receiverFormat, receiverTable, receiverRowIndex, intermediateByteBuffer, byteBufferOffset);
							
							// Both scalars are written after the fields, at fixed offsets from the
							// trace start, so a field mapped onto those bytes is overwritten by
							// the scalar.
							intermediateByteBuffer.putShort(byteBufferOffset + shotScalarOffset, shotScalarValue);
							intermediateByteBuffer.putShort(byteBufferOffset + receiverScalarOffset, receiverScalarValue);
							
							return true;
						}
						else
						{
							missingCount++;
							missingReceiverCount++;
						}
					}
					catch(Exception e) 
					{ 
						throw e; 
					} 
				}
				else 
				{
					missingCount++;
					missingShotCount++;
				}
			}
			catch(Exception e) 
			{ 
				throw e; 
			} 
			
			// unmatched traces are listed, up to 10000 rows
			if(outputTable.row_count() >= 10000) 
			{ 
				return false; 
			} 

			int outputTableRow = outputTable.row_increment();
			outputTable.putString(outputTableRow, fileNameColumn, currentFileName);
			
			// Stores the trace number 1-based, so the first trace of a file appears as 1.
			outputTable.putInt(outputTableRow, traceNumberColumn, currentTraceIndex + 1);
			outputTable.putInt(outputTableRow, shotColumn, shotNumber);
			outputTable.putInt(outputTableRow, receiverColumn, receiverNumber);
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
		} 

		return false;
	} 

	
	public String lastMessage;
	
//class fields
	protected FileListPanel shotListPanel;
	protected FileListPanel receiverListPanel;
	protected FileListPanel crossListPanel;
	protected FileListPanel sourceListPanel;
	protected TableWidget shotTablePanel;
	protected TableWidget receiverTablePanel;
	protected TableWidget crossTablePanel;
	protected TableWidget shotGeometryPanel;
	protected TableWidget traceGeometryPanel;
	protected TableWidget outputTablePanel;
	protected LinearLayoutWidget leftLayout;
	protected LinearLayoutWidget rightLayout;
	/**
	 * Holds the output file path. buildRightPanel pre-fills it from the stored parameters and
	 * runImport saves it back before each run.
	 */
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton;
	protected JProgressBar progressBar = new JProgressBar();
	protected com.BrasaLin.Geometry.GeometryIndex project;
	protected JButton processButton;
	protected JLabel errorLabel; 
	protected JLabel summaryLabel; 

	/**
	 * These tables are filled by runImport. matchTrace reads shotTable and receiverTable, so it is
	 * meaningful only after a run has loaded them.
	 */
	protected Table_Abstract shotTable;
	protected Table_Abstract receiverTable;
	protected Table_Abstract crossTable;
	/**
	 * The shot join maps each shot number to a group carrying its shotTable row and the rows
	 * searched in receiverIndex.
	 */
	protected com.BrasaLin.Geometry.TableJoiner shotReceiverIndex;
	protected com.BrasaLin.Geometry.TableJoiner receiverIndex;

	/**
	 * Each map goes from a file name to the 1-based id that loadTable wrote into the file-id
	 * column for that file.
	 */
	protected HashMap_Integers<String> shotFileIds;
	protected HashMap_Integers<String> receiverFileIds;
	protected HashMap_Integers<String> crossFileIds;

	/**
	 * The multiplier is applied to columns flagged for scaling, and the matching scalar is written
	 * into each header at the given offset.
	 */
	protected double shotScale;
	protected short shotScalarValue;
	protected int shotScalarOffset;
	protected double receiverScale;
	protected short receiverScalarValue;
	protected int receiverScalarOffset;

	protected com.BrasaLin.Windows.ASCII.AsciiFormat shotFormat;
	protected com.BrasaLin.Windows.ASCII.AsciiFormat receiverFormat;

	/**
	 * Holds one row per unmatched trace, capped at 10000 rows by matchTrace. The column indices
	 * below are assigned in runImport.
	 */
	protected Table_Abstract outputTable;
	protected int fileNameColumn;
	protected int traceNumberColumn;
	protected int shotColumn;
	protected int receiverColumn;
	/**
	 * runImport sets these before each matchTrace call so that an unmatched row can name its file
	 * and trace.
	 */
	protected String currentFileName;
	protected int currentTraceIndex;
	/**
	 * These counters are reset before the trace loop. missingCount is the sum of the other two and
	 * decides whether the summary turns red.
	 */
	protected int missingCount;
	protected int missingShotCount;
	protected int missingReceiverCount;
	
	/**
	 * Filled once by the static initializer. Labels, parameter keys and format strings are looked
	 * up here by index.
	 */
	private static final String[] STRINGS;
}
