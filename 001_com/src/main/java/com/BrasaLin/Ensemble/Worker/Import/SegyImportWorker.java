package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class SegyImportWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener, ItemListener,
		GenericObjectListener.Listener
{
	protected Ensemble outputEnsemble = null;
	protected float[] floatBuffer = null;
	
	protected LinearLayoutWidget editorLayout;
	protected FileChooserWidget fileChooser;
	protected FileListPanel fileListWidget;
	
	/*
	 * Names of the files read by prepareSource().
	 */

	protected ArrayList<String> fileNames;
	
	/*
	 * The readable SEG-Y files that contain traces.
	 */
	
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	
	/*
	 * Total number of traces in all readable files.
	 */
	 
	protected long totalTraces = 0;
	
	/*
	 * Dictionary shared by all SEG-Y files.
	 */
	 
	 protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	
	/*
	 * The offset in our current SEGY file where we start reading our next
	 * ensembles, The traceIndices values are added to this value.
	 */
	 
	 protected int traceOffset = 0;
	
	/*
	 * The index of the file we're currently reading.
	 */
	
	protected int fileIndex = 0;

	/*
	 * Number of traces read so far.
	 */
	 
	 protected long tracesRead = 0;
	
	 /*
	 * The trace indices passed to Segy.populateEnsemble(). This is allocated
	 * just once and filled in before each read.
	 */

	 protected long[] traceIndices = new long[1000];

	/*
	 * This is the ensemble object we'll populate for hasMoreEnsembles(),
	 * so we don't have to do more object allocations than necessary.
	 */
	
	 protected Ensemble ensembleBuffer = new Ensemble();
	
    /*
	 * Public flag, false by default; this class does not change it.
	 */
	
	public boolean enabled = false;	
	
	 /**
	 * Constructs a SEG-Y import worker and sets its base class settings.
	 */

	public SegyImportWorker()
	{
		try
		{
			title = strings[2];
			category = strings[12];
			description = strings[10];
			acceptsInput = false;
			acceptsInput = false;
			isSource = true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[0];
	}

	public void addFileName(String fileName)
	{
		try
		{
			ArrayList<String> fileNames = parameters.stringList_get(strings[7]);
			fileNames.add(fileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setFileNameParameter(String fileName)
	{
		try
		{
			parameters.string_put(strings[11], fileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean prepareSource()
	{
		Segy segy;
		boolean fileOK;

		RefractionSession[] sessions = ImportSupport.sessions();
		
		try
		{
			/*
			 * Load the SEG-Y dictionary file if one is configured and exists.
			 */
			 
			if (parameters.string_exists(strings[1]) == true)
			{
				String openFileName = parameters.string_get(strings[11], "");
				
				try
				{
					if (Tools_FileSystem.exists_file(openFileName))
						segyDictionary.setOpenFileName(openFileName);
				}
				catch(Exception ex)
				{
				throw ex;
				}
			}
			
			fileNames = parameters.stringList_get(strings[8]);
			
			/*
			 * Compute the total number of traces
			 */

			for (String fileName : fileNames)
			{
				segy = new Segy();
					
				try
				{
					segy.setFileName(fileName);

					fileOK = segy.isFileOK();
					
					if (sessions != null)
						return fileOK;

					if (fileOK && segy.traceCount() > 0)
					{
						totalTraces += segy.traceCount();
								
						segyFiles.add(segy);
								
						/*
						 * All files share the same dictionary.
						 */
						
						segy.setSegyDictionary(segyDictionary);
					}
					
					if (sessions != null)
						break;
				}
				catch(Exception ex)
				{
					throw ex;
				}
			}
			
			fileIndex = 0;
			traceOffset = 0;
			tracesRead = 0;
			
			return totalTraces > 0;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			
			return false;
		}
	}
	
	@Override
	public boolean hasMoreEnsembles()
	{
		Segy segy;

		RefractionSession[] sessions = ImportSupport.sessions();
		
		try
		{
			ensembleBuffer.clearTraces(false);
			
			/*
			 * If we didn't find any traces, we don't have any ensembles...
			 */
			 
			if (totalTraces < 1)
				return false;
				
			/*
			 * Is File Index too high? That means we're done...
			 */
			 
			if  (fileIndex >= segyFiles.size())
				return false;
			
			segy = segyFiles.get(fileIndex);		
			
			/*
			 * Is Trace Offset greater than/equal to this file's number of
			 * traces? If so, try the next SEG-Y file (if there is one; if not,
			 * we're done).
			 */
			
			int startIndex;
			
			while (true)
			{
				if (traceOffset >= segy.traceCount())
				{
					fileIndex++;
					startIndex = fileIndex;
					
					if (sessions != null)
						break;
					
					if  (fileIndex >= segyFiles.size())
						return false;
					
					segy = segyFiles.get(fileIndex);
					traceOffset = 0;
					continue;
				}

				sharedData.properties.clear();
				sharedData.properties.put(strings[4], segy.fileName());
				startIndex = 0;
				break;
			}

			/*
			 * Fill in the index table used to populate the ensemble.
			 */
			
			for (int i = startIndex; i < traceIndices.length; i++)
			{
				traceIndices[i] = i + traceOffset;
				
				if (sessions != null)
					return true;
			}

			segy.populateEnsemble(ensembleBuffer, traceIndices, traceIndices.length,
					true, true);
			tracesRead += ensembleBuffer.traceCount();
			
			/*
			 * Get ready for the next read
			 */

			traceOffset += traceIndices.length;
			
			return true;
		}	
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			
			return false;
		}
	}

	@Override
	public double percentDone()
	{
		if (totalTraces > 0)
			return 100.0 * (double)tracesRead / (double)totalTraces;
		else
			return 0;
	}

	@Override
	public Ensemble nextEnsemble()
	{
		return ensembleBuffer;
	}

	/**
	 * This method is from the IParameterWidgetListener interface; this
	 * worker takes no action on it.
	 */
	 
	public void handleParameterWidgetChanged(Object value)
	{
	}
	
	public void handleGenericObjectListener(Object o, Object value)
	{
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorLayout == null)
				return;

			parameters.stringList_put(strings[7], fileListWidget.getFileNames());
			parameters.string_put(strings[11], fileChooser.getPath());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				editorLayout = LinearLayoutWidget.vert(3, null);

				fileChooser =
					new FileChooserWidget(false, 3,
						strings[6], this);
				editorLayout.addComponent(fileChooser, 0);

				fileListWidget =
					new FileListPanel(strings[3]);
				editorLayout.addComponent(fileListWidget, 10);

				ArrayList<String> fileNames = parameters.stringList_get(strings[7]);
				
				fileListWidget.setFileNames(fileNames, false);
				String fileName = parameters.string_get(strings[11], "");
				fileChooser.setPath(fileName);
			}

			return editorLayout;			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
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
	
	@Override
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
	
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			outputEnsemble = ensemble;	
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			
			workSucceeded = false;
			statusMessage = ex.getMessage();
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
			if (index == 0)
				return outputEnsemble != null;
			else
				return false;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0:
					return strings[5];
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return strings[9];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return outputEnsemble;
			else
				return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public void reloadEditorWidgetFromParams() { }
		
	private static final String strings[];
	static {
		String[] decoded = new String[13];
		int count = 0;
		
		String source = "";
		int sourceLength = "".length();
		
		int chunkLength = 0x17;
		int position = -1;
		int seed = 33;
		boolean lastPart = false;
		
		// Each encoded chunk is preceded by its length; chunks are XOR-decoded
		while (sourceLength > 0) {
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 124;
					break;
				case 4:
					key = 35;
					break;
				case 5:
					key = 91;
					break;
				default:
					key = 26;
					break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ key));
			}
			
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if (position < sourceLength) {
				chunkLength = source.charAt(position);
				continue;
			}
			
			if (lastPart)
				break;
			
			// Switch to the second encoded block
			source = "";
			sourceLength = "".length();
			chunkLength = 0x0e;
			position = -1;
			seed = 109;
			lastPart = true;
		}
		
		strings = decoded;
	}
}
