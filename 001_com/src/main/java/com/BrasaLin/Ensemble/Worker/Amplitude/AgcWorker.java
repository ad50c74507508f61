/*
 * Applies automatic gain control to every trace of an ensemble in place, with window length,
 * percentile and mode taken from the worker's parameter tree. The editor widget (two sliders and a
 * radio group) writes its values back into those parameters through getParametersFromWidget, and
 * each change is broadcast to listeners. work keeps a reference to its input and rewrites each
 * trace's samples through one reusable buffer. Output port 0 then returns that same ensemble, so
 * work must run before outputValid reports true.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import javax.swing.JComponent;

/**
 * Ensemble worker that applies Automatic Gain Control (AGC) normalization.
 */
public class AgcWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, GenericObjectListener.Listener {
	
	/** Array renormalization helper for AGC operations. */
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	/** Reference to the input ensemble, returned as the output. */
	protected Ensemble input = null;
	/** Temporary buffer for trace data processing. */
	protected float[] buffer = null;
	
	// ============================================================================
	// GUI WIDGETS
	// ============================================================================
	

	protected LinearLayoutWidget layout;

	/**
	 * Created lazily by editorWidget together with the other widgets; getParametersFromWidget
	 * checks layout before reading any of them.
	 */
	protected SliderWidget windowSlider;

	protected SliderWidget percentSlider;

	protected RadioButtonGroupWidget modeSelector;
	/**
	 * Holds the parameter keys, titles, labels and messages this class reads by index, so each
	 * index used below must match the order in which the static block stores entries.
	 */
	private static final String[] STRINGS;
	// Decodes the string table used by this class.
	static {
		// Runs once at class load and fills a 20-slot table, placing each entry at the next free
		// index in order.
		String[] decoded = new String[20]; int count = 0; String source = ""; int sourceLength = source.length(); char chunkLength = 38; int pos = -1;
outer: while (true) {
if (sourceLength == 0) { STRINGS = decoded; break outer; }
int seed = 81; pos++; String chunk = source.substring(pos, pos + chunkLength); int phase = -1;
while (true) {
char[] chars = chunk.toCharArray(); int len = chars.length; int keyByte;
for (int k = 0; len > k; chars[k] = (char)(chars[k] ^ seed ^ keyByte), k++) {
switch (k % 7) { case 0: keyByte = 105; break; case 1: keyByte = 5; break; case 2: keyByte = 1; break; case 3: keyByte = 119; break; case 4: keyByte = 97; break; case 5: keyByte = 32; break; default: keyByte = 101; break; } } String value = (new String(chars)).intern();
switch (phase) {
case 0: decoded[count++] = value; if ((pos += chunkLength) < sourceLength) { chunkLength = source.charAt(pos); break; } STRINGS = decoded; break outer;
default: decoded[count++] = value; if ((pos += chunkLength) < sourceLength) { chunkLength = source.charAt(pos); continue outer; } source = ""; sourceLength = source.length(); chunkLength = 5; pos = -1; break;
}
seed = 83; pos++; chunk = source.substring(pos, pos + chunkLength); phase = 0;
}
}
	}

    // ============================================================================
    // CONSTRUCTION
    // ============================================================================
	
