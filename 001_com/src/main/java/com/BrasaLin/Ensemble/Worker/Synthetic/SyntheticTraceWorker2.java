/*
 * Acts as a source worker that overwrites every trace of the ensemble it is given with synthetic
 * data: uniform random noise plus five decaying cosine events whose arrival times depend on each
 * trace's offset and azimuth. The editor widget builds one record-length field and a five-row grid
 * of band fields. Edits in those fields run updateParameters, which bounds the values, stores them
 * in the shared parameter tree and broadcasts a change. work later reads the same tree back.
 * updateParameters does nothing until editorWidget has created the layout.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.TravelTimeModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker2 extends EnsembleWorker_Base implements ActionListener {

	protected Ensemble ensemble = null;

	protected LinearLayoutWidget editorLayout = null;

	/**
	 * Parallel per-band field lists, one entry per band index 0 to BAND_COUNT-1, filled together
	 * by editorWidget and read by index in updateParameters.
	 */
	protected ArrayList<JTextField> maxFields;
	protected ArrayList<JTextField> minFields;
	protected ArrayList<JTextField> skewFields;
	protected ArrayList<JTextField> angleFields;
	protected ArrayList<JTextField> dampingFields;

	protected JTextField rateField;

	/**
	 * Number of synthetic events; the editor grid rows, the parameter loop and the per-trace
	 * synthesis loop all iterate this many times.
	 */
	protected static final int BAND_COUNT = 5;

	protected TravelTimeModel helper;

	/**
	 * Labels and keys used throughout the class by fixed index, filled once by the static block
	 * below.
	 */
	private static final String[] strings;
	
	// decodes the string table from two encoded segments
	static {
		String[] out = new String[19];
		int oi = 0;

		String s = "";
		int length = s.length();
		char c = 17;
		int k = -1;
		// Segments are length-prefixed: the first length is the initial c, and after each segment
		// the next char gives the following segment's length. With c = 17 the first segment is
		// chars 0 to 16, char 17 holds the next length and that segment starts at 18.
		while (length > 0) {
			k++;
			String segment = s.substring(k, k + c);
			out[oi++] = strings$decode(segment, 119).intern();
			if ((k += c) < length) {
				c = s.charAt(k);
				continue;
			}
			break;
		}

		s = "";
		length = s.length();
		c = 4;
		k = -1;
		while (length > 0) {
			k++;
			String segment = s.substring(k, k + c);
			out[oi++] = strings$decode(segment, 41).intern();
			if ((k += c) < length) {
				c = s.charAt(k);
				continue;
			}
			break;
		}
		strings = out;
	}

	/**
	 * Marks the worker as a source that takes no input ensembles.
	 */
	public SyntheticTraceWorker2() {
		helper = new TravelTimeModel();
		
		try {
			title = strings[9];
			category = strings[8];
			description = strings[15];

			isSource = true;
			acceptsInput = false;

			multiInput = false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[10];
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			updateParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void getParametersFromWidget() {
		try {
			updateParameters(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * When b is true the change is broadcast to listeners; actionPerformed passes true and
	 * getParametersFromWidget passes false, so loading values during widget setup stays silent.
	 */
	public void updateParameters(boolean b) {
		RefractionSession[] context = SyntheticWorker.getContext();
		try {
			if (editorLayout == null)
				return;
			parameters.double_put(strings[17], Tools_Widget.extractDouble(rateField, 3000, 1000, 6000));
			double val = 500;
			for (int i = 0; i < BAND_COUNT; i++) {
				// The bounds passed for each band's maximum are offsets from the previous band's
				// maximum, starting from 500. If band 0 gets 2000, band 1 is passed 2100, 2010 and
				// 7000.
				double maxVal   = Tools_Widget.extractDouble(maxFields.get(i), val + 100, val + 10, val + 5000);
				double minVal   = Tools_Widget.extractDouble(minFields.get(i), 400, 10, 5000);
				double skewVal  = Tools_Widget.extractDouble(skewFields.get(i), 0, -2, 2);
				double angleVal = Tools_Widget.extractDouble(angleFields.get(i), 0, -360, 360);
				double dampVal  = Tools_Widget.extractDouble(dampingFields.get(i), 0, 0, 20);
				parameters.double_put("" + Integer.toString(i), maxVal);
				parameters.double_put("" + Integer.toString(i), minVal);
				parameters.double_put("" + Integer.toString(i), skewVal);
				parameters.double_put("" + Integer.toString(i), angleVal);
				parameters.double_put("" + Integer.toString(i), dampVal);
				val = maxVal;
				if (context != null)
					return;
			}
			try {
				if (b)
					broadcast(this, strings[18]);
			} catch (Exception ex) {
				throw dirtyExceptionHack(ex);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		RefractionSession[] context = SyntheticWorker.getContext();
		try {
			if (editorLayout != null) { return editorLayout; }
		else editorLayout = LinearLayoutWidget.vert(3, null);

			ParameterTree parameters2 = parameters;

			double double1 = parameters2.double_get(strings[16], 3000);
			rateField = new JTextField(Double.toString(double1));
			rateField.addActionListener(this);
			editorLayout.addHorzPair(new JLabel(strings[0]), 0, rateField, 10);
			maxFields = new ArrayList<JTextField>();
			minFields = new ArrayList<JTextField>();
			skewFields = new ArrayList<JTextField>();
			angleFields = new ArrayList<JTextField>();
			dampingFields = new ArrayList<JTextField>();
			for (int i = 0; i < BAND_COUNT; i++)
			{
				// Band defaults grow with the index; band 2 starts at 6000 and 1100.
				double double2 = parameters.double_get("" + Integer.toString(i), 5000 + 500 * i);
				double double3 = parameters.double_get("" + Integer.toString(i), 500 + 300 * i);
				try {
					maxFields.add(new JTextField(Double.toString(double2)));
					minFields.add(new JTextField(Double.toString(double3)));
					// The int constructor sets the column count, so the skew, angle and damping
					// fields start empty rather than showing a zero.
					skewFields.add(new JTextField(0));
					angleFields.add(new JTextField(0));
					dampingFields.add(new JTextField(0));
				} catch (Exception e) {
					throw dirtyExceptionHack(e);
				}
				if (context != null)
					return editorLayout;
			}
			// Row 0 holds the column headers, and each band then takes the next row through the
			// running counter n.
			GridLayoutWidget grid = editorLayout.createGridLayoutWidget(0, null, 0);
			int n = 0;
			int row = n++;
			grid.addSimple(row, new JLabel(strings[5]), new JLabel(strings[13]), new JLabel(strings[3]), new JLabel(strings[14]), new JLabel(strings[11]));
			layout:
			{
				for (int i = 0; i < BAND_COUNT; i++)
				{
					try {
						maxFields.get(i).addActionListener(this);
						minFields.get(i).addActionListener(this);
						skewFields.get(i).addActionListener(this);
						angleFields.get(i).addActionListener(this);
						dampingFields.get(i).addActionListener(this);
						grid.addSimple(n++, maxFields.get(i), minFields.get(i), skewFields.get(i), angleFields.get(i), dampingFields.get(i));
					} catch (Exception e) {
						throw dirtyExceptionHack(e);
					}
					if (context != null)
						break layout;
				}
				editorLayout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
			}
			// Copies the initial field values into the parameter tree without broadcasting.
			this.getParametersFromWidget();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
			throw e1;
		}
		
		return editorLayout;
	}

	/**
	 * Takes a zero-offset time and returns a time, both in ms, working internally in seconds. It
	 * evaluates t² = t0² + (x² − d)/v², where d = 2μx⁴ / (t0²v² + (1+2μ)x²). With t0 = 1000 ms, x
	 * = 1000, v = 2000 and μ = 0 this gives sqrt(1 + 0.25) s, which returns about 1118 ms.
	 */
	protected double computeFrequency(double freqMax, double offset, double vel, double mu) {
		double freq2Max = 0.000001 * freqMax * freqMax;

		RefractionSession[] context = SyntheticWorker.getContext();

		offset *= offset;
		vel *= vel;
		// Keeps the denominator nonzero when the time and offset are both zero; d is then 0
		// because its numerator is 0.
		double margin = 0.00000000000000000001;
		double expr = margin + freq2Max * vel + (1 + 2 * mu) * offset;
		double d = 2 * mu * offset * offset / expr;

		double freq2 = freq2Max + (offset - d) / vel;

		// A zero or negative squared time yields 0 instead of a NaN square root.
		if (freq2 > 0) return 1000.0 * Math.sqrt(freq2);
		else if (RefractionSession.getFlags() != null) {
			SyntheticWorker.setContext(new RefractionSession[4]);
		}

		return 0;
	}

	protected void work(Ensemble ens) throws Exception {
		RefractionSession[] context = SyntheticWorker.getContext();
		try {
			ensemble = ens;

			// The ensemble is stored before this check, so outputValid still reports true for an
			// empty ensemble.
			if (ens.traceCount() < 1) {
				return;
			}

			updateParameters(false);

			double dt = 4;
			double len  = parameters.double_get(strings[16], 3000);
			// Sample count is the record length over the 4 ms interval, rounded to the nearest
			// integer; 3000 gives 750 samples.
			int size = 0 + (int) (0.5 + len / dt);

			float[] data = new float[size];

			Random rand = new Random();

			int offsetIndex = ens.dictionary().getEntryIndex(strings[12], strings[6]);
			int aziIndex = ens.dictionary().getEntryIndex(strings[1], strings[7]);

			for (int i = 0; i < ens.traceCount() && context == null; i++) {
				// fresh background noise for every trace
				for (int n = 0; n < size && context == null; n++) {
					// Each sample gets uniform noise in (−0.2, 0.2], well below the event
					// amplitude of 5.
					data[n] = 0.4f * (0.5f - (float) rand.nextDouble());
				}

				EnsembleTrace trace = ens.trace(i);

				double offset = trace.header().getDouble(offsetIndex);
				double azimuth = trace.header().getDouble(aziIndex);

				for (int j = 0; j < BAND_COUNT; j++)
				{
					double dampVal = parameters.double_get("" + Integer.toString(j), 0);
					double vel = parameters.double_get("" + Integer.toString(j), 5000 + 500 * j);
					double fq = 0.001 * parameters.double_get("" + Integer.toString(j), 1000);
					double angle = parameters.double_get("" + Integer.toString(j), 0);
					double skew = parameters.double_get("" + Integer.toString(j), 0);
					
					// rad for trig funcs
					angle *= Math.PI / 180.0;

					// simulate anisotropy as ellipse
					double velMax = vel * (1 + 0.01 * skew);
					double velMin = vel * (1 - 0.01 * skew);
					double cosine = Math.cos(angle - azimuth);
					double sine   = Math.sin(angle - azimuth);
					double invsqrtN = cosine * cosine / (velMax * velMax) + sine * sine / (velMin * velMin);
					// Velocity along the given direction on the ellipse: velMax when the angle
					// difference is 0 and velMin at 90 degrees.
					vel = 1 / Math.sqrt(invsqrtN);
					double hz = 1000 * fq;
					// fq·1000 recovers the stored value in ms, and the 0.001 factor converts the
					// returned time to seconds. At zero offset a value of 1000 puts the event at
					// 1.0 s, which is sample 250.
					double time = 0.001 * computeFrequency(hz, offset, vel, dampVal);
					for (int n = 0; n < size && context == null; n++) {
						float t = (float) Math.abs(time - 0.001 * n * dt);
						float b = 0.007f;
						// A cosine with a 7 ms scale, damped with a 12 ms decay and symmetric
						// about the event time, peaking at 1 when t is 0.
						float period = (float) (Math.cos(t / b) * Math.exp(-t / 0.012f));
						data[n] += 5.0f * period;
					}
				}

				trace.data().insertArray(data, size);
				// The interval written matches the dt used to place the samples, and the first
				// sample sits at time 0.
				trace.data().setSampleInterval((float) dt);
				trace.data().setFirstSampleCoord(0);
			}

		} catch (Exception e) {
			// Failures are logged rather than thrown, and the worker reports the exception message
			// as its status.
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
		}

	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Only index 0 can be valid, and only once work has stored an ensemble.
	 */
	public boolean outputValid(int i) throws Exception {
		try {

			switch (i) {
			case 0:
				return ensemble != null;

			default: return false;
			}
		} catch (Exception e) {
			throw dirtyExceptionHack(e);
		}
	}

	public String outputName(int i) throws Exception {
		try {
			switch (i) {
			case 0:
				return strings[2];
			}
		} catch (Exception e) {
			throw dirtyExceptionHack(e);
		}
		return strings[4];

	}

	@Override
	public Ensemble output(int i) throws Exception {
		try {
			switch (i) {
			case 0:
				return ensemble;
			}
		} catch (Exception e) {
			throw dirtyExceptionHack(e);
		}
		return null;
	}
	public void reloadEditorWidgetFromParams() {
	}

	/**
	 * Returns the exception unchanged so callers can write it after throw.
	 */
	private static Exception dirtyExceptionHack(Exception e) { return e; }

	/**
	 * XORs each char with kkk combined with one of seven fixed keys chosen by the position modulo
	 * 7.
	 */
	private static String strings$decode(String s, final int kkk) {
		char[] in = s.toCharArray();	
		int cnt = kkk;

		for (int i=0,len=in.length; i<len; i++) {
			int arrayOfChars_initializer = cnt;
			int typeDistinguisher = (i % 7);
			int xorKey = ( typeDistinguisher == 4 ? 27 :
						  (typeDistinguisher == 5 ? 94 : 
						  (typeDistinguisher == 3 ? 79 : 
						  (typeDistinguisher == 0 ? 49 : 
						  (typeDistinguisher == 1 ? 127 : 
						  (typeDistinguisher == 2 ? 125 : 126))))));

			int bbb = arrayOfChars_initializer ^ xorKey;
			in[i] = (char) (in[i] ^ bbb);
		}
		return new String(in);
	}
}
