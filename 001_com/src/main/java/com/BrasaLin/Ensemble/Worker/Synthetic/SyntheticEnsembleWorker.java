package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/* ********************************************************************************************************************
 * Creates synthetic ensembles
 **********************************************************************************************************************/
@SuppressWarnings("SpellCheckingInspection")
public class SyntheticEnsembleWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
{
	/****************************************************************************************
	Fields
	 ****************************************************************************************/

	// encoded strings, decoded once when the class is loaded
	private static final String[]          strings;

	static
	{
		String[] decoded = new String[64];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		if (dataLength == 0) strings = decoded; else
		outer:
		while (true)
		{
			int key = 19;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0005';
								position = -1;
								break;
						}
						key = 73;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 75;
							break;
						case 1:
							mask = 114;
							break;
						case 2:
							mask = 125;
							break;
						case 3:
							mask = 15;
							break;
						case 4:
							mask = 50;
							break;
						case 5:
							mask = 61;
							break;
						default:
							mask = 3;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	// for parameters
	protected JTabbedPane tabbedPane                   = null;

	// output ensemble
	protected Ensemble    outputEnsemble               = null;

	// ensemble filled by the synthetic creator
	protected Ensemble    ensembleBuffer               = new Ensemble();

	// parameter 1 label
	protected JLabel                  traceCountLabel  = new JLabel(strings[42]);

	// parameter 2 label
	protected JLabel                  sampleCountLabel = new JLabel(strings[61]);

	// parameter 3 label
	protected JLabel                  sampleRateLabel  = new JLabel(strings[19]);

	// parameter 4 label
	protected JLabel                  xSpacingLabel    = new JLabel(strings[12]);

	// parameter 5 label
	protected JLabel                  ySpacingLabel    = new JLabel(strings[20]);

	// parameter 6 label
	protected JLabel                  xMinLabel        = new JLabel(strings[58]);

	// parameter 7 label
	protected JLabel                  yMinLabel        = new JLabel(strings[33]);

	// parameter 8 label
	protected JLabel                  depthLabel       = new JLabel(strings[10]);

	// parameter 9 label
	protected JLabel                  depthStepLabel   = new JLabel(strings[8]);

	// parameter 10 label
	protected JLabel                  offsetStartLabel = new JLabel(strings[47]);

	// parameter 11 label
	protected JLabel                  offsetStepLabel  = new JLabel(strings[54]);

	// parameter 12 label
	protected JLabel                  offsetEndLabel   = new JLabel(strings[30]);

	// parameter 13 label
	protected JLabel                  maxFrequencyLabel= new JLabel(strings[57]);

	// parameter 14 label
	protected JLabel                  minFrequencyLabel= new JLabel(strings[1]);

	// parameter 15 label
	protected JLabel                  velocityMinLabel = new JLabel(strings[51]);

	// parameter 16 label
	protected JLabel                  velocityMaxLabel = new JLabel(strings[46]);

	// empty label
	protected JLabel                  spacerLabel      = new JLabel(" ");

	// trace count field
	protected JTextField  traceCountField =  new JTextField(1000);

	// samples per trace field
	protected JTextField  sampleCountField = new JTextField(2000);

	// sample rate field
	protected JTextField                   sampleRateField  =  new JTextField(500);

	// x spacing field
	protected JTextField                   xSpacingField    =  new JTextField(Double.toString(100.0));

	// y spacing field
	protected JTextField                   ySpacingField    =  new JTextField(Double.toString(800.0));

	// minimum x field
	protected JTextField                   xMinField        =  new JTextField(Double.toString(100.0));

	// minimum y field
	protected JTextField                   yMinField        =  new JTextField(Double.toString(800.0));

	// depth field
	protected JTextField                   depthField       =  new JTextField(Double.toString(100000.0));

	// depth step field
	protected JTextField                   depthStepField   =  new JTextField(Double.toString(100000.0));

	// offset start field
	protected JTextField                   offsetStartField =  new JTextField(Double.toString(300.0));

	// offset step field
	protected JTextField                   offsetStepField  =  new JTextField(Double.toString(300.0));

	// offset end field
	protected JTextField                   offsetEndField   =  new JTextField(Double.toString(300.0));

	// first of four increasing values
	protected JTextField                   maxFrequencyField=  new JTextField(Double.toString(3000.0));

	// second of four increasing values
	protected JTextField                   minFrequencyField=  new JTextField(Double.toString(5000.0));

	// third of four increasing values
	protected JTextField                   velocityMinField =  new JTextField(Double.toString(7000.0));

	// fourth of four increasing values
	protected JTextField                   velocityMaxField =  new JTextField(Double.toString(9000.0));

	// maximum time field
	protected JTextField                   timeField;

	protected long                         elapsedTime;

	// which shot are we doing
	protected int                          shotIndex        =  0;

	// add noise
	protected JCheckBox                    randomNoiseCheckBox  =  new JCheckBox();

	// model creator
	protected SyntheticCreator             syntheticCreator;

	/****************************************************************************************
	Constructor
	 ****************************************************************************************/
	public SyntheticEnsembleWorker()
	{
		try
		{
			title   = strings[13];
			category      = strings[9];
			description   = strings[62];
			cacheable  = false;
			acceptsInput = false;
			enabled= true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/****************************************************************************************
	Return the unique static identifier
	 ****************************************************************************************/
	public String uniqueID()
	{
		return strings[48];
	}

	/****************************************************************************************
	Set up to begin the process
	 ****************************************************************************************/
	public boolean prepareSource()
	{
		try
		{

			// start with the first shot
			shotIndex=0;
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/****************************************************************************************
	Work
	 ****************************************************************************************/
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// keep the input as output
			outputEnsemble = ensemble;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);

			workSucceeded=false;
			statusMessage= e.getMessage();
		}
	}

	/****************************************************************************************
	Does this worker have more ensembles to provide, between now and the end of the current input?
	 ****************************************************************************************/
	public boolean hasMoreEnsembles()
	{
		try
		{
			// create the synthetic creator if needed
			if (syntheticCreator==null)
				syntheticCreator= new SyntheticCreator();

			// set up the geometry and velocity model on the first shot
			if (shotIndex==0)
			{
				syntheticCreator.createGeometry(parameters);
				syntheticCreator.setVelocityModel(parameters);
			}

			// see if we are past the end
			if (shotIndex>=syntheticCreator.shotCount())
				return false;

			// set a base trace index
			int traceIndexStart=shotIndex+1000;

			// clear the traces
			ensembleBuffer.clearTraces(false);

			// check the field values
			storeWidgetValues(false);

			// create an ensemble!
			syntheticCreator.createEnsemble(ensembleBuffer,traceIndexStart,randomNoiseCheckBox.isSelected());

			// increment
			shotIndex++;

			// okay
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/****************************************************************************************
	Return the next available output ensemble
	 ****************************************************************************************/
	public Ensemble nextEnsemble()
	{
		try
		{
			return ensembleBuffer;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	 }

	/****************************************************************************************
	Return the number of outputs
	 ****************************************************************************************/
	public int outputCount()
	 {
		return 1;
	 }

	/****************************************************************************************
	Is this output still valid?
	 ****************************************************************************************/
	public boolean outputValid(int index) throws Exception
	 {
		try
		{
			if (index==0)
				return (outputEnsemble!=null);
			else
				return false;
		}
		catch (Exception e)
		{
			throw asException(e);
		}
	  }

	/****************************************************************************************
	Return the specified output name
	 ****************************************************************************************/
	public String outputName(int index) throws Exception
	{
		try
		{
			if (index==0)
				return strings[16];
			else
				return strings[43];
		}
		catch (Exception e)
		{
			throw asException(e);
		}
	 }

	/****************************************************************************************
	Get the output
	 ****************************************************************************************/
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index==0)
				return outputEnsemble;
			else
				return null;
		}
		catch (Exception e)
		{
			throw asException(e);
		}
	 }

	/****************************************************************************************
	Does this worker have an editor widget?
	 ****************************************************************************************/
	public boolean hasEditorWidget()
	{
		return true;
	 }

	/****************************************************************************************
	Get the widget
	 ****************************************************************************************/
	public JComponent editorWidget() throws Exception
	{
		RefractionSession[] editors=SyntheticWorker.getContext();
		JTabbedPane pane;
		try
		{
			// load the parameters into the fields
			parameters.int_get(traceCountField,strings[17],1000);
			parameters.int_get(sampleCountField,strings[26],2000);
			parameters.int_get(sampleRateField,strings[41],500);
			parameters.double_get(xSpacingField,strings[18],100.0);
			parameters.double_get(ySpacingField,strings[11],800.0);
			parameters.double_get(xMinField,strings[38],100.0);
			parameters.double_get(yMinField,strings[32],800.0);
			parameters.double_get(depthField,strings[36],1e5);
			parameters.double_get(depthStepField,strings[35],1e5);
			parameters.double_get(offsetStartField,strings[22],300.0);
			parameters.double_get(offsetStepField,strings[27],300.0);
			parameters.double_get(offsetEndField,strings[7],300.0);
			parameters.double_get(maxFrequencyField,strings[23],3000.0);
			parameters.double_get(minFrequencyField,strings[60],5000.0);
			parameters.double_get(velocityMinField,strings[0],7000.0);
			parameters.double_get(velocityMaxField,strings[45],9000.0);

			// create the panel
			tabbedPane = new JTabbedPane();

			// build the first tab
			int index=0;
			GridLayoutWidget grid0= new GridLayoutWidget(3,null);
			grid0.addSimple(index++,traceCountLabel,traceCountField);
			grid0.addSimple(index++,sampleCountLabel,sampleCountField);
			grid0.addSimple(index++,sampleRateLabel,sampleRateField);
			grid0.addSimple(index++,xSpacingLabel,xSpacingField);
			grid0.addSimple(index++,ySpacingLabel,ySpacingField);
			grid0.addSimple(index++,xMinLabel,xMinField);
			grid0.addSimple(index++,yMinLabel,yMinField);
			grid0.addSimple(index++,spacerLabel,spacerLabel);
			grid0.addSimple(index++,depthLabel,depthField);
			grid0.addSimple(index++,depthStepLabel,depthStepField);
			tabbedPane.add(grid0,strings[56]);

			// second tab
			LinearLayoutWidget panel1= LinearLayoutWidget.vert(3,null);
			randomNoiseCheckBox.setSelected(parameters.bool_get(strings[15]));
			double maximumTime=parameters.double_get(strings[14],2000.0);
			timeField = new JTextField(Double.toString(maximumTime));
			timeField.addActionListener(this);
			panel1.addHorzPair(randomNoiseCheckBox,0,new JLabel(strings[29]),10);
			panel1.addHorzPair(new JLabel(strings[31]),0,timeField,10);
			GridLayoutWidget grid1=panel1.createGridLayoutWidget(0,null,0);
			index=0;
			grid1.addSimple(index++,offsetStartLabel,offsetStartField);
			grid1.addSimple(index++,offsetStepLabel,offsetStepField);
			grid1.addSimple(index++,offsetEndLabel,offsetEndField);
			grid1.addSimple(index++,spacerLabel,spacerLabel);
			grid1.addSimple(index++,maxFrequencyLabel,maxFrequencyField);
			grid1.addSimple(index++,minFrequencyLabel,minFrequencyField);
			grid1.addSimple(index++,velocityMinLabel,velocityMinField);
			grid1.addSimple(index++,velocityMaxLabel,velocityMaxField);
			tabbedPane.add(panel1,strings[39]);

			pane = tabbedPane;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
		if (editors != null)
		{
			RefractionSession.done(new int[2]);
		}
		return pane;
	}

	/****************************************************************************************
	Interface for receiving item state change events.
	 ****************************************************************************************/
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getParametersFromWidget();
		}
		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	/****************************************************************************************
	Reload the editor widget from the parameters (nothing to do here)
	 ****************************************************************************************/
	public void reloadEditorWidgetFromParams()
	{
	}

	/****************************************************************************************
	Respond to an action event, such as hitting enter on a field
	 ****************************************************************************************/
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// get the parameters
			getParametersFromWidget();

			// broadcast the change
			broadcast(this,strings[50]);
		}
		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	/****************************************************************************************
	Get the parameters from the widget
	 ****************************************************************************************/
	public void getParametersFromWidget()
	{
		try
		{
			storeWidgetValues(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/****************************************************************************************
	Store the field values in the parameters, optionally broadcasting the change
	 ****************************************************************************************/
	public void storeWidgetValues(boolean signalChange)
	{
		try
		{
			if (tabbedPane==null)
				return;

			// extract some values
			int traceCount=Tools_Widget.extractInteger(traceCountField,1000,1,1000000);
			int sampleCount=Tools_Widget.extractInteger(sampleCountField,2000,1,3000000);
			int sampleRate=Tools_Widget.extractInteger(sampleRateField,500,1,10000000);
			double xSpacing=Tools_Widget.extractDouble(xSpacingField,100.0,1.0,1000.0);
			double ySpacing=Tools_Widget.extractDouble(ySpacingField,800.0,1.0,10000.0);
			double xMin=Tools_Widget.extractDouble(xMinField,100.0,1.0,1000.0);
			double yMin=Tools_Widget.extractDouble(yMinField,800.0,1.0,10000.0);
			double maxDepth=Tools_Widget.extractDouble(depthField,1e5,0,Double.MAX_VALUE);
			double depthStep=Tools_Widget.extractDouble(depthStepField,1e5,0,Double.MAX_VALUE);
			double offsetStart=Tools_Widget.extractDouble(offsetStartField,300.0,1.0,1.0e8);
			double offsetStep=Tools_Widget.extractDouble(offsetStepField,300.0,1.0,1.0e8);
			double offsetEnd=Tools_Widget.extractDouble(offsetEndField,300.0,1.0,1.0e8);
			double maxFrequency=Tools_Widget.extractDouble(maxFrequencyField,3000.0,50.0,1.0e6);
			double minFrequency=Tools_Widget.extractDouble(minFrequencyField,5000.0,maxFrequency+1.0,1.0e6);
			double velocityMin=Tools_Widget.extractDouble(velocityMinField,7000.0,minFrequency+1.0,1.0e6);
			double velocityMax=Tools_Widget.extractDouble(velocityMaxField,9000.0,velocityMin+1.0,1.0e6);

			// store the values
			parameters.int_put(strings[5],traceCount);
			parameters.int_put(strings[6],sampleCount);
			parameters.int_put(strings[25],sampleRate);
			parameters.double_put(strings[40],xSpacing);
			parameters.double_put(strings[63],ySpacing);
			parameters.double_put(strings[34],xMin);
			parameters.double_put(strings[21],yMin);
			parameters.double_put(strings[52],maxDepth);
			parameters.double_put(strings[49],depthStep);

			// get the noise values
			boolean addNoise= randomNoiseCheckBox.isSelected();
			parameters.bool_put(strings[55],addNoise);
			double maximumTime=Tools_Widget.extractDouble(timeField,2000.0,0,20000.0);
			parameters.double_put(strings[44],maximumTime);
			parameters.double_put(strings[37],offsetStart);
			parameters.double_put(strings[28],offsetStep);
			parameters.double_put(strings[59],offsetEnd);
			parameters.double_put(strings[53],maxFrequency);
			parameters.double_put(strings[4],minFrequency);
			parameters.double_put(strings[2],velocityMin);
			parameters.double_put(strings[24],velocityMax);

			// broadcast about the change
			if (signalChange)
				broadcast(this,strings[3]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/***********************************************************************************************
	* Notify that the document has been updated and to re-acquire the values
	***********************************************************************************************/
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			// get the new ones
			storeWidgetValues(false);
		}
		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	/***********************************************************************************************
	* Update the parameters
	***********************************************************************************************/
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			// get the new ones
			storeWidgetValues(false);
		}
		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	/***********************************************************************************************
	* Update the parameters
	***********************************************************************************************/
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			// get the new ones
			storeWidgetValues(false);
		}
		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	/****************************************************************************************
	Return the percent completion
	 ****************************************************************************************/
	public double percentDone()
	{
		if (syntheticCreator!=null)
		{
			// divide by number of shots
			return 100.0*shotIndex/(0.01+syntheticCreator.shotCount());
		}
		else
			return 0.0;
	 }

	private static Exception asException(Exception e)
	{
		return e;
	}
}
