package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionController;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickingWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{

	protected Ensemble ensemble = null;
	protected float[] floatBuffer = null;
	/** the picker options (trace filter) */
	protected PickerSettings refractionOptions = new PickerSettings();

	@Override
	public String uniqueID(){return stringTable[14];}

	protected JTabbedPane tabbedPane;

	protected SliderWidget slider;
	protected JTextField columnField;
	protected com.BrasaLin.Windows.Refraction.Picking.RefractionModeComboBox modeCombo;
	protected JButton pickButton;
	protected JCheckBox autoScaleCheckBox;
	protected JCheckBox hintCheckBox;
	protected JTextField sizeField;
	protected JCheckBox limitCheckBox;
	protected JTextField limitField;
	protected JCheckBox enabledCheckBox;
	protected JTextField minField;
	protected JTextField maxField;
	public boolean cancelled = false;

	protected String keyName;

	{
		acceptsInput = true;
		producesOutput = true;
		keyName = stringTable[28];
	}

	public PickingWorker()
	{
		try
		{
			category = stringTable[0];
			title = stringTable[52];
			description = stringTable[2];
			interactive = true;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	public void handleParameterWidgetChanged(Object object)
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (tabbedPane == null)
				return;
			saveParameters(false);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public javax.swing.JComponent editorWidget() throws Exception
	{
		int state[] = getKeyState();
		try
		{
			if (tabbedPane == null)
			{
				com.BrasaLin.Refraction.RefractionSession session = com.BrasaLin.Refraction.RefractionSession.getInstance();
				boolean sessionActive = session.isWindowMode();
				tabbedPane = new JTabbedPane();
				LinearLayoutWidget tabPanel = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(stringTable[46], tabPanel);
				double threshold = parameters.double_get(stringTable[48], 0.80000000000000004D);
				slider = new SliderWidget(this, null, stringTable[48], 0, threshold, 0.01D, 1.0D);
				slider.setRangeLocked(false);
				com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				tabPanel.addComponent(slider, 0);
				columnField = new JTextField(stringTable[29]);
				columnField.addActionListener(this);
				columnField.setEnabled(false);
				modeCombo = new com.BrasaLin.Windows.Refraction.Picking.RefractionModeComboBox();
				modeCombo.getListener().addListener(this);
				LinearLayoutWidget groupPanel = tabPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, stringTable[39], 0);
				LinearLayoutWidget rowPanel = groupPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				rowPanel.addComponent(new JLabel(stringTable[9]), 0);
				rowPanel.addComponent(columnField, 10);
				rowPanel.addComponent(new JLabel(stringTable[56]), 0);
				rowPanel.addComponent(modeCombo, 0);
				String buttonLabel = "";
				if (sessionActive)
				{
					buttonLabel = stringTable[24];
					if (state == null)
						buttonLabel = stringTable[10];
				} else
				{
					buttonLabel = stringTable[10];
				}
				pickButton = tabPanel.createButton(buttonLabel, this, 0);
				tabPanel.addStretch(10);
				if (sessionActive)
				{
					tabPanel = LinearLayoutWidget.vert(3, null);
					tabbedPane.addTab(stringTable[30], tabPanel);
					hintCheckBox = new JCheckBox(stringTable[53]);
					boolean hintSelected = parameters.bool_get(stringTable[38], false);
					hintCheckBox.setSelected(hintSelected);
					hintCheckBox.addActionListener(this);
					double sizeValue = parameters.double_get(stringTable[13], 200D);
					sizeField = new JTextField(Double.toString(sizeValue));
					sizeField.addActionListener(this);
					groupPanel = tabPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, 0, stringTable[8], 0);
					groupPanel.addComponent(new JLabel(stringTable[33]), 0);
					groupPanel.addComponent(sizeField, 10);
					groupPanel.addComponent(hintCheckBox, 0);
					limitCheckBox = new JCheckBox(stringTable[41]);
					limitCheckBox.addActionListener(this);
					boolean limitSelected = parameters.bool_get(stringTable[35], false);
					limitCheckBox.setSelected(limitSelected);
					limitField = new JTextField();
					limitField.addActionListener(this);
					limitField.setText(stringTable[23]);
					if (parameters.double_exists(stringTable[34]))
					{
						double limitValue = parameters.double_get(stringTable[34], 100D);
						limitField.setText(Double.toString(limitValue));
					}
					groupPanel = tabPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, 0, stringTable[20], 0);
					groupPanel.addComponent(limitCheckBox, 0);
					groupPanel.addComponent(limitField, 10);
					limitField.setEditable(limitCheckBox.isSelected());
					limitField.setEnabled(limitCheckBox.isSelected());
					groupPanel = tabPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, stringTable[40], 0);
					autoScaleCheckBox = new JCheckBox(stringTable[54]);
					boolean autoScaleSelected = parameters.bool_get(stringTable[49], false);
					autoScaleCheckBox.setSelected(autoScaleSelected);
					autoScaleCheckBox.addActionListener(this);
					groupPanel.addComponent(autoScaleCheckBox, 0);
					groupPanel.addComponent(new JLabel(stringTable[50]), 0);
					tabPanel.addStretch(10);
				}
				tabPanel = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(stringTable[26], tabPanel);
				GridLayoutWidget filterGrid = tabPanel.createGridLayoutWidget(0, stringTable[27], 0);
				int row = 0;
				enabledCheckBox = new JCheckBox(stringTable[6]);
				enabledCheckBox.setSelected(parameters.bool_get(stringTable[55], false));
				filterGrid.addComponent(enabledCheckBox, row++, 1, 1.0D, 10D);
				minField = new JTextField(parameters.string_get(stringTable[37], ""));
				maxField = new JTextField(parameters.string_get(stringTable[44], stringTable[43]));
				filterGrid.addSimple(row++, new JLabel(stringTable[4]), minField);
				filterGrid.addSimple(row++, new JLabel(stringTable[11]), maxField);
				tabPanel.addStretch(10);
				com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
			}
			return tabbedPane;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	public void markDirty()
	{
		try
		{
			parameters.bool_put(stringTable[51], true);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	public void handleGenericObjectListener(Object source, Object value)
	{
		try
		{
			if (source != modeCombo)
				return;
			if (RefractionController.getInstance().pickingActive)
				broadcast(this, stringTable[15]);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	protected void saveParameters(boolean notify)
	{
		try
		{
			try
			{
				parameters.double_put(stringTable[48], slider.getDoubleValue());
				parameters.string_put(stringTable[22], columnField.getText());
				parameters.bool_put(stringTable[55], enabledCheckBox.isSelected());
				parameters.double_put(stringTable[37], Tools_Widget.extractDouble(minField, 0.0D, 0.0D, 1000000D));
				parameters.double_put(stringTable[44], Tools_Widget.extractDouble(maxField, 0.0D, 0.0D, 1000000D));
				if (autoScaleCheckBox != null)
					parameters.bool_put(stringTable[49], autoScaleCheckBox.isSelected());
			}
			catch (Exception exception)
			{
				throw exception;
			}
			try
			{
				if (hintCheckBox != null)
					parameters.bool_put(stringTable[38], hintCheckBox.isSelected());
			}
			catch (Exception exception1)
			{
				throw exception1;
			}
			try
			{
				if (sizeField != null)
					parameters.double_put(stringTable[13], Tools_Widget.extractDouble(sizeField, 200D, 1.0D, 1000D));
			}
			catch (Exception exception2)
			{
				throw exception2;
			}
			try
			{
				if (limitCheckBox != null)
				{
					parameters.bool_put(stringTable[35], limitCheckBox.isSelected());
					parameters.double_put(stringTable[34], Tools_Widget.extractDouble(limitField, 100D, 0.0D, 200000D));
					limitField.setEditable(limitCheckBox.isSelected());
					limitField.setEnabled(limitCheckBox.isSelected());
				}
			}
			catch (Exception exception3)
			{
				throw exception3;
			}
			try
			{
				if (notify)
					broadcast(this, stringTable[16]);
			}
			catch (Exception exception4)
			{
				throw exception4;
			}
		}
		catch (Exception exception5)
		{
			ExceptionMonitor.add(exception5);
		}
	}

	@Override
	public String getColumnName()
	{
		try
		{
			return stringTable[29];
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			return "";
		}
	}

	@Override
	public void itemStateChanged(java.awt.event.ItemEvent itemEvent)
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			if (pickButton == actionEvent.getSource())
			{
				cancelled = false;
				saveParameters(false);
				broadcast(this, stringTable[3]);
			} else
			{
				saveParameters(true);
			}
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	protected void work(Ensemble ens) throws Exception
	{
		try
		{
			boolean filter = false;
			double traceMin = 0;
			double traceMax = 100000;
			boolean runningInGeoSpark = getIsRunningInGeoSpark();
			try
			{
				if (refractionOptions != null && refractionOptions.filterEnabled)
				{
					filter = parameters.bool_get(stringTable[47], false);
					traceMin = parameters.double_get(stringTable[18], 0);
					traceMax = parameters.double_get(stringTable[25], 0);
					if (filter)
						ens.filter(stringTable[21], stringTable[19], traceMin, traceMax);
				}
			}
			catch(Exception ex)
			{
				throw ex;
			}
			boolean sessionActive = false;
			if(!runningInGeoSpark)
			{
				com.BrasaLin.Refraction.RefractionSession session = com.BrasaLin.Refraction.RefractionSession.getInstance();
				sessionActive = session.isWindowMode();
			}
			ensemble = ens;
			boolean markPicks = parameters.bool_get(stringTable[7], false);
			double threshold = parameters.double_get(stringTable[58], 0.80000000000000004D);
			threshold = Math.max(threshold, 0.01D);
			threshold = Math.min(threshold, 0.99D);
			String pickName = stringTable[36];
			parameters.string_get(stringTable[42], com.BrasaLin.Refraction.RefractionData.Peak.name());
			parameters.bool_get(stringTable[5], false);
			boolean autoPickFlag = parameters.bool_get(stringTable[57], false);
			double pickWindow = parameters.double_get(stringTable[17], 200D);
			com.BrasaLin.Refraction.RefractionData refractionData = RefractionController.getInstance().getRefractionData();
			try
			{
				com.BrasaLin.Ensemble.EnsemblePicks.computePicks(ens, pickName, refractionData, (float)threshold, autoPickFlag, 0.0F, (float)pickWindow, filter, traceMin, traceMax);
				if (markPicks)
					com.BrasaLin.Ensemble.EnsemblePicks.addPickMarkers(ens, pickName, refractionData);
			}
			catch(Exception ex)
			{
				throw ex;
			}
			boolean limitRange = parameters.bool_get(stringTable[12], false);
			if (limitRange)
			{
				double pickRange = parameters.double_get(stringTable[31], 100D);
				com.BrasaLin.Ensemble.EnsemblePicks.clampPicks(ens, pickName, 0.0F, (float)pickRange);
			}

			try
			{
				ens.pickPlotData().addRequiredPick(pickName);
				if(!sessionActive)
					ens.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
			}
			catch(Exception ex)
			{
				throw ex;
			}
			hasOutputPick = true;
			outputPickName = pickName;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			workSucceeded = false;
			statusMessage = exception.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int i) throws Exception
	{
		try
		{
			if (i != 0)
				return false;
			return ensemble != null;
		}
		catch (Exception exception)
		{
			throw exception;
		}
	}

	public String outputName(int i) throws Exception
	{
		try
		{
			if (i == 0)
				return stringTable[32];
		}
		catch (Exception exception)
		{
			throw exception;
		}
		return stringTable[45];
	}

	@Override
	public com.SoldeBex.Ensemble.Ensemble output(int i) throws Exception
	{
		try
		{
			if (i == 0)
				return ensemble;
			else
				return null;
		}
		catch (Exception exception)
		{
			throw exception;
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	 public static void setKeyState(int state[])
	 {
		keyState = state;
	 }
	 private static int[] keyState;
	 public static int[] getKeyState()
	 {
		return keyState;
	 }
	 
	private static final String stringTable[];
	
	// Decodes the packed string table.
	static
	{
		String table[] = new String[59];
		int state[] = new int[5];
		int count = 0;
		setKeyState(state);
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;
		outer:
		while (encodedLength > 0)
		{
			int xorKey = 74;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char chars[] = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					char mask;
					switch (j % 7)
					{
						case 0:
							mask = 'q';
							break;

						case 1:
							mask = 'g';
							break;

						case 2:
							mask = 'S';
							break;

						case 3:
							mask = '1';
							break;

						case 4:
							mask = 'X';
							break;

						case 5:
							mask = '4';
							break;

						default:
							mask = 'm';
							break;
					}
					chars[j] = (char)(chars[j] ^ (xorKey ^ mask));
				}
				String decoded = new String(chars).intern();
				table[count++] = decoded;
				position += chunkLength;
				if (pass == 0)
				{
					if (position >= encodedLength)
						break outer;
					chunkLength = encoded.charAt(position);
				}
				else
				{
					if (position < encodedLength)
					{
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\n';
					position = -1;
				}
				xorKey = 116;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				pass = 0;
			}
		}

		stringTable = table;
	}
}
