package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PlotPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected Ensemble ensemble = null;
	protected float values[] = null;
	protected LinearLayoutWidget editorLayout;

	protected JCheckBox firstOptionBox;
	protected JCheckBox secondOptionBox;
	protected JCheckBox thirdOptionBox;
	protected JCheckBox fourthOptionBox;
	protected JCheckBox fifthOptionBox;

	private static final String[] stringTable;

	// Decodes the string table: chunks are length-prefixed and XOR-masked with a per-part key.
	static
		{
		String[] table = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = 'K';
		int position = -1;
		int key = 20;
		boolean lastPart = false;
		while (dataLength > 0)
			{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
				{
				int mask;
				switch (i % 7)
					{
					case 0:
						mask = 115;
						break;
					case 1:
						mask = 43;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 119;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 87;
						break;
					}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength)
				{
				chunkLength = data.charAt(position);
				continue;
				}
			if (lastPart)
				break;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0018';
			position = -1;
			key = 116;
			lastPart = true;
			}
		stringTable = table;
		}


	// CONSTRUCTOR -------------------------------------------------------------------------
	/**
	 * Construct a new PlotPicker.
	 */
	public PlotPickerWorker()
		{
		try
		{
		String[] strings = stringTable;
		title = strings[4];
		description = strings[25];
		category = strings[1];
		interactive = true;
		interactive = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	// --------------------------------------------------------------------------------------------
	/**
	 * Constant String that returns the uniqueID of this program.
	 */
	@Override
	public String uniqueID()
		{
		return stringTable[10];
		}

	// --------------------------------------------------------------------------------------------
	/**
	 * An Action has occurred on the editor panel widget (the GUI).
	 */
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
		{
		getParametersFromWidget();
		broadcast(this, stringTable[7]);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }

		}


	// ---------------------------------------------------------------------------
	/**
	 * Get the parameters FROM the widget.
	 */
	@Override
	public void getParametersFromWidget()
		{
		try
		{
		if (editorLayout == null) return;
		
		ParameterTree tree = parameters;
		String[] strings = stringTable;
		tree.bool_put(strings[26],  this.firstOptionBox.isSelected());
		parameters.bool_put(strings[23],  this.thirdOptionBox.isSelected());
		parameters.bool_put(strings[14],  this.secondOptionBox.isSelected());
		parameters.bool_put(strings[13],  this.fourthOptionBox.isSelected());
		parameters.bool_put(strings[22],  this.fifthOptionBox.isSelected());
		} catch (Exception e) { ExceptionMonitor.add(e); }
		}

	// ---------------------------------------------------------------------------
	/** Local callback neccessary by the IParemeterWidgetListener interface. */
	public void handleParameterWidgetChanged(Object master)
		{
		}

	// ---------------------------------------------------------------------------
	@Override
	public boolean hasEditorWidget()
		{
		return true;
		}

	// ---------------------------------------------------------------------------
	/** return a widget to edit the parameters of this worker */
	@Override
	public JComponent editorWidget() throws Exception
		{
		try
		{
		if (editorLayout == null)
			{
			editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			String[] strings = stringTable;
			String text = strings[0];
			JLabel l = new JLabel(text);
			editorLayout.addComponent(l, 0);
			editorLayout.createGapLabel(15);

			text = strings[2];
			l = new JLabel(text);
			editorLayout.addComponent(l, 0);
			editorLayout.createGapLabel(15);

			// get existing parameter values
			boolean showObs2 = parameters.bool_get(strings[19], true);
			boolean showObs3 = parameters.bool_get(strings[3], true);
			boolean showObs4 = parameters.bool_get(strings[5], true);
			boolean showObs5 = parameters.bool_get(strings[15], true);
			boolean showObs8 = parameters.bool_get(strings[12], true);

			
			// put up the checkbox options
			this.firstOptionBox = new JCheckBox(strings[16]);
			this.secondOptionBox = new JCheckBox(strings[11]);
			this.thirdOptionBox = new JCheckBox(strings[6]);
			this.fourthOptionBox = new JCheckBox(strings[18]);
			this.fifthOptionBox = new JCheckBox(strings[9]);

			firstOptionBox.setSelected(showObs4);
			secondOptionBox.setSelected(showObs2);
			fourthOptionBox.setSelected(showObs5);
			thirdOptionBox.setSelected(showObs3);
			fifthOptionBox.setSelected(showObs8);

			editorLayout.addComponent(firstOptionBox, 0);
			editorLayout.addComponent(secondOptionBox, 0);
			editorLayout.addComponent(thirdOptionBox, 0);
			editorLayout.addComponent(fourthOptionBox, 0);
			editorLayout.addComponent(fifthOptionBox, 0);

			this.firstOptionBox.addActionListener(this);
			this.secondOptionBox.addActionListener(this);
			this.fourthOptionBox.addActionListener(this);
			this.thirdOptionBox.addActionListener(this);
			this.fifthOptionBox.addActionListener(this);
			
			// add a stretch
			editorLayout.addStretch(10);
			} // if editorLAyout==null

		return editorLayout;
		} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
		}

	// --------------------------------------------------------
	protected void work(Ensemble input) throws Exception
		{
		try
		{
		ensemble = input;

		// make sure the session is valid before proceeding
		if (!RefractionSession.getInstance().isOpen())
			return;

		DelayTimeSettings dt = RefractionSession.getDelayTimeSettings();

		if (dt.getDelayTimeList().getLayerCount() < 1)
			{
			this.workSucceeded = false;
			statusMessage = stringTable[17];
			return;
			}
		
		//Get a few paramaters from the worker:
		ParameterTree tree = parameters;
		String[] strings = stringTable;
		boolean showObservation2 = tree.bool_get(strings[19], true);
		boolean showObservation4 = parameters.bool_get(strings[5], true);
		boolean showObservation5 = parameters.bool_get(strings[15], true);
		boolean showObservation3 = parameters.bool_get(strings[3], true);
		boolean showObservation8 = parameters.bool_get(strings[12], true);

		// plot the data
		dt.applyDelayTime(input, showObservation2, showObservation4, showObservation5, showObservation3, showObservation8);
		
		//Make certain that the required pick is registered.
		input.pickPlotData().addRequiredPick(strings[20]);
		
		//Add the plot definition.
		input.pickPlotData().add(strings[8], Color.blue, 9, Java2D_PointSymbol.X);
		
		} catch (Exception e)
			{
			ExceptionMonitor.add(e);
			this.workSucceeded = false;
			statusMessage = e.getMessage();
			}
		}

	/**
	 * output count
	 */
	public int outputCount()
		{
		return 1;
		}

	// --------------------------------------------------------
	/**
	 * Return whether or not this particular ensemble or output stream is valid.
	 * Generally the only way to indicate that a stream (usually the 0) stream is
	 * invalid is if the worker produces an error message i.e. valid=false; and
	 * errorMessage="my error";
	 */
	public boolean outputValid(int index) throws Exception
		{
		try
		{
		//Make certain that there was output to forward.
		if(index != 0)
			return false;
		else
			return ensemble != null;
		}
		catch (Exception e) { throw passThrough(e); }
		}

	/**
	 * Output names are used by other workers Output port name
	 */
	public String outputName(int index) throws Exception
		{
		try 
		{
		if (index == 0) return stringTable[21];
		} catch (Exception e) { throw passThrough(e); }
		return stringTable[24];
		}

	/**
	 * Output of the worker
	 */
	@Override
	public Ensemble output(int index) throws Exception
		{
		try 
		{
		if (index == 0)
			return ensemble;
		return null;
		} catch (Exception e) { throw passThrough(e); }
		}

	public void reloadEditorWidgetFromParams()
		{
		}

	private static Exception passThrough(Exception e)
		{
		return e;
		}
}
