package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class TimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	// Widgets and data
	protected Ensemble	ensemble = null;
	protected float[]	shifts = null;
	protected LinearLayoutWidget layoutWidget;
	protected int noIndex = -9999;
	private static final String[] STRINGS;

	// Decode the packed string table
	static
	{
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int mask = 85;
		boolean lastPart = false;
		while (packedLength > 0)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				switch (j % 7)
				{
				case 0 : key = 114; break;
				case 1 : key = 64; break;
				case 2 : key = 28; break;
				case 3 : key = 74; break;
				case 4 : key = 27; break;
				case 5 : key = 99; break;
				default : key = 27; break;
				}
				chars[j] = (char) (chars[j] ^ (mask ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) { break; }
			lastPart = true;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			mask = 125;
		}
		STRINGS = decoded;
	}

    public TimeShiftWorker(){
        super();
        try {
			interactive = true;

			title = STRINGS[4];
			description = STRINGS[16];
			category = STRINGS[5];

			// Flag this worker as graphable, and editable
			graphable = true;
			editable = true;
        }
        catch (Exception e) {ExceptionMonitor.add(e);}
    }

	@Override
	public String uniqueID()
	{
		return STRINGS[21];
	}

	/***********************************************************************************
	 * Generic OBject Handling
	 ***********************************************************************************/
	public void handleMessenger(Messenger.Message message, Object from, Object data) {}
	public void handleGenericObjectListener(Object who, Object what) {}

	/***********************************************************************************
	 * Parameter Tree Handling
	 ***********************************************************************************/
	public void reloadEditorWidgetFromParams(){}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try 
		{
  			// Read the parameters from the widget, and broadcast the change
  			getParametersFromWidget();
  			broadcast(this, STRINGS[13]);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	public void handleParameterWidgetChanged(Object who) {}
	
	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if (layoutWidget == null) { return; }
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void setFlag(boolean b)
	{
		try
		{
			// Store the flag in the parameter tree
			parameters.bool_put(STRINGS[11], b);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/***********************************************************************************
	 * Editor widget
	 ***********************************************************************************/
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Create the layout widget on first use
			if (layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				Messenger.singleton().addListener(this);
			}
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}
		
		return layoutWidget;
	}
	
	/***********************************************************************************
	 * Work method
	 ***********************************************************************************/
	protected void work(Ensemble ensemble_arg) throws Exception
	{
		// Handle the stop condition
		boolean stop = ModelListener.isStopped();

		try
		{
			// Sanity check
			ensemble = ensemble_arg;
			if (ensemble.traceCount() < 1) { return; }
			if (!RefractionSession.getInstance().isReady()){ return; }
			else{
				GliModel gli = RefractionSession.getInstance().gliModel();
				float shift = 0;

				if (!gli.isSolved()){
					gli.solve();
				}

				boolean interrupted = false;
				for(int i = 1; i <= gli.stationCount(); i++){
					gli.solveStation(i);
					if(stop){
						interrupted = true;
						break;
					}
				}

				if(!interrupted){
					parameters.bool_get(STRINGS[23], true);
				}

				if(gli == null){
					statusMessage = STRINGS[15];
					workSucceeded = false;
					return;
				}

				int eD_STY_index = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[19]);
				int eD_STN_index = -9999;
				if(ensemble.dictionary().containsEntry(STRINGS[22], STRINGS[7])){
					eD_STN_index = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[17]);
				}

				int eHD_STY_index = ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[12]);
				int eHD_STN_index = -9999;
				if(ensemble.dictionary().containsEntry(STRINGS[14], STRINGS[9])){
					eHD_STN_index = ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[8]);
				}

				ensemble.dictionary().addEntry(STRINGS[20], STRINGS[0], DataType.Double);
				ensemble.dictionary().addEntry(STRINGS[6], STRINGS[2], DataType.Double);

				for (int i=0; i <ensemble.traceCount(); i++)
				{
					EnsembleTrace etrace = ensemble.trace(i);

					if(stop){
						break;
					}

					boolean refOrVib = etrace.header().getBool(eD_STY_index) || etrace.header().getBool(eHD_STY_index);
					int shotStation = etrace.header().getInt(eD_STN_index);
					int offstStation = etrace.header().getInt(eHD_STN_index);
					shift = 0;
					float sav_shift = 0;

					if(!refOrVib){
						try{
							shift = (float)gli.timeShift(shotStation, offstStation);
							shift *= 1000;

							etrace.data().addShiftToFirstSampleCoord(-shift);
						}
						catch(Exception e){shift = 0;}
					}
				}
			}	
		}
		catch (Exception e)  {ExceptionMonitor.add(e); workSucceeded=false; statusMessage=e.getMessage();}
	}

	/*
	 * There is always just 1 output.
	 */
	public int outputCount() { return 1; }
	public boolean outputValid(int i_arg) throws Exception
	{
		try
		{
			switch (i_arg)
			{
			case 0 :
				return (ensemble != null);
			default : return false;
			}
		}
		catch (Exception e) {throw wrapException(e);}
		}
	public String outputName(int i_arg) throws Exception 
	{ 
		try
		{
			switch (i_arg)
			{
			case 0 : return STRINGS[3];
			default : return STRINGS[10];
			}
		}
		catch (Exception e) {throw wrapException(e);}
	}
	@Override
	public Ensemble output(int i_arg) throws Exception 
	{
		try
		{
			switch (i_arg)
			{
			case 0 : return ensemble;
			default : return null; 	
			}
		}		
		catch (Exception  e) {throw wrapException(e);}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}
}
