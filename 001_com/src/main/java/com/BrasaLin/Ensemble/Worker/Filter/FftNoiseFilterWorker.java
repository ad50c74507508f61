package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.QcWorker;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * FftNoiseFilterWorker - frequency-domain noise filtering for seismic ensembles.
 * 
 * The ensemble is split into groups; for each group the traces are sorted,
 * a time window of every trace is resampled at 4 ms, traces whose noise level
 * exceeds the threshold are zeroed, the window is passed through a 2D FFT
 * filter and the filtered window is interpolated back into the traces.
 */
public class FftNoiseFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	/***********************************************************************************************
	 * INSTANCE VARIABLES
	 **********************************************************************************************/

	// Decoded string constants
	private static final String[] strings;

	QcWorker qcWorker = new QcWorker();
	protected FFT_2D_Wrapper fftWrapper = new FFT_2D_Wrapper();
	protected ArrayRenormalization noiseEstimation = new ArrayRenormalization();
	protected ArrayList<TraceState> traceStates = new ArrayList<>();
	protected Ensemble outputEnsemble = null;
	protected float[] outputBuffer = null;
	protected LinearLayoutWidget editorLayout;
	protected SliderWidget smoothingSlider;
	protected SliderWidget lengthSlider;
	protected JTextField noiseWindowField;
	protected JTextField thresholdField;
	protected JTextField startTimeField;
	protected JTextField windowSizeField;
	protected float[] traceBuffer = new float[20];
	protected int validTraceCount = 0;
	double taperFraction = 0.2;
	double passFraction = 0.2;
	double startTime = 0.2;
	double windowLength = 0.2;
	int windowSamples = 100;
	double noiseWindow = 0.2;
	double noiseThreshold = 0.2;

	/**
	 * Trace state container for tracking filtering parameters and processing status.
	 * 
	 * Holds the per-trace sampling values, noise level, interpolator and the
	 * resampled window. These states are reused across ensemble processing cycles.
	 */
	protected class TraceState 
	{
		// Trace processing parameters
		public boolean active = false;                   // Whether trace participates in filtering
		public float   sampleInterval;                  // Sample spacing in time units
		public float   firstSample;                     // First sample coordinate
		
		// Noise assessment metrics
		public float   noiseLevel;                      // Computed noise level for this trace
		public float   scaleA;
		public float   scaleB = 1.0F;
		public float   scaleC = 1.0F;
		
		// Processing objects and data buffers
		public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();  // Spline interpolator for resampling
		public float[] filteredSamples;                 // Resampled window used for FFT filtering

		protected TraceState() 
		{
			if (ModelKind.isSecondary())
				RefractionSession.setState(new int[2]);
		}
	}
	
	/**
	 * Constructor - initializes the worker settings.
	 */
	public FftNoiseFilterWorker() 
	{
		super();
		try {
			multiThreaded = true;
			title = strings[4];
			description = strings[22];
			category = strings[9];
			canBeDeleted = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() 
	{
		return strings[14];
	}

	public void handleParameterWidgetChanged(Object widget) 
	{
		try {
			this.saveWidgetValues(true);  // Save changes and broadcast to listeners
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() 
	{
		try {
			// Only save if editor widget has been created
			if (editorLayout == null)
				return;
			this.saveWidgetValues(false);  // Save changes without broadcasting
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() 
	{
		return true;  // This worker provides a parameter editor interface
	}

	/**
	 * Create the parameter editor interface for FFT noise filter configuration.
	 * 
	 * Constructs an editor with sliders for the smoothing parameters
	 * and text fields for analysis windows and the threshold.
	 * 
	 * @return JComponent containing the parameter editor interface
	 * @throws Exception if widget creation fails
	 */
	@Override
	public JComponent editorWidget() throws Exception 
	{
		try {
			// Only create widgets once
			if (editorLayout == null) {
				// Create main layout container
				editorLayout = LinearLayoutWidget.vert(0, null);

				RefractionSession session = RefractionSession.getInstance();
				session.activate();

				// Add header label
				JLabel headerLabel = new JLabel(strings[16]);
				headerLabel.setForeground(Color.blue);
				headerLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				editorLayout.addComponent(headerLabel, 0);

				// Add frequency smoothing slider
				int initialSmoothing = (int) parameters.double_get(
					strings[5],
					20.0);   // Default 20
					
				smoothingSlider = new SliderWidget(this, null,
					strings[24],
					0,
					initialSmoothing,
					1.0,
					99.0);
				smoothingSlider.setRangeLocked(true);

				Tools_FontChanger.changeSizeOfFont(smoothingSlider, 0, null, true);
				editorLayout.addComponent(smoothingSlider, 0);

				// Add length smoothing slider
				int initialLength = (int) parameters.double_get(
					strings[11],
					20.0);    // Default 20
					
				lengthSlider = new SliderWidget(this, null, 
					strings[25],
					0,
					initialLength,
					1.0,
					99.0);
				lengthSlider.setRangeLocked(true);

				Tools_FontChanger.changeSizeOfFont(lengthSlider, 0, null, true);
				editorLayout.addComponent(lengthSlider, 0);

				// Create grid layout for parameter fields
				GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, 0);
				int gridRow = 0;

				// Row 0: Starting time parameter
				double defaultTime = parameters.double_get_range(
					strings[19],
					-300.0,     // Default start time: -300ms
					-2000.0,    // Minimum: -2 seconds
					0.0);       // Maximum: 0 seconds
					
				startTimeField = new JTextField(Double.toString(defaultTime));
				startTimeField.addActionListener(this);
				gridLayout.addComponent(new JLabel(strings[28]), gridRow, 0);
				gridLayout.addComponent(startTimeField, gridRow++, 1, 0.0, 10.0, 1, 1);

				// Row 1: Analysis window size parameter
				double defaultWindow = parameters.double_get_range(
					strings[32],
					500.0,          // Default window: 500ms
					200.0,          // Minimum: 200ms
					2000.0);        // Maximum: 2 seconds
					
				windowSizeField = new JTextField(Double.toString(defaultWindow));
				windowSizeField.addActionListener(this);
				gridLayout.addComponent(new JLabel(strings[6]), gridRow, 0);
				gridLayout.addComponent(windowSizeField, gridRow++, 1, 0.0, 10.0, 1, 1);

				// Row 2: Noise analysis window parameter
				double defaultNoiseWindow = parameters.double_get_range(
					strings[23],
					200.0,          // Default: 200ms
					50.0,           // Minimum: 50ms
					2000.0);        // Maximum: 2 seconds
					
				noiseWindowField = new JTextField(Double.toString(defaultNoiseWindow));
				noiseWindowField.addActionListener(this);
				gridLayout.addComponent(new JLabel(strings[3]), gridRow, 0);
				gridLayout.addComponent(noiseWindowField, gridRow++, 1, 0.0, 10.0, 1, 1);

				// Row 3: Noise threshold parameter
				double defaultThreshold = parameters.double_get_range(
					strings[8],
					0.7,            // Default threshold: 0.7
					0.01,           // Minimum
					0.99);          // Maximum
					
				thresholdField = new JTextField(Double.toString(defaultThreshold));
				thresholdField.addActionListener(this);
				gridLayout.addComponent(new JLabel(strings[0]), gridRow, 0);
				gridLayout.addComponent(thresholdField, gridRow++, 1, 0.0, 10.0, 1, 1);

				editorLayout.addStretch(10);
			}

			return editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Save current widget values to the parameter tree.
	 * 
	 * Extracts all parameter values from the GUI controls and stores them
	 * in the configuration tree. Optionally broadcasts the change to
	 * other components in the processing pipeline.
	 * 
	 * @param notifyListeners If true, notify other components of parameter changes
	 */
	protected void saveWidgetValues(boolean notifyListeners) 
	{
		try {
			// Save slider values
			parameters.double_put(strings[11], lengthSlider.getDoubleValue());   // Length smoothing
			parameters.double_put(strings[5], smoothingSlider.getDoubleValue());  // Frequency smoothing

			// Extract and validate text field values
			double startTime = Tools_Widget.extractDouble(startTimeField, -300.0, -2000.0, 0.0);
			parameters.double_put(strings[19], startTime);

			double windowLength = Tools_Widget.extractDouble(windowSizeField, 500.0, 200.0, 2000.0);
			parameters.double_put(strings[32], windowLength);

			double noiseWindow = Tools_Widget.extractDouble(noiseWindowField, 200.0, 50.0, 2000.0);
			parameters.double_put(strings[23], noiseWindow);

			double noiseThreshold = Tools_Widget.extractDouble(thresholdField, 0.2, 0.01, 0.99);
			parameters.double_put(strings[8], noiseThreshold);

			if (notifyListeners) {
				broadcast(this, strings[10]);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() 
	{
		try {
			String datasetName = parameters.string_get(strings[18], "");
			return strings[13] + datasetName;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try {
			this.saveWidgetValues(true);  // Handle component state changes
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try {
			this.saveWidgetValues(true);  // Handle text field updates
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Interpolate the filtered windows back into the traces using cubic splines.
	 * 
	 * The process involves:
	 * 1. Prepare cubic spline interpolator with the filtered window samples
	 * 2. Evaluate it at every sample coordinate of the trace inside the window
	 * 3. Update trace with interpolated values
	 * 
	 * @param inputEnsemble The ensemble to interpolate (modified in-place)
	 */
	protected void interpolateTraces(Ensemble inputEnsemble) 
	{
		boolean proceed = ModelKind.isPrimary();
		try {
			// Process each trace in the ensemble
			for (int i = 0; (i < inputEnsemble.traceCount()); i++) {
				EnsembleTrace t = inputEnsemble.trace(i);
				TraceState traceState=traceStates.get(i);
				FloatArrayWrapper traceData = t.data();

				if (!proceed)
					return;

				// Ensure output buffer is correctly sized
				if (outputBuffer == null)
					outputBuffer=new float[traceData.length()];
				else if (outputBuffer.length != traceData.length())
					outputBuffer=new float[traceData.length()];

				// Copy original trace data to output buffer
				traceData.copyToArray(outputBuffer);

				// Prepare cubic interpolator with the filtered samples
				traceState.interpolator.prepareInput(
					traceState.filteredSamples,
					(float)this.startTime,
					4.0F);

				// Interpolate each sample in the output trace
				for (int sIndex = 0; (sIndex < traceData.length()); sIndex++) {
					// Calculate time coordinate for this sample
					float sampleCoord = traceState.firstSample + (sIndex * traceState.sampleInterval);

					// Samples outside the filtered window keep their original values
					if (sampleCoord < this.startTime || sampleCoord > this.startTime + (traceState.filteredSamples.length - 1) * 4.0)
						continue;

					// Get interpolated value at this time coordinate
					outputBuffer[sIndex] = traceState.interpolator.interpolate(sampleCoord);
				}

				// Replace trace data with interpolated values
				traceData.insertArray(outputBuffer, outputBuffer.length);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Compute noise levels for all traces and prepare filtering data.
	 * 
	 * The noise analysis process:
	 * 1. Resample the analysis time window of each usable trace at 4 ms
	 * 2. Compute its noise level over the noise analysis window
	 * 3. If the noise level exceeds the threshold, zero out the window
	 * 
	 * This keeps very noisy traces from contaminating the FFT filtering.
	 * 
	 * @param inputEnsemble The ensemble to analyze for noise levels
	 */
	protected void computeNoiseLevels(Ensemble inputEnsemble) 
	{
		boolean halt = ModelKind.isSecondary();
		int i, s;
		EnsembleTrace t;
		TraceState traceState;
		FloatArrayWrapper traceData;
		int numNoiseEstimationSamples;

		try {
			// Ensure trace state objects exist for all traces
			for (;((traceStates.size()) < (inputEnsemble.traceCount()));) {
				traceStates.add(new TraceState());
				if (halt)
					return;
			}

			// Calculate number of samples in noise analysis window
			numNoiseEstimationSamples = (int)(0.5 + (noiseWindow / 4.0));

			// Process each trace for noise assessment
			validTraceCount=0;
			for (i = 0; (i < inputEnsemble.traceCount()); i++) {
				t = inputEnsemble.trace(i);
				traceState=traceStates.get(i);
				traceData = t.data();

				// Initialize trace state
				traceState.active = false;
				traceState.sampleInterval = traceData.getSampleInterval();
				traceState.firstSample    = traceData.getFirstSampleCoord_WithShifts();

				traceState.noiseLevel = 1.0F;
				traceState.scaleA = 1.0F;
				traceState.scaleB = 1.0F;
				traceState.scaleC = 1.0F;

				if (halt)
					return;

				// Ensure filtered samples buffer is correctly sized
				if (traceState.filteredSamples == null)
					traceState.filteredSamples = new float[this.windowSamples];
				else if (traceState.filteredSamples.length != this.windowSamples)
					traceState.filteredSamples=new float[this.windowSamples];

				// Skip traces that are too small or not OK
				if (traceData.length() <= 10)
					continue;
				if (t.traceOkay() == false)
					continue;

				validTraceCount++;
				traceState.active = true;

				// Ensure temporary buffer is large enough
				if (this.traceBuffer.length <= traceData.length())
					this.traceBuffer = new float[100 + traceData.length()];

				// Copy trace data to temporary buffer
				traceData.copyToArray(this.traceBuffer);
				Arrays.fill(this.traceBuffer, traceData.length(), this.traceBuffer.length, 0.0F); // nothing of an earlier, longer trace stays

				// Prepare interpolator for resampling trace
				traceState.interpolator.prepareInput(
					this.traceBuffer,
					traceState.firstSample,
					traceState.sampleInterval);

				// Interpolate samples for the FFT analysis
				for (s = 0; (s < this.windowSamples); s++) {
					float sampleCoord = (float)(this.startTime + (s * 4.0F));

					traceState.filteredSamples[s] = traceState.interpolator.interpolate(sampleCoord);
				}

				// Compute noise level of the resampled window
				traceState.noiseLevel = this.noiseEstimation.computeNoiseLevel(
					traceState.filteredSamples,
					numNoiseEstimationSamples);

				// If trace is too noisy, zero out its contribution to filtering
				if (traceState.noiseLevel > this.noiseThreshold) {
					for (s = 0; s < this.windowSamples; s++) {
						traceState.filteredSamples[s] = 0.0F;
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Main work method for FFT noise filtering processing.
	 * 
	 * 1. Initialize parameters from configuration
	 * 2. Group ensembles according to specified keys
	 * 3. For each ensemble group with at least 5 traces:
	 *    a. Sort traces
	 *    b. Compute noise levels for all traces
	 *    c. If every trace is usable, perform the 2D FFT filtering
	 *    d. Interpolate the filtered windows back into the traces
	 * 
	 * The FFT processing uses 2D arrays where:
	 * - X dimension: Time samples within the analysis window
	 * - Y dimension: Trace number within the current ensemble
	 * 
	 * @param inputEnsemble Input ensemble, also kept as output
	 * @throws Exception if processing fails
	 */
	protected void work(Ensemble inputEnsemble) throws Exception 
	{
		boolean proceed = ModelKind.isPrimary();
		EnsembleGroupManager egm = null;
		Ensemble tempEnsemble;
		EnsembleGroupManager.GroupInfo groupInfo;
		TraceState traceState;
		int i;

		try {
			// Store reference to current ensemble for output
			outputEnsemble = inputEnsemble;

			// Extract processing parameters from configuration
			this.taperFraction = (0.01 * parameters.double_get(strings[21], 20.0));
			this.passFraction = (0.01 * parameters.double_get(strings[1], 35.0));
			this.startTime=this.parameters.double_get_range(strings[30],-300.0,-2000.0,0.0);               // Analysis start time
			this.windowLength=this.parameters.double_get_range(strings[12],500.0,200.0,2000.0);            // Analysis window length
			this.windowSamples = (int)(0.5 + (this.windowLength / 4.0));
			this.noiseWindow=this.parameters.double_get_range(strings[17],200.0,50.0,2000.0);            // Noise analysis window
			this.noiseThreshold=this.parameters.double_get_range(strings[26],0.2,0.01,0.99);          // Noise threshold

			// Create ensemble group manager for processing groups separately
			egm = new EnsembleGroupManager();
			egm.setParentEnsemble(outputEnsemble);
			egm.prepareGroupsBasedOnInteger(
				strings[2],
				strings[7]);

			// Process each group separately
			for (int gIndex = 0; gIndex < egm.groups.size(); gIndex++) {
				groupInfo=(EnsembleGroupManager.GroupInfo)egm.groups.get(gIndex);
				tempEnsemble = groupInfo.ensemble;

				// Sort ensemble traces for consistent processing order
				tempEnsemble.sortInt(
					0,
					strings[29],
					strings[31],
					strings[29],
					strings[27]);

				if (!proceed)
					return;

				// Skip ensembles that are too small to process meaningfully
				if (tempEnsemble.traceCount() < 5)
					continue;

				// Compute noise levels and prepare filtered samples
				this.computeNoiseLevels(tempEnsemble);

				// Create FFT object
				FFT_2D_Wrapper fft_2d=new FFT_2D_Wrapper();

				// Only process if every trace is usable
				if (validTraceCount == tempEnsemble.traceCount()) {
					// Set up FFT dimensions: samples × traces
					fft_2d.setExternalDimensions(this.windowSamples, validTraceCount);

					// Load filtered samples into FFT array
					for (i = 0; i < validTraceCount; i++) {
						traceState=traceStates.get(i);

						fft_2d.insertColumn_Float(
							i,
							traceState.filteredSamples);
					}

					// Perform forward FFT, apply filter, then inverse FFT
					fft_2d.forward();
					fft_2d.filter(
						this.passFraction,
						this.taperFraction);
					fft_2d.inverse();

					// Copy filtered data back to temporary arrays
					for (i = 0; i < validTraceCount; i++) {
						traceState=traceStates.get(i);

						fft_2d.getColumn_Float(
							i,
							traceState.filteredSamples);
					}

					// Interpolate the filtered traces
					this.interpolateTraces(tempEnsemble);
				}
			}
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			this.workSucceeded = false;  // Mark task as failed
			this.statusMessage = e.getMessage();  // Store error message
		}
	}

	public int outputCount() 
	{
		return 1;  // This worker provides 1 output (filtered ensemble)
	}

	public boolean outputValid(int outputNdx) throws Exception 
	{
		int i;
		i = outputNdx;

		// Only output 0 (filtered ensemble) is valid
		if (i != 0)
			return false;

		// Output is valid only once an ensemble has been processed
		if (outputEnsemble == null)
			return false;
		else
			return true;
	}

	public String outputName(int outputNdx) throws Exception 
	{
		int i;
		i = outputNdx;

		// Return appropriate name based on output index
		if (i == 0)
			return strings[15];
		else
			return strings[20];
	}

	@Override
	public Ensemble output(int outputNdx) throws Exception {
		int i = outputNdx;

		// Return the filtered ensemble data
		if (i == 0)
			return outputEnsemble;
		else
			return null;
	}

	public void reloadEditorWidgetFromParams() 
	{
		return;  // No special reload logic needed
	}
	
	/**
	 * Decodes the XOR-encoded string table when the class is loaded.
	 */
	static {
		String[] decoded = new String[33];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u001d';
		int pos = -1;
		outer: while (true) {
			if (encodedLength == 0) { strings = decoded; break outer; }
			int key = 9;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0:
							mask = 37;
							break;
						case 1:
							mask = 1;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 1;
							break;
						case 4:
							mask = 61;
							break;
						case 5:
							mask = 65;
							break;
						default:
							mask = 20;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					if ((pos += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(pos);
					} else {
						strings = decoded;
						break outer;
					}
				} else {
					decoded[count++] = value;
					if ((pos += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(pos);
						continue outer;
					}
					// Switch to the second encoded block
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\u000b';
					pos = -1;
				}
				key = 45;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
