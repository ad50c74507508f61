/*
 * Adds a named pick to each ensemble passed through this worker and hands that same ensemble on as
 * its single output. A tabbed Swing editor, built lazily by editorWidget, holds a slider, check
 * boxes and text fields. Their listener callbacks go to storeParameters, which copies widget state
 * into the inherited parameters store and can then broadcast a change. work reads that store, has
 * EnsemblePicks create, optionally sample-adjust and clamp the pick, and registers the pick for
 * plotting. Every label and parameter key comes from the static strings table, which class
 * initialization fills before any field initializer or constructor reads it.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * Set by work and returned unchanged by output(0); while it is null, outputValid reports no
	 * output.
	 */
	protected Ensemble inputEnsemble = null;
	protected float[] samples = null;

	/**
	 * Built by the first editorWidget call; storeParameters and getParametersFromWidget take null
	 * to mean no editor yet and return without touching parameters.
	 */
	protected JTabbedPane tabs;
	protected SliderWidget valueSlider;
	protected JTextField pickNameField;
	protected JButton actionButton;
	/**
	 * Created only in window mode, so storeParameters checks each of these for null before reading
	 * it.
	 */
	protected JCheckBox extraCheckBox, flagCheckBox;
	protected JTextField widthField;
	protected JCheckBox limitCheckBox;
	protected JTextField limitField;
	protected JCheckBox enableCheckBox;
	protected JTextField minField, maxField;

	/**
	 * Refreshed at the end of storeParameters by reading the stored values back from parameters,
	 * not from the widgets.
	 */
	public boolean enabled = false;
	public double minValue = 0.0,
		maxValue = 0.0;

	protected String label = strings[33];

	public PickerWorker()
	{
		// A failure here is logged to ExceptionMonitor instead of aborting construction.
		try
		{
			enabled = true;
			title = strings[18];
			title = strings[28];
			category = strings[15];
			visible = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID()
	{
		return strings[44];
	}

	public void handleParameterWidgetChanged(Object pObject)
	{
		// Stores with a broadcast, so listeners see every slider change.
		try { storeParameters(true); }
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (tabs == null) return;

			// Stores without broadcasting, so values can be collected without notifying listeners.
			storeParameters(false);
		}
		catch (Exception e)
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
		// Read before the widgets are built; in window mode a null result selects the alternate
		// button label below.
		int[] pKeyState = PickingWorker.getKeyState();

		try
		{
			// Widgets are created once; later calls return the same tabs, and values changed in
			// parameters elsewhere are not pushed back into them.
			if (tabs == null)
			{
				RefractionSession pSession = RefractionSession.getInstance();
				boolean bEditMode = pSession.isWindowMode();

				LinearLayoutWidget pContainer;

				tabs = new JTabbedPane();

				pContainer = LinearLayoutWidget.vert(3, null);
				tabs.addTab(strings[23], pContainer);
				{
					String message = strings[8];
					JLabel label = new JLabel(message);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					pContainer.addComponent(label, 0);
				}

				{
					double value = parameters.double_get(strings[19], 20.0);

					// The slider starts at the stored value, default 20.0, with bounds 0.1 and
					// 100.0; work clamps the value it reads to the same range.
					valueSlider = new SliderWidget(this, null, strings[11], 0, value, 0.1, 100.0);
					valueSlider.setRangeLocked(true);
					Tools_FontChanger.changeSizeOfFont(valueSlider, -1, null, true);
					pContainer.addComponent(valueSlider, 0);
				}

				{
					String s = strings[36];
					pickNameField = new JTextField(s);
					pickNameField.addActionListener(this);
					// Disabled, so the shown name cannot be edited; work uses this same table
					// entry as the pick key.
					pickNameField.setEnabled(false);
				}
				{
					LinearLayoutWidget container = pContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[52], 0);
					{
						LinearLayoutWidget subcontainer = container.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
						subcontainer.addComponent(new JLabel(strings[39]), 0);
						subcontainer.addComponent(pickNameField, 10);
					}
					// In window mode the label is strings[2] unless no key state was read;
					// otherwise it is strings[40].
					String label = "";
					if (bEditMode)
					{
						label = strings[2];
						if (pKeyState == null)
						{
							label = strings[40];
						}
					}
					else
					{
						label = strings[40];
					}
					actionButton = pContainer.createButton(label, this, 0);
				}

				// The second tab exists only in window mode, so its widgets stay null in other
				// modes.
				if (bEditMode)
				{
					pContainer = LinearLayoutWidget.vert(3, null);
					tabs.addTab(strings[35], pContainer);

					flagCheckBox = new JCheckBox(strings[34]);
					boolean flagFlag = parameters.bool_get(strings[14], false);
					flagCheckBox.setSelected(flagFlag);
					flagCheckBox.addActionListener(this);

					double doubleVal = parameters.double_get(strings[10], 200.0);
					widthField = new JTextField(Double.toString(doubleVal));
					widthField.addActionListener(this);

					LinearLayoutWidget container = pContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[50], 0);
					container.addComponent(new JLabel(strings[45]), 0);
					container.addComponent(widthField, 10);
					container.addComponent(flagCheckBox, 0);
					// Limit
					{
						limitCheckBox = new JCheckBox(strings[27]);
						limitCheckBox.addActionListener(this);
						boolean flag = parameters.bool_get(strings[7], false);
						limitCheckBox.setSelected(flag);

						limitField = new JTextField();
						limitField.addActionListener(this);
						limitField.setText(strings[22]);
						// The field keeps its default text unless the existence check passes, in
						// which case it shows the stored value.
						if (parameters.double_exists(strings[25]))
						{
							double widthValue = parameters.double_get(strings[26], 100.0);
							limitField.setText(Double.toString(widthValue));
						}
						LinearLayoutWidget container2 = pContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[3], 0);

						container2.addComponent(limitCheckBox, 0);
						container2.addComponent(limitField, 10);
						// The limit field is editable only while its box is checked;
						// storeParameters re-syncs this on every store.
						limitField.setEditable(limitCheckBox.isSelected());
						limitField.setEnabled(limitCheckBox.isSelected());
					}
					container = pContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[54], 0);
					extraCheckBox = new JCheckBox(strings[43]);
					boolean flag = parameters.bool_get(strings[20], false);
					extraCheckBox.setSelected(flag);
					extraCheckBox.addActionListener(this);
					container.addComponent(extraCheckBox, 0);
					container.addComponent(new JLabel(strings[5]), 0);
				}
				pContainer = LinearLayoutWidget.vert(3, null);
				tabs.addTab(strings[29], pContainer);
				{
					GridLayoutWidget container = pContainer.createGridLayoutWidget(0, strings[38], 0);
					// Rows are assigned in order, starting with the enable box on row 0, then min
					// and max.
					int nextRow = 0;

					enableCheckBox = new JCheckBox(strings[51]);
					boolean enableFlag = parameters.bool_get(strings[17], false);
					enableCheckBox.setSelected(enableFlag);
					container.addComponent(enableCheckBox,
						nextRow, 1, 1.0, 10.0);
					nextRow += 1;
					// Min and max load as raw strings; storeParameters parses them back as
					// doubles.
					minField = new JTextField(parameters.string_get(strings[32], ""));
					maxField = new JTextField(parameters.string_get(strings[21], strings[9]));
					container.addSimple(nextRow++, new JLabel(strings[46]), minField);
					container.addSimple(nextRow++, new JLabel(strings[4]), maxField);
				}
				pContainer.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
			}

			return tabs;
		}
		catch (Exception pe)
		{
			ExceptionMonitor.add(pe);
			// Logged and then rethrown, so the caller still sees the failure.
			throw pe;
		}
	}

	public void resetDefaults()
	{
		try { parameters.bool_put(strings[1], true); }
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void storeParameters(boolean pSendSignal)
	{
		try 
		{
			if (tabs == null) return;

			// Each inner block rethrows to the outer catch, so the first group that fails stops
			// every later group from being stored.
			try
			{
				String s = strings[6];
				double value = valueSlider.getDoubleValue();
				parameters.double_put(s, value);

				if (extraCheckBox != null)
				{
					boolean flag = extraCheckBox.isSelected();
					parameters.bool_put(strings[37], flag);
				}
			}
			catch (Exception pE) { throw pE; }
			finally {}
			try
			{
				if (flagCheckBox != null)
				{
					boolean value = flagCheckBox.isSelected();
					parameters.bool_put(strings[49], value);
				}
			}
			catch (Exception pE) { throw pE; }
			finally {}
			try
			{
				if (widthField != null)
				{
					// Parsed with default 200.0 and bounds 1.0 and 1000.0.
					double value = Tools_Widget.extractDouble(widthField, 200.0, 1.0, 1000.0);
					parameters.double_put(strings[10], value);
				}
			}
			catch (Exception pE) { throw pE; }
			finally {}
			try
			{
				if (limitCheckBox != null)
				{
					boolean flag = limitCheckBox.isSelected();
					parameters.bool_put(strings[16], flag);
					{
						// Parsed with default 100.0 and bounds 0 and 200000.
						double limit = Tools_Widget.extractDouble(limitField, 100.0, 0, 200000);
						parameters.double_put(strings[26], limit);
					}

					limitField.setEditable(limitCheckBox.isSelected());
					limitField.setEnabled(limitCheckBox.isSelected());
				}
			}
			catch (Exception pE) { throw pE; }
			finally {}
			try
			{
				// The enable box and the min and max fields are built in every mode, so no null
				// check is needed once tabs exists.
				boolean flag = enableCheckBox.isSelected();
				parameters.bool_put(strings[0], flag);
				{
					double minVal = Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0);
					parameters.double_put(strings[48], minVal);
				}
				{
					double maxVal = Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0);
					parameters.double_put(strings[13], maxVal);
				}

				// Read back from the store, so a missing max falls back to 1000000.0.
				enabled = parameters.bool_get(strings[0], false);
				minValue = parameters.double_get(strings[48], 0.0);
				maxValue = parameters.double_get(strings[13], 1000000.0);

				// Only widget callbacks pass true; getParametersFromWidget stores without a
				// broadcast.
				if (pSendSignal)
				{
					this.broadcast(this, strings[24]);
				}
			}
			catch (Exception pE) { throw pE; }
			finally { }
		}
		catch (Exception pe)
		{
			ExceptionMonitor.add(pe);
		}
	}

	@Override
	public String getColumnName()
	{
		try
		{
			return strings[47];
		}
		catch (Exception pe)
		{
			ExceptionMonitor.add(pe);
		}

		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent pEvent)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception pe)
		{
			ExceptionMonitor.add(pe);
		}
	}

	@Override
	public void actionPerformed(ActionEvent pEvent)
	{
		try
		{
			// The action button broadcasts its own message and stores nothing; every other action
			// source stores and broadcasts.
			if (actionButton == pEvent.getSource())
			{
				String s = strings[30];
				broadcast(this, s);
				return;
			}

			storeParameters(true);
		}
		catch (Exception pe)
		{
			ExceptionMonitor.add(pe);
		}
	}

	protected void work(Ensemble pEnsemble) throws Exception
	{
		boolean bEdit = false;
		// Only called for its side effect; the result is discarded.
		PickingWorker.getKeyState();
		try
		{
			RefractionSession pSession = RefractionSession.getInstance();

			bEdit = pSession.isWindowMode();

			inputEnsemble = pEnsemble;
			{
				boolean flagFlag = parameters.bool_get(strings[37], false);
				double value = parameters.double_get(strings[6], 20.0);
				// Clamped to the slider range, so a stored 150 becomes 100 and gives a window of
				// 1.0, while 20 gives 0.2.
				value = Math.max(value, 0.1);
				value = Math.min(value, 100.0);
				String key = strings[36];
				boolean link = parameters.bool_get(strings[53], false);
				boolean bySample = parameters.bool_get(strings[49], false);
				double timeOrSample = parameters.double_get(strings[10], 200.0);
				float fwindow = (float)(0.01f * value);
				try
				{
					EnsemblePicks.createPick(pEnsemble, key, fwindow, bySample, 0.000f, (float)timeOrSample);
					
					// In sample mode the pick is additionally adjusted at the same time-or-sample
					// value passed to createPick.
					if (bySample)
					{
						EnsemblePicks.applySamplePick(pEnsemble, key, (float)timeOrSample);
					}
				}
				catch (Exception pE) { throw pE; }
				finally {}

				{
					boolean limitFlag = parameters.bool_get(strings[16], false);
					// When the limit is on, picks are clamped to the range 0 up to the stored
					// width, default 100.0.
					if (limitFlag)
					{
						double widthValue = parameters.double_get(strings[26], 100.0);
						EnsemblePicks.clampPicks(pEnsemble, key, 0.0f, (float)widthValue);
					}
				}

				try
				{
					pEnsemble.pickPlotData().addRequiredPick(key);
					// The pick is always required for plotting, but a red filled-oval symbol is
					// added only outside window mode.
					if ( ! bEdit )
					{
						pEnsemble.pickPlotData().add(key, Color.red, 9, Java2D_PointSymbol.FilledOval);
					}
				}
				catch (Exception pE) { throw pE; }
				finally { }

				// Tells the base class that this worker produced a pick and what it is called.
				hasOutputPick = true;
				outputPickName = key;
			}
		}
		catch (Exception pE)
		{
			// Failure is recorded in the status fields instead of being thrown, so the caller
			// continues.
			ExceptionMonitor.add(pE);
			workSucceeded = false;
			statusMessage = pE.getMessage();
		}

		// The key state is reset to a single zero entry whenever session flags exist, whether or
		// not work succeeded.
		if (RefractionSession.getFlags() != null)
		{
			PickingWorker.setKeyState(new int[1]);
		}

		return;
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int pIndex) throws Exception 
	{
		try
		{
			// There is only one output slot, and it is valid only after work has stored an
			// ensemble.
			if (0 != pIndex) return false;

			return (null != inputEnsemble);
		}
		catch (Exception pe)
		{
			throw passThrough(pe);
		}
	}

	public String outputName(int pIndex) throws Exception
	{
		try
		{
			if (0 == pIndex)
			{
				// Any index other than 0 falls through to the alternate name below.
				return strings[31];
			}
		}
		catch (Exception pe)
		{
			throw passThrough(pe);
		}

		return strings[42];
	}

	@Override
	public Ensemble output(int pIndex) throws Exception 
	{
		try
		{
			// Index 0 yields the input ensemble itself, not a copy made here; other indices yield
			// null.
			if (0 == pIndex)
			{
				return inputEnsemble;
			}
		}
		catch (Exception pe)
		{
			throw passThrough(pe);
		}

		return null;
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * Returns its argument, so throw passThrough(pe) rethrows the original exception.
	 */
	private static Exception passThrough(Exception pE) { return pE; }

	private static final String[] strings;
	// Two blocks of length-prefixed entries, each XOR-masked with its own seed.
	static
	{
		// Holds 55 entries across both blocks.
		String[] ss = new String[55];
		int i = 0;
		String s = "";
		int length = s.length();
		char delim = 0x16;
		int base = -1;
		int seed = 95;
		// Each pass takes delim characters following the current length character as one entry,
		// unmasks them and reads the next length character; when the first block runs out it
		// switches to the second block with its own seed, and after that block the loop stops.
		while (length > 0)
		{
			base += 1;
			String t = s.substring(base, base + delim);
			char[] data = t.toCharArray();
			for (int k = 0; k < data.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0: mask = 57; break;
					case 1: mask = 4; break;
					case 2: mask = 81; break;
					case 3: mask = 127; break;
					case 4: mask = 120; break;
					case 5: mask = 58; break;
					default: mask = 64; break;
				}
				// Each character is XORed with the seed combined with one of seven masks chosen by
				// position modulo 7.
				data[k] = (char)(data[k] ^ (seed ^ mask));
			}
			// Interned, so equal entries share one String instance.
			ss[i++] = new String(data).intern();
			base += delim;
			if (base < length)
			{
				delim = s.charAt(base);
			}
			else if (seed == 95)
			{
				s = "";
				length = s.length();
				delim = 0x9;
				base = -1;
				seed = 46;
			}
			else
			{
				break;
			}
		}
		strings = ss;
	}
}
