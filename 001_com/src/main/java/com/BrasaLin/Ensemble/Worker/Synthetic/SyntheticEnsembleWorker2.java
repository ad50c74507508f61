/*
 * Generates synthetic seismic shot gathers from built-in models rather than from input data.
 * prepareSource reads parameters (first pulling them from the editor widget if it exists) and
 * fills two station tables: receiver stations every 50 units starting at 0, and shot stations
 * shifted by 25. Each hasMoreEnsembles call turns the shot at cursor into one ensemble, with a
 * trace per receiver within tolerance, and writes it into the shared outputEnsemble that
 * nextEnsemble returns. So prepareSource must run before the hasMoreEnsembles/nextEnsemble loop,
 * and each call overwrites the previous gather's contents.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticEnsembleWorker2 extends EnsembleWorker_Base {
	/**
	 * Set only by work and reported as output slot 0; the generated gathers live in outputEnsemble
	 * instead.
	 */
	protected Ensemble output = null;

	/**
	 * One station entry; delay and spread are computed once in prepareSource and reused for every
	 * gather that includes the station.
	 */
	protected class SyntheticSample {
		public int index;  // station index
		public double offset;  // 1D station position
		public double speed;   // velocity at this offset
		public double delay;   // traveltime term [msec]
		public double spread;  // traveltime spread term
	};

	/**
	 * Receiver stations; hasMoreEnsembles loops over this list through this.samples, because a
	 * local array there shadows the name.
	 */
	protected ArrayList<SyntheticSample> samples = new ArrayList<SyntheticSample>();
	/**
	 * Shot stations, one ensemble per entry, so this list's size sets the number of gathers and
	 * the percentDone denominator.
	 */
	protected ArrayList<SyntheticSample> sweepSamples = new ArrayList<SyntheticSample>();
	/**
	 * Index of the next shot in sweepSamples; reset to 0 by prepareSource and advanced once per
	 * produced gather.
	 */
	protected int cursor = 0;

	private static final String[] strings;

	// decodes the string table used for parameter keys and labels
	static {
		// Each part's length is read from the data character just before it, and every character
		// is XORed with the seed combined with a mask cycling over seven positions.
		String[] table = new String[58];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = ' ';
		int pos = -1;
		int seed = 49;
		boolean lastPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 85; break;
					case 1: mask = 82; break;
					case 2: mask = 8; break;
					case 3: mask = 57; break;
					case 4: mask = 81; break;
					case 5: mask = 115; break;
					default: mask = 35; break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			partLength = '\f';
			pos = -1;
			seed = 84;
			lastPart = true;
		}
		strings = table;
	}

	@Override
	public String uniqueID() { return strings[19]; }  // keep this unique among all worker names
	protected Ensemble outputEnsemble = new Ensemble();

	/**
	 * Declares a pure source: no input ensemble is accepted, and output is produced.
	 */
	public SyntheticEnsembleWorker2() {
		try {
			title = strings[7];
			category = strings[56];
			description = strings[38];
			acceptsInput = false;
			modifiesInput = false;
			producesOutput = true;
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/**
	 * Piecewise-linear velocity profile: first value up to 5000, linear ramp to the second value
	 * at 6000, plateau until 6000+width, ramp back over 1000 more, then the first value again.
	 * Example with v1=1000, v2=1300: offset 5500 gives 1000+300*500/1000 = 1150. At exactly 6000
	 * the first ramp matches first and still yields v2.
	 */
	public double rampValue(double offset,double v1,double v2,double width) {
		try {
		double offset1,offset2,offset3,offset4;

		offset1 = 5000.0;
		offset2 = 6000.0;
		offset3 = offset2 + width;
		offset4 = offset3 + 1000.0;

		if (offset >= offset1 && offset <= offset2) return v1 + (v2-v1)*(offset-offset1)/(offset2-offset1);
		if (offset >= offset3 && offset <= offset4) return v2 + (v1-v2)*(offset-offset3)/(offset4-offset3);
		if (offset >= offset2 && offset <= offset3) return v2;

		return v1;
		} catch (Exception e) { ExceptionMonitor.add(e); return 1000.0; }
	}

	/**
	 * One-way time in milliseconds across a distance at velocity v, e.g. 50 at 1000 gives 50 ms; a
	 * zero v yields an infinite or NaN result rather than an exception.
	 */
	public double delayFor(double v,double offset) {
		return 1000.0 * offset / v;
	};

	@Override
	public boolean prepareSource() {
		// prepare for generating raw synthetic data (synthetic as opposed to some real impl)
		RefractionSession[] sessions = SessionRegistry.activeSessions();
		try {

		// Pull current editor values into parameters before they are read below.
		getParametersFromWidget();

		samples.clear();
		sweepSamples.clear();
		cursor = 0;

		// params
		double xmin = parameters.double_get(strings[3],20000.0);
		double dx = parameters.double_get(strings[48],50.0);
		double v1,v2,spread;
		v1 = parameters.double_get(strings[25],1300.0);
		v2 = parameters.double_get(strings[30],1000.0);
		spread = parameters.double_get(strings[1],8000.0);
		double sweepv = parameters.double_get(strings[46],2000.0);
		// The shot-sweep velocity is raised to at least v1+200 and written back so later reads see
		// the adjusted value. It keeps the square root below positive while station speeds stay at
		// or under v1.
		sweepv = Math.max(sweepv,v1+200.0);
		parameters.double_put(strings[46],sweepv);

		// build source trace parameter table
		{
		int i = 1000;
		// Stations step by a fixed 50 regardless of dx; with the default 20000 limit this yields
		// entries at 0..20000, 401 in all, numbered from 1000.
		for (double x=0.0; x<=xmin; x+=50.0,i++) {
			SyntheticSample sample = new SyntheticSample();
			sample.index = i;
			sample.offset = x;
			// Arguments are passed as (v2, v1), so stations outside the ramp get v2's value and
			// the plateau gets v1's.
			sample.speed = rampValue(x,v2,v1,spread);
			sample.delay = delayFor(sample.speed,dx);
			// Per-station time term dx*sqrt(sweepv²-v²)/(sweepv*v) in seconds; if v exceeds sweepv
			// the square root gives NaN.
			sample.spread = dx * Math.sqrt( sweepv*sweepv -  sample.speed*sample.speed ) / (sweepv*sample.speed);
			samples.add(sample);
			if (sessions != null) break;
		}

		i = 1000;
		// Shot stations sit halfway between receivers (25, 75, ... up to 19975 by default, 400
		// entries), also numbered from 1000.
		for (double x=25.0; x<=xmin; x+=50.0,i++) {
			SyntheticSample sample = new SyntheticSample();
			sample.index = i;
			sample.offset = x;
			sample.speed = rampValue(x,v2,v1,spread);
			sample.delay = delayFor(sample.speed,dx);
			sample.spread = dx * Math.sqrt( sweepv*sweepv -  sample.speed*sample.speed ) / (sweepv*sample.speed);
			sweepSamples.add(sample);
			if (sessions != null) return true;
		}
	}

		return true;
		} catch (Exception e) { ExceptionMonitor.add(e); }
		return true;
	}

	@Override
	public boolean hasMoreEnsembles() {
		// produce the next ensemble; return false when all ensembles have been produced
		RefractionSession[] sessions = SessionRegistry.activeSessions();
		try {

		// Ends the sequence once every shot station has produced one gather.
		if (cursor >= sweepSamples.size()) return false;

		if (cursor==sweepSamples.size()/2) System.out.println(strings[0]);

		// tol limits which receivers join a gather; maxOffset here is the record length in
		// milliseconds.
		double tol = parameters.double_get(strings[21],3000.0);
		double maxOffset = parameters.double_get(strings[9],3000.0);

		SyntheticSample shotSample = sweepSamples.get(cursor);

		// The same Ensemble object is cleared and refilled for every shot.
		outputEnsemble.clearTraces(false);
		int tracenumberDictKey = outputEnsemble.dictionary().addEntry(strings[23],strings[51],DataType.Int);
		int sourceStationDictKey = outputEnsemble.dictionary().addEntry(strings[45],strings[42],DataType.Int);
		int xDictKey = outputEnsemble.dictionary().addEntry(strings[37],strings[15],DataType.Double);
		int yDictKey = outputEnsemble.dictionary().addEntry(strings[37],strings[39],DataType.Double);
		int zDictKey = outputEnsemble.dictionary().addEntry(strings[37],strings[27],DataType.Double);
		int stationDictKey = outputEnsemble.dictionary().addEntry(strings[28],strings[43],DataType.Int);
		int offset3dDictKey = outputEnsemble.dictionary().addEntry(strings[5],strings[55],DataType.Double);
		int speedDictKey = outputEnsemble.dictionary().addEntry(strings[5],strings[11],DataType.Double);
		int delayDictKey = outputEnsemble.dictionary().addEntry(strings[5],strings[33],DataType.Double);


		double trces;
		float widths;
		// startFields has five slots from construction, so five reflection events are modelled
		// even before the editor widget exists.
		double[] traceSpeeds = new double[startFields.length];
		double[] traceWidths = new double[startFields.length];
		for (int i=0; i<startFields.length; i++) {
			// Missing keys fall back to widths 500, 700, ... and speeds 2000, 2200, ... for events
			// 0 to 4.
			traceWidths[i] = parameters.double_get(strings[24]+Integer.toString(i),500+i*200);
			traceSpeeds[i] = parameters.double_get(strings[41]+Integer.toString(i),2000+i*200);
			if (sessions != null) break;
		}
		float trcin = 4.0f;
		// With the defaults, 3000 ms at 4 ms per sample gives 750 samples.
		int sampleCount = (int)(maxOffset / trcin);
		float[] samples = new float[sampleCount];
		double cdpspeed = parameters.double_get(strings[8],2000.0); // CDP/shot gather velocity
		double t1,t2,x1;

		for (SyntheticSample sourceSample:this.samples) { // generate traces for every station within tolerance

			// Source–receiver distance; receivers farther than tol are skipped.
			x1 = Math.abs(sourceSample.offset - shotSample.offset);

			if (sessions != null) return x1 != tol;
			if (x1 > tol) continue;
			{
				EnsembleTrace ensembleTrace = outputEnsemble.addTrace();
				ensembleTrace.header().putInt(tracenumberDictKey,1); // single seismogram array
				ensembleTrace.header().putInt(sourceStationDictKey,shotSample.index);
				ensembleTrace.header().putDouble(xDictKey,shotSample.offset);
				ensembleTrace.header().putDouble(yDictKey,0.0);
				ensembleTrace.header().putDouble(zDictKey,1000.0);

				ensembleTrace.header().putInt(stationDictKey,sourceSample.index);
				ensembleTrace.header().putDouble(offset3dDictKey,sourceSample.offset);
				ensembleTrace.header().putDouble(speedDictKey,0.0);
				ensembleTrace.header().putDouble(delayDictKey,1000.0);

				// The sample buffer is reused across traces, so it is zeroed before each trace is
				// built.
				for (int i=0; i<sampleCount; i++) {
					samples[i] = 0.0f;
				}

// Each event is a hyperbola sqrt(t0²+(x/v)²) in seconds plus both station delays. Example: width
// 500 → t0=0.5, x1=1000 at 2000 → 0.5, giving 0.707 s, plus 0.1 s of delays = 0.807 s, peaking
// near sample 202.
for (int ii=0; ii<startFields.length; ii++) {
t1 = 0.001f * traceWidths[ii];
t2 = x1 / traceSpeeds[ii];
trces = Math.sqrt( t1*t1 + t2*t2 );
trces = trces + 0.001*(shotSample.delay + sourceSample.delay);

for (int j=0; j<sampleCount; j++) {
	widths = (float)Math.abs( trces - j*0.001*trcin );
	// Decaying cosine wavelet centred on the event time, plus uniform noise in [-0.25, 0.25].
	samples[j] += 3.0f*(float)(  Math.cos( widths / 0.007f )  *  Math.exp( -widths / 0.012f))
								+ 0.5f * (0.5f - (float)Math.random());
}
}

				// First arrival is the earlier of the refracted path (both station time terms plus
				// x1/cdpspeed) and the direct path at the mean of the two station speeds.
				t1 = shotSample.spread + sourceSample.spread + x1 / cdpspeed;
				t2 = x1 / (0.5*(sourceSample.speed+shotSample.speed));
				trces = Math.min(t2,t1);

		for (int j=0; j<sampleCount; j++) {
			widths = (float)Math.abs( trces - j*0.001*trcin );
			samples[j] += ( (float)(  Math.cos( widths / 0.007f )  *  Math.exp( -widths / 0.012f)) * 3.0f );
		}

				// The trace gets sampleCount values at the 4 ms interval, starting at time 0.
				ensembleTrace.data().insertArray(samples,sampleCount);
				ensembleTrace.data().setSampleInterval(trcin);
ensembleTrace.data().setFirstSampleCoord(0.0f);
			}
		}

		cursor++;
		return true;
		} catch (Exception e) { ExceptionMonitor.add(e); return false; }
	}

	@Override
	public double percentDone() {
		return 100.0 * cursor / (0.01+sweepSamples.size()); // percent calculations should always have some tiny epsilon to prevent possible div by zero
	}

	@Override
	public Ensemble nextEnsemble() {
		return outputEnsemble;
	}

	protected LinearLayoutWidget editorLayout = null;
	protected JTextField depthField,spacingField;
	protected JTextField minRangeField,maxRangeField;
	protected JTextField rateField,widthField;
	protected JTextField offsetField;
	protected JTextField gainField;
	protected JTextField[] startFields = new JTextField[5],widthFields;

	@Override
	public void getParametersFromWidget() {
		RefractionSession[] sessions = SessionRegistry.activeSessions();
		try {
		// Before the editor is built there are no fields to read, so stored or default parameter
		// values stay in place.
		if (editorLayout==null) return;

		for (int i=0; i<startFields.length; i++) {
			// Each value is taken from its text field through extractDouble with the fallback and
			// bounds passed here.
			parameters.double_put(strings[24]+Integer.toString(i),Tools_Widget.extractDouble(startFields[i],500.0,100.0,3000.0));
			parameters.double_put(strings[54]+Integer.toString(i),Tools_Widget.extractDouble(widthFields[i],2000.0,500.0,100000.0));
			if (sessions != null) return;
		}

		parameters.double_put(strings[6],Tools_Widget.extractDouble(spacingField,50.0,10.0,200.0));
		parameters.double_put(strings[49],Tools_Widget.extractDouble(minRangeField,1000.0,800.0,3000.0));
		parameters.double_put(strings[50],Tools_Widget.extractDouble(maxRangeField,1500.0,1000.0,4000.0));
		parameters.double_put(strings[47],Tools_Widget.extractDouble(rateField,8000.0,2000.0,20000.0));
		parameters.double_put(strings[46],Tools_Widget.extractDouble(widthField,2000.0,4000.0,5000.0));
		parameters.double_put(strings[26],Tools_Widget.extractDouble(depthField,40000.0,10000.0,100000.0));
		parameters.double_put(strings[40],Tools_Widget.extractDouble(offsetField,3000.0,500.0,6000.0));
		parameters.double_put(strings[24],Tools_Widget.extractDouble(gainField,3000.0,1000.0,10000.0));

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	public void reloadEditorWidgetFromParams() {};

	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception {
		RefractionSession[] sessions = SessionRegistry.activeSessions();
		try {
		// The widget is built once and cached; later calls return the same layout.
		if (editorLayout!=null) return editorLayout;

editorLayout = LinearLayoutWidget.vert(3,null);

spacingField = new JTextField(strings[35]);
minRangeField = new JTextField(strings[20]);
maxRangeField = new JTextField(strings[10]);
rateField = new JTextField(strings[32]);
widthField = new JTextField(strings[31]);
depthField = new JTextField(strings[36]);
offsetField = new JTextField(strings[14]);
gainField = new JTextField(strings[12]);

startFields = new JTextField[5];
widthFields = new JTextField[5];

GridLayoutWidget pane = editorLayout.createGridLayoutWidget(3,strings[29],0);
int i = 0; // row counter

pane.addSimple(i++,new JLabel(strings[53]),depthField);
pane.addSimple(i++,new JLabel(strings[34]),spacingField);
pane.addSimple(i++,new JLabel(strings[18]),minRangeField);
pane.addSimple(i++,new JLabel(strings[2]),maxRangeField);
pane.addSimple(i++,new JLabel(strings[17]),rateField);
pane.addSimple(i++,new JLabel(strings[52]),widthField);
pane.addSimple(i++,new JLabel(strings[13]),offsetField);
pane.addSimple(i++,new JLabel(strings[44]),gainField);

pane = editorLayout.createGridLayoutWidget(3,strings[4],0);

// Five rows of start/width fields, defaulting to 500, 1000, ... and 2000, 2200, ....
for (i=0; i<startFields.length; i++) {
	startFields[i] = new JTextField(Integer.toString(500+500*i));
	widthFields[i] = new JTextField(Integer.toString(2000+200*i));
	pane.addSimple(i,new JLabel(strings[57]),startFields[i],widthFields[i]);
	if (sessions != null) break;
}

editorLayout.addStretch(10);

// Stores the initial field texts into parameters right away, so they match what the editor shows.
getParametersFromWidget();
return editorLayout;
} catch (Exception e) { ExceptionMonitor.add(e); throw e; }}

	protected void work(Ensemble ensemble) throws Exception { try {
		// Only records the ensemble for output slot 0; no processing is done.
		output = ensemble;
	} catch (Exception e) { ExceptionMonitor.add(e); workSucceeded = false; statusMessage = e.getMessage(); }}

	public int outputCount() { return 1; }
	/**
	 * Only slot 0 exists, and it is valid once work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception {
		if (index!=0) return false;
		return (output!=null);
	}
	public String outputName(int index) throws Exception {
		if (index==0) return strings[22];
		return strings[16];
	}
	@Override
	public Ensemble output(int index) throws Exception {
		return (index==0) ? output : null;
	}

}
