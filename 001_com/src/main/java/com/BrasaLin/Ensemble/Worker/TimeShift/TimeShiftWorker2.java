/*
 * The worker shifts the first-sample coordinate of traces by a trace-header value times a scale,
 * with four slots that are each switched on separately. The constructor builds four parallel lists
 * of parameter keys, one entry per slot, and these keys read and write the inherited parameter
 * store. editorWidget builds one tab per slot once; edits in each tab's check box and text field
 * are written back to the store by actionPerformed and getParametersFromWidget. work reads each
 * enabled slot, finds its header column in the ensemble dictionary and shifts every trace; the
 * same ensemble is then the single output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Shared.TableEntryParameterWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Time shift worker. Applies shifts from trace headers.
 */
public class TimeShiftWorker2 extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {


	/**
	 * Set by work and read by outputValid and output, so output 0 is invalid until work has run.
	 */
	protected Ensemble ensemble;
	protected JTabbedPane tabbedPane;
	/**
	 * The three widget lists are parallel, with one entry per tab at the same slot index; they
	 * stay null until editorWidget runs.
	 */
	protected ArrayList<TableEntryParameterWidget> widgets;
	protected ArrayList<JCheckBox> checkBoxes;
	protected ArrayList<JTextField> textFields;
	/**
	 * Keys are a base key plus the slot index, so slot 2 uses the base key followed by "2". work
	 * reads the trace-table entry name through paramNames and the header-table entry name through
	 * paramLabels.
	 */
	protected ArrayList<String> paramNames;
	protected ArrayList<String> paramLabels;
	protected ArrayList<String> paramScales;
	protected ArrayList<String> paramEnabled;


