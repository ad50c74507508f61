package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{	
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[14];
		int count = decodeStrings(table, 0, "", '\u0005', 114);
		decodeStrings(table, count, "", '\b', 64);
		STRINGS = table;
	}

	public NormalMoveoutWorker()
	{
		try
		{
			title = STRINGS[6];
			category = STRINGS[7];
			description = STRINGS[8];
			editable = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
///////////////////////////////////////////////////////////////////////////
/// Member Variables
//////////////////////////////////////////////////////////////////////////
	
	protected Ensemble ensemble = null;
	protected float[] values = null;
	
////////////////////////////////////////////////////////////////////////
/// Object Interface
////////////////////////////////////////////////////////////////////////

	public String uniqueID()
	{
		return STRINGS[13];
	}
	
////////////////////////////////////////////////////////////////////////
/// Parameter Edit Interface
////////////////////////////////////////////////////////////////////////	

	protected LinearLayoutWidget layout;
	protected SliderWidget velocitySlider;
	protected SliderWidget offsetSlider;

	public void handleParameterWidgetChanged(Object source) 
	{
		try
		{
			this.getParametersFromWidget();
			broadcast(this, STRINGS[12]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			parameters.double_put(STRINGS[6], velocitySlider.getDoubleValue());
			parameters.double_put(STRINGS[4], offsetSlider.getDoubleValue());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean hasEditorWidget()
	{
		return true;
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double v = parameters.double_get (STRINGS[11], 2000.0);
				double x = parameters.double_get (STRINGS[1], 2000.0);
				velocitySlider = new SliderWidget(this, null, STRINGS[9],   0, v, 100.0, 30000.0);
				offsetSlider   = new SliderWidget(this, null, STRINGS[3], 0, x, 0.00, 10000.0);

				velocitySlider.setRangeLocked(false);		

				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
						
				layout.addComponent(velocitySlider, 0);
				layout.addComponent(offsetSlider, 0);						
				layout.addStretch(10);
			}
			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	
////////////////////////////////////////////////////////////////////////
/// Worker Interface
////////////////////////////////////////////////////////////////////////	

	public void reloadEditorWidgetFromParams()
	{
	}

	protected void work(Ensemble input) throws Exception
	{
		try
		{
			ensemble = input;
			double velocity = parameters.double_get(STRINGS[6], 0.0);
			double offset	= parameters.double_get(STRINGS[4], 2000.0);
			
			if (Math.abs(velocity) < 0.001)
			{
				this.workSucceeded = false;
				this.statusMessage = STRINGS[2];
				return;
			}
			
			boolean result = Tools_Ensemble.applyNormalMoveout(ensemble, velocity, offset);
			
			if (!result)
			{
				this.workSucceeded = false;
				this.statusMessage = STRINGS[5];
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.workSucceeded = false;
			this.statusMessage = ex.getMessage();
		}
	}
	
	public int outputCount() { return 1; }
	public boolean outputValid(int socket) throws Exception { try { switch (socket) { case 0: return ensemble != null; } return false; } catch (Exception ex) { throw passException(ex); } }
	public String outputName   (int socket) throws Exception { try { switch (socket) { case 0: return STRINGS[10]; } } catch (Exception ex) { throw passException(ex); } return STRINGS[0]; }
	public Ensemble output		 (int socket) throws Exception { try { switch (socket) { case 0: return ensemble; } return null; } catch (Exception ex) { throw passException(ex); } }

	private static Exception passException(Exception ex)
	{
		return ex;
	}

	// Unpacks length-prefixed, XOR-masked entries from data into table; returns the next free index
	private static int decodeStrings(String[] table, int count, String data, int firstLength, int key)
	{
		int length = data.length();
		int chunkLength = firstLength;
		int pos = 0;
		if (length == 0) return count;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) return count;
			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	private static int mask(int index)
	{
		switch (index)
		{
			case 0: return 14;
			case 1: return 61;
			case 2: return 60;
			case 3: return 75;
			case 4: return 32;
			case 5: return 28;
			default: return 125;
		}
	}
}
