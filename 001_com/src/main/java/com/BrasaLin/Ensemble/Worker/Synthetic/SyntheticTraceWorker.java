package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener {
	
	protected Ensemble outputEnsemble = null;   // ensemble handed to the last work() call

	protected Ensemble scratchEnsemble = new Ensemble();
	
	// parameter editor
	protected LinearLayoutWidget editorLayout = null;
	protected JTextField startOffsetField, endOffsetField;
	protected JTextField velocity1Field, thickness1Field;
	protected JTextField velocity2Field, thickness2Field;
	protected JTextField velocity3Field;
	protected JTextField velocity4Field;
	protected JTextField recordLengthField, intervalField;
	protected double startOffset, endOffset;
	protected double velocity1, thickness1;
	protected double velocity2, thickness2;
	protected double velocity3;
	protected double velocity4;
	protected double recordLength, interval;

	private static final String[] STRINGS;

	// decodes the string table
	static {
		String[] decoded = new String[54];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0019';
		int pos = -1;
		if (packedLength == 0) STRINGS = decoded; else
		outer: while (true) {
			int key = 36;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0004';
								pos = -1;
								break;
						}
						key = 108;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						mode = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 77;
							break;
						case 1:
							mask = 78;
							break;
						case 2:
							mask = 127;
							break;
						case 3:
							mask = 15;
							break;
						case 4:
							mask = 92;
							break;
						case 5:
							mask = 25;
							break;
						default:
							mask = 49;
							break;
					}
					chars[index] = (char) (current ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	
	public SyntheticTraceWorker () {
		try {
		title = STRINGS[35];
		category = STRINGS[6];
		description = STRINGS[40];
		interactive = false;
		acceptsInput = false;
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	@Override
	public String uniqueID() { return STRINGS[2]; }
	

	@Override
	public boolean hasMoreEnsembles() { 	
		return false; 
	}

	@Override
	public double percentDone() { 
		return 0; 
	}

	@Override
	public Ensemble nextEnsemble () { 
		return null; 
	}


	// Do nothing
	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public void getParametersFromWidget () {  
		try {
		if (editorLayout == null) return;

		startOffset = Tools_Widget.extractDouble(startOffsetField, 100.0, 10.0, 500.0);
		endOffset = Tools_Widget.extractDouble(endOffsetField, startOffset + 100.0, startOffset + 10.0, startOffset + 1000.0);
		parameters.double_put(STRINGS[53], startOffset);
		parameters.double_put(STRINGS[48], endOffset);

		velocity1 = Tools_Widget.extractDouble(velocity1Field, 3000.0, 1000.0, 5000.0);
		parameters.double_put(STRINGS[39], velocity1);
		
		velocity2 = Tools_Widget.extractDouble(velocity2Field, velocity1 + 2000.0, velocity1 + 500.0, velocity1 + 5000.0);
		thickness1 = Tools_Widget.extractDouble(thickness1Field, 200.0, 100.0, 3000.0);
		parameters.double_put(STRINGS[3], velocity2);
		parameters.double_put(STRINGS[21], thickness1);
		
		velocity3 = Tools_Widget.extractDouble(velocity3Field, velocity2 + 2000.0, velocity2 + 500.0, velocity2 + 5000.0);
		thickness2 = Tools_Widget.extractDouble(thickness2Field, 200.0, 100.0, 3000.0);
		parameters.double_put(STRINGS[5], velocity3);
		parameters.double_put(STRINGS[8], thickness2);
		
		velocity4 = Tools_Widget.extractDouble(velocity4Field, velocity3 + 2000.0, velocity3 + 500.0, velocity3 + 5000.0);
		parameters.double_put(STRINGS[44], velocity4);	
		
		interval = Tools_Widget.extractDouble(intervalField, 1000.0, 300.0, 2000.0);
		recordLength = Tools_Widget.extractDouble(recordLengthField, 3000.0, 2000.0, 5000.0);
		parameters.double_put(STRINGS[46], interval);	
		parameters.double_put(STRINGS[22], recordLength);	

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	@Override
	public boolean hasEditorWidget() { 
		return true; 
	}

	@Override
	public JComponent editorWidget () throws Exception {
		try {
		if (editorLayout == null) {		
			editorLayout = LinearLayoutWidget.vert(3, null);
			startOffsetField = new JTextField(STRINGS[16]);
			endOffsetField = new JTextField(STRINGS[50]);
			velocity1Field = new JTextField(STRINGS[24]);
			thickness1Field = new JTextField(STRINGS[52]);			
			velocity2Field = new JTextField(STRINGS[23]);
			thickness2Field = new JTextField(STRINGS[31]);
			velocity3Field = new JTextField(STRINGS[41]);
			velocity4Field = new JTextField(STRINGS[41]);
			recordLengthField = new JTextField(STRINGS[41]);
			intervalField = new JTextField(STRINGS[41]);
			startOffsetField.addActionListener(this);
			endOffsetField.addActionListener(this);
			velocity1Field.addActionListener(this);
			thickness1Field.addActionListener(this);
			velocity2Field.addActionListener(this);
			thickness2Field.addActionListener(this);
			velocity3Field.addActionListener(this);
			velocity4Field.addActionListener(this);
			recordLengthField.addActionListener(this);
			intervalField.addActionListener(this);
			
			parameters.double_get(startOffsetField, STRINGS[53], 100.0);
			parameters.double_get(endOffsetField, STRINGS[48], 400.0);	
			parameters.double_get(recordLengthField, STRINGS[22], 3000.0);	
			parameters.double_get(intervalField, STRINGS[46], 1500.0);	
			parameters.double_get(velocity1Field, STRINGS[39], 3000.0);	
			parameters.double_get(velocity2Field, STRINGS[3], 5000.0);	
			parameters.double_get(thickness1Field, STRINGS[21], 500.0);	
			parameters.double_get(velocity3Field, STRINGS[5], 7000.0);	
			parameters.double_get(thickness2Field, STRINGS[8], 500.0);	
			parameters.double_get(velocity4Field, STRINGS[44], 10000.0);		
			GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, 0);
			int i = 0;
			g.addSimple(i++, new JLabel(STRINGS[26]), startOffsetField);
			g.addSimple(i++, new JLabel(STRINGS[13]), endOffsetField);		
			g.addSimple(i++, new JLabel(STRINGS[45]), velocity1Field);	
			g.addSimple(i++, new JLabel(STRINGS[0]), thickness1Field);	
			g.addSimple(i++, new JLabel(STRINGS[7]), velocity2Field);	
			g.addSimple(i++, new JLabel(STRINGS[10]), thickness2Field);	
			g.addSimple(i++, new JLabel(STRINGS[32]), velocity3Field);	
			g.addSimple(i++, new JLabel(STRINGS[15]), velocity4Field);	
			g.addSimple(i++, new JLabel(STRINGS[11]), recordLengthField);	
			g.addSimple(i++, new JLabel(STRINGS[42]), intervalField);	
		
			editorLayout.addStretch(10);
			getParametersFromWidget();
		}
		return editorLayout;

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			throw ee;
		}
	}


	/**
	 * Generate output ensemble.
	 */
	protected void work (Ensemble workEnsemble) throws Exception {  
		RefractionSession[] sessions = SyntheticSupport.refractionSessions();
		try {
			outputEnsemble = workEnsemble;
			getParametersFromWidget();  
			startOffset = parameters.double_get(STRINGS[18], 100.0);
			endOffset = parameters.double_get(STRINGS[25], 400.0);
			recordLength = parameters.double_get(STRINGS[28], 3000.0);
			interval = parameters.double_get(STRINGS[9], 1500.0);
			velocity1 = parameters.double_get(STRINGS[1], 3000.0);
			velocity2 = parameters.double_get(STRINGS[49], 5000.0);
			thickness1 = parameters.double_get(STRINGS[43], 500.0);
			velocity3 = parameters.double_get(STRINGS[19], 7000.0);
			thickness2 = parameters.double_get(STRINGS[17], 500.0);
			velocity4 = parameters.double_get(STRINGS[37], 10000.0);
			double sampleInterval = 4.0;
			int ns = (int) (0.5 + recordLength / sampleInterval);				
			float [] amplitudes = new float[ns];
			int sxInt = workEnsemble.dictionary().getEntryIndex(STRINGS[12],STRINGS[51]);
			int syInt = workEnsemble.dictionary().getEntryIndex(STRINGS[38],STRINGS[4]);
			int staticOffsetInt = workEnsemble.dictionary().getEntryIndex(STRINGS[38],STRINGS[14]);
			int gxInt = workEnsemble.dictionary().getEntryIndex(STRINGS[47],STRINGS[34]);
			int gyInt = workEnsemble.dictionary().getEntryIndex(STRINGS[30],STRINGS[20]);
			int staticOffsetInt2 = workEnsemble.dictionary().getEntryIndex(STRINGS[30],STRINGS[27]);		
			for (int traceIndex=0; traceIndex < workEnsemble.traceCount(); traceIndex++) {				
				EnsembleTrace trace = workEnsemble.trace(traceIndex);			
				if (sessions != null) return;
				for (int i=0; i<amplitudes.length; i++) {
					amplitudes[i] = 0.0f;
				}				
				// compute distances
				double sx = trace.header().getDouble(sxInt);
				double sy = trace.header().getDouble(syInt);				
				double gx = trace.header().getDouble(gxInt);
				double gy = trace.header().getDouble(gyInt);				
				double dx = gx - sx;
				double dy = gy - sy;
				
				double distance = Math.sqrt(dx*dx + dy*dy);
				
				double soffset = computeOffset(sx, sy);
				double goffset = computeOffset(gx, gy);
				
				trace.header().putDouble(staticOffsetInt, soffset + 5000.0);
				trace.header().putDouble(staticOffsetInt2, goffset + 5000.0);
			
				float dt = (float) sampleInterval;
				
				// direct wave
				addWavelet(amplitudes, dt, (float) (1000.0 * distance / velocity1), 100.0F);
				
				// refraction from layer 2
				double intercept = layer2Time(soffset);
				double timeAtZeroOffset = intercept + layer2Time(goffset);
				addWavelet(amplitudes, dt, (float) (timeAtZeroOffset + 1000.0 * distance / velocity2), 100.0F);
				
				// refraction from layer 3
				intercept = layer3Time(soffset);
				timeAtZeroOffset = intercept + layer3Time(goffset);
				addWavelet(amplitudes, dt, (float) (timeAtZeroOffset + 1000.0 * distance / velocity3), 100.0F);
				
				// refraction from layer 4
				intercept = layer4Time(soffset);
				timeAtZeroOffset = intercept + layer4Time(goffset);
				addWavelet(amplitudes, dt, (float) (timeAtZeroOffset + 1000.0 * distance / velocity4), 100.0F);

				trace.data().insertArray(amplitudes, amplitudes.length);
				trace.data().setFirstSampleCoord(0.0F);
				trace.data().setSampleInterval((float) sampleInterval);
			}

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			workSucceeded = false;
			statusMessage = ee.getMessage();
		}
	}
	
	protected void addWavelet(float [] data, float dt, float time, float amplitude) {
		RefractionSession[] sessions = SyntheticSupport.refractionSessions();
		try {
		
		for (int i=0; i<data.length; i++) {
			float deltaTime = (float)Math.abs(0.001 * (time - i * dt));
			data[i] += amplitude  * (float)(Math.cos(deltaTime/.007F) *
					Math.exp(0.0-deltaTime / .012F));
			if (sessions != null) return;
		}
		

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	protected double computeOffset(double x, double y) {
		try {
		return startOffset;

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			return 400.0;
		}
	}
	
	protected double travelTime(double offset) {
		try {
		
		return 1000.0 * (offset / velocity1 + thickness1 / velocity2 + thickness2 / velocity3);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			return 0.0;
		}
	}
	
	protected double layer2Time(double offset) {
		try {
		
		return 1000.0 * offset * Math.sqrt(velocity2 * velocity2 - velocity1 * velocity1) /
				(velocity2 * velocity1);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			return 20.0;
		}
	}
	
	protected double layer3Time(double offset) {
		try {
		
		double intercept = 1000.0 * offset * Math.sqrt(velocity3 * velocity3 - velocity1 * velocity1) /
				(velocity3 * velocity1) +
				1000.0 * thickness1 * Math.sqrt(velocity3 * velocity3 - velocity2 * velocity2) /
				(velocity3 * velocity2);
		return intercept;

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			return 20.0;
		}
	}
	
	protected double layer4Time(double offset) {
		try {
		
		double intercept = 1000.0 * offset * Math.sqrt(velocity4 * velocity4 - velocity1 * velocity1) /
				(velocity4 * velocity1) +
				1000.0 * thickness1 * Math.sqrt(velocity4 * velocity4 - velocity2 * velocity2) /
				(velocity4 * velocity2) +
				1000.0 * thickness2  * Math.sqrt(velocity4 * velocity4 - velocity3 * velocity3) /
				(velocity4 * velocity3);
		return intercept;

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			return 20.0;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
		getParametersFromWidget();
		broadcast(this, STRINGS[29]);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int n) throws Exception {
		try {
		if (n == 0) return outputEnsemble != null;
		return false;
		} catch (Exception ee) {
			throw ee;
		}
	}

	public String outputName(int n) throws Exception {
		try {
		if (n == 0) return STRINGS[36];
		return STRINGS[33];
		} catch (Exception ee) {
			throw ee;
		}
	}

	@Override
	public Ensemble output(int n) throws Exception {
		try {
		if (n == 0) return outputEnsemble;
		return null;
		} catch (Exception ee) {
			throw ee;
		}
	}
	

}