	public TimeShiftWorker2()
	{
		super();
		this.ensemble = null;
		this.paramNames = new ArrayList<String>();
		this.paramLabels = new ArrayList<String>();
		this.paramScales = new ArrayList<String>();
		this.paramEnabled = new ArrayList<String>();
		try
		{
			String s = strings[10];
			this.title = s;
			this.category = strings[6];
			String desc;
			desc = strings[9];
			this.description = desc;
			this.editable = true;
			// The index supplies the key suffix, so all four key lists have the same size and
			// index i means the same slot in each.
			for(int i = 0; i < 4; i++)
			{
				this.paramNames.add(strings[7] + Integer.toString(i));
				this.paramLabels.add(strings[19] + Integer.toString(i));
				this.paramScales.add(strings[1] + Integer.toString(i));
				this.paramEnabled.add(strings[15] + Integer.toString(i));
			}
		}
		catch(Exception e)
		{
			// The failure is only recorded, so the key lists may be left partly filled.
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public String uniqueID()
	{
		return strings[20];
	}


	public void handleMessenger(Messenger.Message message, Object source, Object sourceSpecific)
	{
		try
		{
			// Only column or project-version changes trigger a refresh; other messages are
			// ignored.
			if (message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
			{
				this.refreshWidgets();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	public void handleGenericObjectListener(Object source, Object sourceSpecific)
	{
		try
		{
			RefractionUtils.refresh();
			// A change reported by a table-entry widget refreshes the refraction utilities and is
			// then broadcast.
			broadcast(this, strings[17]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Every slot is scanned to find the control that fired. Text that is not a number
			// makes parseDouble throw, which is caught below, so the broadcast is skipped and the
			// stored scale stays as it was.
			int i = 0;
			while (i < this.widgets.size())
			{
				if (e.getSource() == this.checkBoxes.get(i))
				{
					this.parameters.bool_put(this.paramEnabled.get(i), this.checkBoxes.get(i).isSelected());
				}
				if (e.getSource() == this.textFields.get(i))
				{
					this.parameters.double_put(this.paramScales.get(i), Double.parseDouble(this.textFields.get(i).getText()));
				}
				i = i+1;
			}

			broadcast(this, strings[8]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// With no editor built there is nothing to read, and the stored parameters stay as
			// they are.
			if (this.tabbedPane == null)
			{
				return;
			}
			RefractionUtils.refresh();
			int i = 0;
			while (i < this.widgets.size())
			{
				this.parameters.bool_put(this.paramEnabled.get(i), this.checkBoxes.get(i).isSelected());
				this.parameters.double_put(this.paramScales.get(i), Double.parseDouble(this.textFields.get(i).getText()));
				i = i+1;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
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
			// The pane is built only once and later calls return the same pane, so the messenger
			// listener is added a single time.
			if (this.tabbedPane == null)
			{
				this.tabbedPane = new JTabbedPane();
				this.checkBoxes = new ArrayList<JCheckBox>();
				this.textFields = new ArrayList<JTextField>();
				this.widgets = new ArrayList<TableEntryParameterWidget>();
				int i = 0;
				while(true)
				{
					if(i >= this.paramNames.size())
					{
						break;
					}
					LinearLayoutWidget tabPane = LinearLayoutWidget.vert(0, null);
					String x = strings[12];
					// Tab titles use a 1-based slot number, so slot 0 is shown as tab 1.
					this.tabbedPane.addTab(String.format(x, i+1), tabPane);
					TableEntryParameterWidget widget = new TableEntryParameterWidget(null, 0, parameters, this, this.paramNames.get(i), this.paramLabels.get(i), strings[14], strings[11]);

					JCheckBox checkBox = new JCheckBox(strings[4]);
					checkBox.addActionListener(this);
					this.checkBoxes.add(checkBox);
					JTextField textField = new JTextField(strings[2]);
					textField.addActionListener(this);
					this.textFields.add(textField);
					this.widgets.add(widget);
					widget.addSimple(2, new JLabel(strings[5]), textField);
					widget.addSimple(3, new JLabel(" "), checkBox);
					tabPane.addComponent(widget, 0);
					// Controls start from the stored values, with a default scale of 1.0 and the
					// slot switched off.
					double scale = this.parameters.double_get(this.paramScales.get(i), 1.0);
					textField.setText(Double.toString(scale));
					boolean enabled = this.parameters.bool_get(this.paramEnabled.get(i), false);
					checkBox.setSelected(enabled);
					tabPane.addStretch(10);
					i = i+1;
				}
				this.refreshWidgets();
				Tools_FontChanger.changeSizeOfFont(this.tabbedPane, -2, null, true);
				Messenger.singleton().addListener(this);
			}
			return this.tabbedPane;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			// The exception is recorded and then rethrown so the caller also sees the failure.
			throw e;
		}
	}


	protected void refreshWidgets()
	{
	}
	
	
	/**
	 * Returns true as soon as one enabled slot's trace-table entry name matches the string table
	 * entry, ignoring case; any exception gives false.
	 */
	public boolean requiresTraceTableColumns()
	{
		try
		{
			boolean re = false;
			int i = 0;
			while (i < this.paramNames.size())
			{
				String traceTableEntryName = this.parameters.string_get(this.paramNames.get(i), strings[0]);
				boolean enabled = this.parameters.bool_get(this.paramEnabled.get(i), false);
				if (enabled && traceTableEntryName.equalsIgnoreCase(strings[18]))
				{
					re = true;
					break;
				}
				i = i+1;
			}
			return re;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}


	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			this.ensemble = ensemble;
			// Text-field scales are copied into the parameters first, so a scale typed without
			// pressing Enter still applies.
			if (this.tabbedPane != null)
			{
				int i = 0;
				while(true)
				{
					if(i >= this.paramScales.size())
					{
						break;
					}
					this.parameters.double_put(this.paramScales.get(i), Double.parseDouble(this.textFields.get(i).getText()));
					i = i+1;
				}
			}
			int i = 0;
			while (i < this.paramNames.size())
			{
				String traceTableEntryName = this.parameters.string_get(this.paramNames.get(i), strings[16]);
				String headerTableEntryName = this.parameters.string_get(this.paramLabels.get(i), strings[0]);
				double scale = this.parameters.double_get(this.paramScales.get(i), 1.0);
				boolean enabled = this.parameters.bool_get(this.paramEnabled.get(i), false);
				if (enabled)
				{
					// A slot whose entry is not in the dictionary is skipped without any message.
					if (this.ensemble.dictionary().containsEntry(traceTableEntryName, headerTableEntryName)) 
					{
						int indexInDictionary = this.ensemble.dictionary().getEntryIndex(traceTableEntryName, headerTableEntryName);
						int j = 0;
						while(true)
						{
							if(j >= this.ensemble.traceCount())
							{
								break;
							}
							EnsembleTrace que = this.ensemble.trace(j);
							// For example, a scale of 0.001 and a header value of 250 give a shift
							// of 0.25. Shifts from several enabled slots add up on the same trace,
							// and each is cast to float before it is applied.
							double shift = scale * que.header().getDouble(indexInDictionary);
							que.data().addShiftToFirstSampleCoord( (float) shift);
							j = j+1;
						}	
					}
				}
				i = i+1;
			}
		}
		catch(Exception e)
		{
			// The exception is not rethrown; failure is reported through workSucceeded and
			// statusMessage instead.
			ExceptionMonitor.add(e);
			this.workSucceeded = false;
			this.statusMessage = e.getMessage();
		}
	}



	public int outputCount()
	{
		return 1;
	}


	public boolean outputValid(int outputIndex) throws Exception
	{
		// Only index 0 can be valid; any other index returns false.
		boolean re = false;
		switch(outputIndex)
		{
		case 0:
			re = this.ensemble != null;
			break;
		}
		return re;
	}


	public String outputName(int outputIndex) throws Exception
	{
		// Any index other than 0 gets this fallback name.
		String re = strings[13];
		switch (outputIndex)
		{
		case 0:
			re = strings[3];
			break;
		}
		return re;
	}


	@Override
	public Ensemble output(int outputIndex) throws Exception {
		Ensemble re = null;
		switch(outputIndex)
		{
		// This is the last case, so leaving out break changes nothing; any other index returns
		// null.
		case 0:
			re = this.ensemble;
		}
		return re;
	}


	public void reloadEditorWidgetFromParams()
	{
	}

	private static final String[] strings;

	// Decodes the packed string table: two packed sources, each split into length-prefixed parts.
	static
	{
		// The table holds 21 entries, filled in order by the running count.
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int partLength = 6;
		int pos = -1;
		int key = 8;
		boolean secondSource = false;
		int[] mask = {83, 20, 72, 14, 35, 32, 62};
		while (packedLength > 0)
		{
			pos = pos + 1;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j = j + 1)
			{
				// Each character is XORed with the current key combined with a mask entry chosen
				// by the character's position, cycling through the mask.
				chars[j] ^= (char) (key ^ mask[j % mask.length]);
			}
			decoded[count] = (new String(chars)).intern();
			count = count + 1;
			pos = pos + partLength;
			if (pos < packedLength)
			{
				// The character right after a part gives the length of the next part. When the
				// first source runs out, the loop switches to the second source with a different
				// key and stops after that one.
				partLength = packed.charAt(pos);
				continue;
			}
			if (secondSource)
			{
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = 6;
			pos = -1;
			key = 85;
			secondSource = true;
		}
		strings = decoded;
	}
}
