/*
 * Computes the minimum, maximum and mean of the absolute difference between two float header
 * columns over an ensemble's traces and writes those three numbers to a text file. A grid editor,
 * built once on demand, collects an output path and two column names, and storeParameters copies
 * them into the inherited parameter store. The work method reads the column names and the path
 * from that store, looks up header indices in the ensemble dictionary and scans the traces. Traces
 * whose header has any of three boolean markers set are left out. Failures are recorded with
 * ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AbsDiffStatsWorker extends EnsembleWorker_Base implements IParameterWidgetListener,
		ActionListener, ItemListener, GenericObjectListener.Listener {

	GridLayoutWidget widget = null;
	Ensemble outputEnsemble;

	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton;
	JButton extraButton;

	JLabel firstFieldLabel;
	JLabel secondFieldLabel;
	JTextField firstFieldText;
	JTextField secondFieldText;

	final static String PATH_PARAM;
	final static String FIRST_PARAM;
	final static String SECOND_PARAM;

	/**
	 * Table filled once by the static block below; every title, parameter key, label and format
	 * string in the class is read from it by index.
	 */
	private final static String STRINGS [];

	// Decodes the packed string table: two packed sources, each split into length-prefixed chunks
	static {
		String[] decoded = new String[30];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0018';
		int offset = -1;
		int key = 33;
		boolean secondPart = false;

		while( packedLength > 0 ) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			// Each character of a chunk is XORed with the current key combined with a mask that
			// repeats every seven positions.
			for( int pos = 0; pos < chars.length; pos++ ) {
				int mask;
				switch( pos % 7 ) {
				case 0 : mask = 67; break;
				case 1 : mask = 108; break;
				case 2 : mask = 89; break;
				case 3 : mask = 28; break;
				case 4 : mask = 67; break;
				case 5 : mask = 18; break;
				default : mask = 18; break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			offset += chunkLength;
			// The character right after a chunk gives the next chunk's length; when the first
			// source runs out, the second one is loaded with its own key, and the loop ends after
			// that.
			if( offset < packedLength ) {
				chunkLength = packed.charAt(offset);
				continue;
			}

			if( secondPart ) {
				break;
			}

			packed = "";
			packedLength = "".length();
			chunkLength = '\f';
			offset = -1;
			key = 111;
			secondPart = true;
		}

		STRINGS = decoded;
		// Keys under which storeParameters writes the three editor values.
		PATH_PARAM = STRINGS[3];
		FIRST_PARAM = STRINGS[12];
		SECOND_PARAM = STRINGS[4];
	}

	/**
	 * Sets inherited flags: the worker takes no input ensemble, starts disabled and is shown to
	 * the user.
	 */
	public AbsDiffStatsWorker() {
		acceptsInput = false;
		int[] flowTokens = FlowTokens.get();
		enabled = false;
		title = STRINGS[5];
		description = STRINGS[0];
		category = STRINGS[15];
		visible = true;
		if( flowTokens == null ) {
			RefractionSession.setFlowTokens(new int[2]);
		}
	}

	@Override public String uniqueID() {
		return STRINGS[26];
	}

	@Override public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * The widget is built on the first call only; later calls return the same instance with
	 * whatever the user has typed.
	 */
	@Override public JComponent editorWidget() throws Exception {
		if( widget == null ) {
			widget = new GridLayoutWidget(3);

			pathLabel = widget.createLabel(STRINGS[9], 0,0);
			pathField = widget.createTextField("", 0,1,1.0,1.0,1,1);
			browseButton = widget.createButton(STRINGS[22], this, 0,2);

			firstFieldLabel = widget.createLabel(STRINGS[14], 1, 0);
			firstFieldText = widget.createTextField(STRINGS[16], 1,1,1.0,1.0,1,1);

			secondFieldLabel = widget.createLabel(STRINGS[25], 2, 0);
			secondFieldText = widget.createTextField(STRINGS[24], 2, 1,1.0,1.0,1,1);

			extraButton = widget.createButton(STRINGS[13],this,3,0);


			// The default output path is a system property value with a suffix appended; it is
			// stored at once, without a broadcast, so the parameters are filled before the user
			// edits anything.
			String defaultPath = System.getProperty(STRINGS[21]) + STRINGS[11];
			pathField.setText(defaultPath);

			storeParameters(false);
		}
		return widget;
	}

	/**
	 * With broadCast true, listeners are notified after all three values are stored; any exception
	 * is recorded, not rethrown.
	 */
	protected void storeParameters(boolean broadCast) {
		try {
			parameters.string_put(PATH_PARAM, pathField.getText());
			parameters.string_put(FIRST_PARAM, firstFieldText.getText());
			parameters.string_put(SECOND_PARAM, secondFieldText.getText());

			if( broadCast ) {
				broadcast(this, STRINGS[7]);
			}

		} catch( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	@Override public void getParametersFromWidget() {
		try {
			// Before the editor exists its text fields are null, so there is nothing to copy.
			if( widget == null ) {
				return;
			}
			storeParameters(false);
		} catch( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	public void reloadEditorWidgetFromParams() {}


	protected void work(Ensemble ensemble) throws Exception {
		int[] flowTokens = FlowTokens.get();
		try {
			// Indices of the three boolean header markers that exclude a trace from the
			// statistics.
			int flagIndex = ensemble.dictionary().getEntryIndex(STRINGS[27], STRINGS[6]);
			int pickedIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[10]);
			int skipIndex = ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[10]);

			String fisrtColumnName = parameters.string_get(STRINGS[28]);
			String secondColumnName = parameters.string_get(STRINGS[17]);
			String outputPath = parameters.string_get(STRINGS[18]);

			// Both column indices come from the same dictionary group, found by the names held in
			// the parameters.
			int one = ensemble.dictionary().getEntryIndex(STRINGS[19], fisrtColumnName);
			int two = ensemble.dictionary().getEntryIndex(STRINGS[19], secondColumnName);

			double total = 0;
			double index = 0;
			// These starting values let the first counted difference set both min and max.
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;

			int traceCount = ensemble.traceCount();
			int i = 0;
			boolean writeStats;
			while( true ) {
				if( i < traceCount ) {
					EnsembleTrace trace = ensemble.trace(i);
					Column_Abstract head= trace.header();
					boolean flag = head.getBool(flagIndex);
					boolean picked = head.getBool(pickedIndex);
					boolean skip = head.getBool(skipIndex);

					if( flowTokens == null ) {
						writeStats = flag;
						break;
					}

					// A trace is counted only when all three markers are false.
					if( !(flag || picked || skip) ) {
						float column1 = head.getFloat(one);
						float column2 = head.getFloat(two);

						// Example: column values 5.5 and 3.0 give 2.5; with a second trace giving
						// 1.0, min is 1.0, max 2.5, total 3.5, index 2, average 1.75.
						float absDiff = Math.abs(column1 - column2);

						if( absDiff < min ) min = absDiff;
						if( absDiff > max ) max = absDiff;

						total += absDiff;
						index++;
					}

					i++;
					if( flowTokens != null ) {
						continue;
					}
				}
				// Stats are written only when at least one trace was counted, so the average never
				// divides by zero.
				writeStats = index > 0;
				break;
			}

			if( writeStats ) {
				double average = total / index;

				// The false flag overwrites any existing file instead of appending.
				FileWriter fileWriter = new FileWriter(outputPath, false);
				PrintWriter printWriter = new PrintWriter(fileWriter);
				printWriter.printf(STRINGS[20], min, max, average);
				printWriter.close();
				fileWriter.close();

			}
		} catch( Exception e ) {
			ExceptionMonitor.add(e);
			// Reports the failure to the framework through the inherited status fields.
			workSucceeded=false;
			statusMessage=e.getMessage();
		}
	}

	public int outputCount() { return 1; }

	/**
	 * Only output 0 exists; it is valid when outputEnsemble is non-null.
	 */
	public boolean outputValid(int index) throws Exception {
		switch( index) {
		case 0 : return (outputEnsemble != null);
		}
		return false;
	}

	public String outputName(int index) throws Exception {
		switch( index) {
		case 0 : return STRINGS[8];
		}
		return STRINGS[23];
	}

	@Override public Ensemble output(int index) throws Exception {
		switch( index) {
		case 0 : return outputEnsemble;
		}
		return null;
	}

	@Override public void handleParameterWidgetChanged(Object source) {}

	@Override public void actionPerformed(ActionEvent e) {
		try {
			if( e.getSource() == browseButton ) {
				// The chosen save path replaces the field text and is stored with a broadcast so
				// listeners see the change.
				String path = Tools_Chooser.getSaveFileName(STRINGS[2]);
				pathField.setText(path);
				storeParameters(true);
			}

			if( e.getSource() == extraButton ) {}
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override public void itemStateChanged(ItemEvent e) {}

	@Override public void handleGenericObjectListener(Object source, Object data) { }
}
