package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackEngine;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackLine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class StackMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{	
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[6];
		int count = decodeStrings(table, 0, "", '\u0017', 46);
		decodeStrings(table, count, "", '\u0007', 99);
		STRINGS = table;
	}

	public StackMoveoutWorker()
	{
		try
		{
			title = STRINGS[5];
			category = STRINGS[3];
			description = STRINGS[4];
			editable = true;
			modifiesInput = true;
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
	protected StackEngine stack = new StackEngine();
	
////////////////////////////////////////////////////////////////////////
/// Object Interface
////////////////////////////////////////////////////////////////////////

	public String uniqueID()
	{
		return STRINGS[0];
	}
	
	public void handleMessenger(Messenger.Message message, Object sender, Object data) { }
	
////////////////////////////////////////////////////////////////////////
/// Parameter Edit Interface
////////////////////////////////////////////////////////////////////////	

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	
	public void handleParameterWidgetChanged(Object source) {}
	public void actionPerformed(ActionEvent event) { }
	public void getParametersFromWidget() { try { if (layout == null) return; } catch (Exception ex) { ExceptionMonitor.add(ex); } }
	public boolean hasEditorWidget() { return true; }
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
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
			if (ensemble.traceCount() < 1) return;
			
			ensemble.trace(0).data().length();
			StackLibrary library = RefractionSession.getInstance().getStackLibrary();
			String stackKey = (String) library.getStackNames().get(0);
		
			StackLine progref = library.get(stackKey);
			stack.apply(ensemble, progref, 0.0F, 35.0);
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
	public String outputName	 (int socket) throws Exception { try { switch (socket) { case 0: return STRINGS[1]; } } catch (Exception ex) { throw passException(ex); } return STRINGS[2]; }
	public Ensemble output		 (int socket) throws Exception { try { switch (socket) { case 0: return ensemble; } return null; } catch (Exception ex) { throw passException(ex); } }


	private static int flag = 70;

	public static void setFlag(int value)
	{
		flag = value;
	}

	public static int getFlag()
	{
		return StackMoveoutWorker.flag;
	}

	public static int getFlagCode()
	{
		if (getFlag() == 0)
		{
			return 78;
		}

		return 0;
	}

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
			case 0: return 16;
			case 1: return 21;
			case 2: return 96;
			case 3: return 77;
			case 4: return 39;
			case 5: return 57;
			default: return 27;
		}
	}
}
