/*
 * Reads seismic traces from a list of SEG-Y files named in the parameter tree and hands them to
 * the ensemble pipeline as a source, one chunk of traces at a time. prepareSource must run first:
 * it opens each listed file and keeps only those that pass the readability check and hold traces,
 * gives them one shared dictionary, and totals their trace counts. Each hasMoreEnsembles call then
 * moves the file and trace pointers forward and refills the single reused ensembleBuffer, which
 * nextEnsemble returns. The editor widget copies the chosen file list and open file name back into
 * the parameters on UI events, and work simply passes its input through to the one output.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

public class SegyEnsembleReader extends EnsembleWorker_Base 
	implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	// Members
	protected Ensemble outputEnsemble = null;
	protected float[] sampleBuffer = null;
	
	// Methods
	public SegyEnsembleReader()
	{
		try
		{
			title = encodedStrings[10];
			category = encodedStrings[5];
			description = encodedStrings[9];
			acceptsInput = false;
			multiThreaded = false;
			isSource = true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	// Overridable methods
	public String uniqueID()
	{
		return encodedStrings[4];
	}
	
	public void addFileName(String fileName)
	{
		try
		{
			ArrayList<String> fileNames_tree = parameters.stringList_get(encodedStrings[11]);
			fileNames_tree.add(fileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void putOpenFileName(String fileName)
	{
		try
		{
			parameters.string_put(encodedStrings[12], fileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	///////////////////////////////////////////////////////////
	//                   Data source methods                  
	///////////////////////////////////////////////////////////
	// Files containing ensemble data
	protected ArrayList<String> fileNames;
	// SEGY file reader
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	/**
	 * Sum of traceCount() over the accepted files only; percentDone divides by it.
	 */
	protected long totalTraceCount = 0;
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	// Navigation pointers
	protected int traceIndexInFile = 0;
	/**
	 * fileIndex indexes segyFiles, not the raw fileNames list, because rejected files never enter
	 * segyFiles.
	 */
	protected int fileIndex = 0;
	protected long tracesRead = 0;
	/**
	 * Its length, 1000, sets how many consecutive trace indices each chunk requests.
	 */
	protected long[] traceIndices = new long[1000];
	// Current ensemble
	protected Ensemble ensembleBuffer = new Ensemble();
	public boolean initialized = false;

	/**
	 * Returns true only when at least one accepted file holds traces, so a false result means
	 * there is nothing to read.
	 */
	public boolean prepareSource()
	{
		try
		{
			
			// If there is an open file name
			if(parameters.string_exists(encodedStrings[8]))
			{
				String fileName = parameters.string_get(encodedStrings[8], "");
				// Use it for the dictionary if the file exists
                if (Tools_FileSystem.exists_file(fileName))
                {
                	segyDictionary.setOpenFileName(fileName);
                }
			}
			
			// Get the file names from the tree
			fileNames = parameters.stringList_get(encodedStrings[3]);
			// Each file is kept only when the readability check passes and it reports more than
			// zero traces; the rest are skipped without an error.
			for (String fileName : fileNames)
			{
				Segy aSegy = new Segy();
				aSegy.setFileName(fileName);
				// Make sure it is valid and readable
				boolean ok = aSegy.isFileOK();
				if (ok && (aSegy.traceCount() > 0))
				{
					totalTraceCount += aSegy.traceCount();
					segyFiles.add(aSegy);					
		        	// Share the dictionary
		        	aSegy.setSegyDictionary(segyDictionary);

				}
			}

	        // Start off at the first file and trace
	        fileIndex = 0;
	        // The pointers are reset here so that reading starts at trace 0 of the first accepted
	        // file.
	        traceIndexInFile = 0;
	        tracesRead = 0;
	        
	        return totalTraceCount > 0;		
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}

    /**
     * true if this data source has at least one more ensemble to deliver
     */
	public boolean hasMoreEnsembles()
	{
		try
		{
			// Clear the traces of the previous chunk
			ensembleBuffer.clearTraces(false);
			// The buffer has already been cleared, so every false return leaves it empty.
			if(totalTraceCount < 1) return false;
			if(fileIndex >= segyFiles.size()) return false;
			// The loop below moves past any file whose traces are all used, and keeps moving if
			// the next file is also used up. For a 2500-trace file, chunks start at 0, 1000 and
			// 2000, and the fourth call finds 3000 >= 2500 and moves to the next file.
			Segy currentFile = segyFiles.get(fileIndex);
			// Incrementing to a new file?
			while (traceIndexInFile >= currentFile.traceCount())
			{
				fileIndex++;
				if (fileIndex >= segyFiles.size()) return false;
				currentFile = segyFiles.get(fileIndex);
				// start with zero trace
				traceIndexInFile = 0;
			}
			
			// Record the current source file
			sharedData.properties.clear();
			// The properties are cleared first, so only the file behind this chunk is recorded.
			sharedData.properties.put(encodedStrings[2], currentFile.fileName());
			
	        // Add a desired chunk of traces into the destination ensemble
        	for (int i = 0; i < traceIndices.length; i++)
        		traceIndices[i] = i + traceIndexInFile;

            // populate trace data into the traces
        	currentFile.populateEnsemble(ensembleBuffer, traceIndices, traceIndices.length, true, true);
        	// Counts the traces the buffer actually received, which can be fewer than the 1000
        	// requested near the end of a file.
        	tracesRead += ensembleBuffer.traceCount();
        	// Moves forward by the full requested length, not by the count received, so the next
        	// call starts exactly one chunk later.
        	traceIndexInFile += traceIndices.length;

	        return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	/**
	 * For example, 1000 traces read out of 2500 gives 100.0 * 1000 / 2500 = 40.0; with no traces
	 * at all it returns 0.0 and never divides by zero.
	 */
	public double percentDone()
	{
		if(totalTraceCount > 0)
			return  100.0 * tracesRead / totalTraceCount;
		return 0.0;
	}

    /**
     * Fetches the next ensemble from this data source
     */
	public Ensemble nextEnsemble()
	{
		// Returns the same buffer object each time, so its contents are valid only until the next
		// hasMoreEnsembles call clears it.
		return ensembleBuffer;
	}

	///////////////////////////////////////////////////////////
	//                   Data source methods                  
	///////////////////////////////////////////////////////////
	
	
	// Parameter panel
    protected LinearLayoutWidget  editorLayout;
    protected FileChooserWidget   fileNameWidget;
    protected FileListPanel   	fileListWidget;
    
	public void handleParameterWidgetChanged(Object caller)
	{
	}

	public void handleGenericObjectListener(Object key, Object value)
	{
	}

	//
	// Get the parameters from the widget
	//
    public void getParametersFromWidget()
    {
    	try
    	{
    		// We may not be visible
    		if (editorLayout == null) return;

    		// File names
    		parameters.stringList_put(encodedStrings[11], fileListWidget.getFileNames());
    		parameters.string_put(encodedStrings[8], fileNameWidget.getPath());
    		
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

   	public boolean hasEditorWidget() {return true;}
	
    //
    // Create the UI widget
    //
    public JComponent editorWidget() throws Exception
    {
    	try
    	{
    		// Create widget if needed
    		if(editorLayout == null)
    		{
    			// The widgets are built once and then reused, and their starting values come from
    			// the parameters at that moment.
    			editorLayout = LinearLayoutWidget.vert(3, null);

    			fileNameWidget = new FileChooserWidget(false, 3, encodedStrings[6], this);
    			editorLayout.addComponent(fileNameWidget, 0);
    			
    			fileListWidget = new FileListPanel(encodedStrings[1]);
    			editorLayout.addComponent(fileListWidget, 10);
    			ArrayList<String> fileNames_tree = parameters.stringList_get(encodedStrings[11]);
    			fileListWidget.setFileNames(fileNames_tree, false);
    			String openFileName = parameters.string_get(encodedStrings[8], "");
    			fileNameWidget.setPath(openFileName);
   			
    		}
    		return editorLayout;
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		// The exception is recorded and then thrown again, so the caller still sees the
    		// failure.
    		throw ex;
    	}
    }

    //
    // Event Handlers
    //
    public void itemStateChanged(ItemEvent e)
    {
    	try
    	{
    		// Any item change makes the widget contents the current parameters.
    		getParametersFromWidget();
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    public void actionPerformed(ActionEvent e)
    {
    	try
    	{
    		getParametersFromWidget();
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    public void reloadEditorWidgetFromParams()
    {

    }
    

	///////////////////////////////////////////////////////////
	//                    Work method                     
	///////////////////////////////////////////////////////////
	
	protected void work(Ensemble input) throws Exception
	{
        // outputEnsemble is the value that outputValid and output report for index 0.
        try
        {
        	// No work, just pass the ensemble through
        	outputEnsemble = input;
        }
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			statusMessage = ex.getMessage();
			workSucceeded = false;
		}
	}
	
    public int outputCount()
    {
		return 1;
    }
    public boolean outputValid(int index) throws Exception
    {
    	try
    	{
			// Only index 0 can be valid, and only after work has set a non-null ensemble.
			if (index != 0) return false;
			return outputEnsemble != null;

    	}
		catch (Exception ex)
		{
			throw ex;
		}
    }
    public String outputName(int index) throws Exception
    {
    	try
    	{
			// Index 0 gets one name, and every other index gets the same second name.
			if((index == 0)) return encodedStrings[0];
			return encodedStrings[7];
    	}
		catch (Exception ex)
		{
			throw ex;
		}
	}
    public Ensemble output(int index) throws Exception
    {
    	try
    	{
			// Any index other than 0 falls through to return null.
			if(index == 0) return outputEnsemble;
    	}
		catch (Exception ex)
		{
			throw ex;
		}
		return null;
    }
    

	///////////////////////////////////////////////////////////
	//                    Obfuscated Strings Array                     
	///////////////////////////////////////////////////////////
	private static final String[] encodedStrings;

	static {
		// Holds the 13 entries that the title, category, description, parameter keys, widget
		// labels and output names above are read from.
		String[] decodedStrings = new String[13];
		int encodedStringCount = 0;

		String encodedSource = "";
		int encodedSourceLen = encodedSource.length();
		int chunkLength = 7;
		int i = -1;
		// The first source is decoded with key 110, the second with key 118
		int key = 110;
		boolean secondSource = false;
		while (encodedSourceLen > 0) {
			i++;
			char[] decodedCharArray = encodedSource.substring(i, i + chunkLength).toCharArray();

			for(int j = 0; j < decodedCharArray.length; j++) {
				// The mask for each character combines the current key with one of seven fixed
				// values, chosen by the character's position modulo 7.
				int k = key ^ (
						(j % 7) == 0 ? 103 : 
							(j % 7) == 1 ? 50 : 
								(j % 7) == 2 ? 111 : 
									(j % 7) == 3 ? 51 : 
										(j % 7) == 4 ? 43 : 
											(j % 7) == 5 ? 56 : 
												99 // default
						);

				decodedCharArray[j] = (char) (decodedCharArray[j] ^ k);
			}

			encodedStrings_add: {
				// Strings are stored in decoding order, so an entry's position here is the index
				// used throughout the class.
				decodedStrings[encodedStringCount++] = new String(decodedCharArray).intern();
			}
			i = i + chunkLength;
			if (i < encodedSourceLen) {
				// The next chunk length is stored before the chunk
				chunkLength = encodedSource.charAt(i);
				continue;
			}
			// After the second source is used up the loop ends; after the first, the loop restarts
			// with the second source, key 118 and a first chunk length of 8.
			if (secondSource)
				break;
			encodedSource = "";
			encodedSourceLen = encodedSource.length();
			chunkLength = 8;
			i = -1;
			key = 118;
			secondSource = true;
		}
		encodedStrings = decodedStrings;
	}

}