	/**
	 * Creates an AGC worker with default parameters.
	 */
	public AgcWorker()
	{
		try{{
			title = STRINGS[8];
			category = STRINGS[2];
			description = STRINGS[7];
			enabled = true;
			// Default window length is 400 in the same units as the trace sample interval; work
			// divides it by that interval to get a window in samples.
			parameters.double_put(STRINGS[3], 400);
			parameters.double_put(STRINGS[17], 0.0);
			double windowLengthMs = parameters.double_get(STRINGS[3],200);
			float percentile = (float)parameters.double_get(STRINGS[17], 0.0);
		}}catch(Exception e){ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID(){return STRINGS[13];}

    // ============================================================================
    // GUI MANAGEMENT
    // ============================================================================
    
    /**
     * Sets the AGC window length.
     * @param length Window length (minimum 20)
     */
    public void setWindowLength(double length) {
        // Lengths below 20 are raised to 20 (for example 10 becomes 20), which keeps the stored
        // value clear of the under-4 rejection in work.
        try { length = Math.max(20, length); parameters.double_put(STRINGS[3], length); }catch(Exception e){ExceptionMonitor.add(e); }
    }
    
    /**
     * Handles parameter widget change events.
     * 
     * @param message Change notification message
     */
    @Override
    public void handleParameterWidgetChanged(Object message) {
    	try{{
            // Parameters are refreshed from the widgets before the broadcast, so listeners that
            // react to it read the new values.
            getParametersFromWidget();
            broadcast(this, STRINGS[1]);
    	}}catch(Exception e){ExceptionMonitor.add(e); }
    }
    
    @Override
    public boolean hasEditorWidget() {
    	return true;
    }
    
    @Override
    public void handleGenericObjectListener(Object source, Object message) {
    	try{{
    		// Mode changes arrive here because editorWidget registers this worker as a listener on
    		// modeSelector; like slider changes, they are copied into parameters first.
    		getParametersFromWidget();
    		broadcast(this,STRINGS[10]);
    	}}catch(Exception e){ExceptionMonitor.add(e); }
    }
    
    /**
     * Creates and returns the GUI widget for editing AGC parameters.
     * @return The parameter editor widget
     * @throws Exception if widget creation fails
     */
    @Override
    public JComponent editorWidget() throws Exception {
    	// Widgets are built only on the first call; later calls return the same layout. The state
    	// value read here takes part in choosing the initial radio selection.
    	int state = RmsNormalizer.getState(); try{
    	if (layout == null)
        {
        	layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        	// Window slider spans 12 to 2000 with its range unlocked; fonts on both sliders are
        	// shrunk by one step.
        	windowSlider = new SliderWidget(this, null, STRINGS[11], 0, parameters.double_get(STRINGS[5],200), 12, 2000);
        	windowSlider.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
        	percentSlider = new SliderWidget(this, null, STRINGS[4], 0, parameters.double_get(STRINGS[6],0), 0, 100);
            percentSlider.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(percentSlider, -1, null, true);
        	modeSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[19], STRINGS[12], STRINGS[0]);
        	// A stored mode of 0 selects the first option, but a non-zero state then switches to
        	// the second; any other stored mode selects the second option.
        	try{if (parameters.int_get(STRINGS[15],0)==0){modeSelector.select(0);if(state!=0){modeSelector.select(1);}}
        	else{modeSelector.select(1);}}catch(Exception e){throw passThrough(e);}
        	modeSelector.getListeners().addListener(this);
        	layout.addComponent(windowSlider, 0);
        	layout.addComponent(percentSlider, 0);
        	layout.addComponent(modeSelector, 0);
        	layout.addStretch(10);
        }
    	return layout;
    	}catch(Exception e){ExceptionMonitor.add(e);throw e; }
    }
    
    @Override
    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Saves GUI widget values to parameter tree.
     */
    @Override
    public void getParametersFromWidget() {
        try{{
        	// Until the editor exists there are no widgets to read, so the stored parameters are
        	// left as they are.
        	if (layout == null){return;}
        	parameters.double_put(STRINGS[17], percentSlider.getDoubleValue());
        	parameters.double_put(STRINGS[3], windowSlider.getDoubleValue());
        	parameters.int_put(STRINGS[9],modeSelector.getSelectedIndex());
        }}catch(Exception e){ExceptionMonitor.add(e);}
    }

    // ============================================================================
    // WORK
    // ============================================================================

    /**
     * Applies AGC normalization to ensemble traces.
     * 
     * Process:
     * 1. Retrieve AGC parameters (window length, mode, percentile)
     * 2. For each trace, apply AGC using sliding window
     * 3. Modified traces are available through the output
     * 
     * @param input The ensemble to normalize
     * @throws Exception if AGC processing fails
     */
    @Override
    protected void work(Ensemble input) throws Exception {
    	// The state is read once per call; when it is 0 the trace loop exits at its first
    	// iteration, leaving every trace unchanged.
    	int state = RmsNormalizer.stateCode(); try{
    	this.input = input;
        double gateWidth = parameters.double_get(STRINGS[3],200);
        float percentile = (float)(parameters.double_get(STRINGS[17], 0));
        
        // Window lengths with magnitude under 4 (for example 2 or -3) mark the work as failed and
        // leave the traces untouched, but input is already stored, so output(0) still returns the
        // unmodified ensemble.
        if (Math.abs(gateWidth) < 4) {
        	workSucceeded = false;
        	statusMessage = STRINGS[14];
        	return;
        }
        
        // Mode 1 selects Bottom; 0 and any other value keep Center.
        int mode = parameters.int_get(STRINGS[9], 0);
        ArrayRenormalization.AgcMethod method = ArrayRenormalization.AgcMethod.Center;
        if (mode == 1) {
            method = ArrayRenormalization.AgcMethod.Bottom;
        }
        
        for (int i=0;i<input.traceCount();i++)
        {
        	EnsembleTrace trace = input.trace(i); try{
        	if (state == 0) break;
        	// Traces without data are skipped, so no buffer is allocated or written for them.
        	if (!trace.hasData()) continue;
        	}catch(Exception e){throw passThrough(e);}
        	// Do not apply normalizer if there is no data on the trace.
        	FloatArrayWrapper data = trace.data(); try{
        	// The buffer persists across traces and calls and is reallocated only when the length
        	// changes: traces of 1000 samples share one array, and a 1500-sample trace forces a
        	// new one.
        	if (buffer==null) {
            	buffer = new float[data.length()];
            } }catch(Exception e){throw passThrough(e);}

            try{if (buffer.length!=data.length()) {
            	buffer = new float[data.length()];
            } } catch(Exception e){throw passThrough(e);}

        	data.copyToArray(buffer);
        	// Converts the window to samples with truncation; for example, 200 divided by a sample
        	// interval of 4 gives 50 samples, and 203 divided by 4 also gives 50.
        	int window = (int) (gateWidth / data.getSampleInterval());
        	renormalizer.applyAGC(buffer,percentile, window, method);
        	// Writes the normalized samples back into the trace, so the caller's ensemble itself
        	// is modified.
        	data.insertArray(buffer, buffer.length);
        	if (state == 0) break;
        }
    	}catch(Exception e) {
    		// An exception ends the loop, and traces processed before it keep their normalized
    		// data.
    		ExceptionMonitor.add(e);
    		workSucceeded = false;
    		statusMessage = e.getMessage();
    	}
    }

    // ============================================================================
    // OUTPUT MANAGEMENT
    // ============================================================================

    @Override
	public int outputCount(){
        return 1;
    }

    @Override
	public boolean outputValid(int port) throws Exception{
    	try{{
    		if (port != 0) return false;
    		// Reports valid only after work has stored an input ensemble.
    		return input != null;
    	}}catch(Exception e){throw passThrough(e);}
    }

    @Override
	public String outputName(int port) throws Exception{try{
    	if (port == 0)
    	{
    		// Port 0 gets one name and every other port gets a second, shared name.
    		return STRINGS[16];
    	}
    	else{return STRINGS[18]; }}catch(Exception e){throw passThrough(e);}
    }

    @Override
	public Ensemble output(int port) throws Exception{
    	try{{
    		if (port == 0)
        	{
        		// Returns the exact ensemble passed to work, already normalized in place.
        		return input;
        	}
    		else
    		{
    			return null;
    		}
    	}}catch(Exception e){throw passThrough(e);}
    }
    /**
     * Returns its argument unchanged, so `throw passThrough(e)` rethrows the original exception.
     */
    private static Exception passThrough(Exception e){return e;}
}
