/*
 * Applies the session-wide moveout trend's time shift to the incoming ensemble in place and
 * exposes that same ensemble on a single output socket. Display text and parameter keys come from
 * a static table that decodeStrings fills once, when the class loads. handleMessenger relays a
 * trend-change message as a broadcast from this worker. actionPerformed copies checkbox state into
 * the parameters and then broadcasts. work must run before output returns anything but null.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TrendMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{	
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[10];
		// The second call starts writing at the index the first call returns, so the entries from
		// both calls sit next to each other in the table.
		int count = decodeStrings(table, 0, "", '\u0013', 13);
		decodeStrings(table, count, "", '\b', 68);
		STRINGS = table;
	}

	public TrendMoveoutWorker()
	{
		try
		{
			title = STRINGS[3];
			category = STRINGS[0];
			description = STRINGS[4];
			editable = true;
			// work shifts the very object it receives: ensemble and input are the same reference,
			// with no copy made.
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
	
////////////////////////////////////////////////////////////////////////
/// Object Interface
////////////////////////////////////////////////////////////////////////

	public String uniqueID()
	{
		return STRINGS[2];
	}
	
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			// Any other message type is ignored.
			if (message == Messenger.Message.MoveoutTrendModified)
			{
				broadcast(this, STRINGS[6]);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
////////////////////////////////////////////////////////////////////////
/// Parameter Edit Interface
////////////////////////////////////////////////////////////////////////	

	protected LinearLayoutWidget layout;
	protected JCheckBox checkBox;
	protected SliderWidget slider;
	
	public void handleParameterWidgetChanged(Object source)
	{

	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			Object source = event.getSource();
			// Parameters are updated before the broadcast, so listeners reading them see the new
			// checkbox state; events from any other source do nothing.
			if (source == checkBox) 				{ getParametersFromWidget(); broadcast(this, STRINGS[5]); }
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
			// A null layout means the editor was never built, so there is no widget state to read.
			if (layout == null) return;
			if (checkBox != null) parameters.bool_put(STRINGS[1], checkBox.isSelected());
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
			// Built lazily on the first call; later calls return the same layout instance.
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
			// Stored before the shift, so if the shift throws, outputValid still reports true
			// while workSucceeded is false.
			ensemble = input;
			parameters.bool_get(STRINGS[8], false);
			// The result depends on shared session state, which other code can change and announce
			// via MoveoutTrendModified.
			RefractionSession.getInstance().getMoveoutTrend().applyTimeShift(ensemble, false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.workSucceeded = false;
			this.statusMessage = ex.getMessage();
		}
	}
	
	public int outputCount() { return 1; }
	/**
	 * Only socket 0 exists; any other number yields false, null or the fallback name.
	 */
	public boolean outputValid(int socket) throws Exception { try { switch (socket) { case 0: return ensemble != null; } return false; } catch (Exception ex) { throw passException(ex); } }
	public String outputName	 (int socket) throws Exception { try { switch (socket) { case 0: return STRINGS[9]; } } catch (Exception ex) { throw passException(ex); } return STRINGS[7]; }
	public Ensemble output		 (int socket) throws Exception { try { switch (socket) { case 0: return ensemble; } return null; } catch (Exception ex) { throw passException(ex); } }

	/**
	 * Returns the exception unchanged, so each catch rethrows the same object.
	 */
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
			// Each chunk after the first takes its length from the single char that follows the
			// previous chunk. For example, with firstLength 8, chars 0–7 are decoded, char 8 gives
			// the next length, and reading resumes at 9.
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				// i restarts at zero for each chunk, so the mask cycles through seven values from
				// each chunk's first char.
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
			case 0: return 39;
			case 1: return 108;
			case 2: return 121;
			case 3: return 16;
			case 4: return 104;
			case 5: return 7;
			// Index 6 falls through to default, since i % 7 never exceeds 6.
			default: return 47;
		}
	}
}
