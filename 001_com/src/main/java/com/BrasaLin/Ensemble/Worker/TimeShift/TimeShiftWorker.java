/*
 * Applies a per-trace time shift to an ensemble: for each trace it reads two header values,
 * negates and sums those whose magnitude is below 2000, and moves the trace's first sample
 * coordinate by that amount. The processed ensemble is kept in a field and exposed as the worker's
 * single output. Widget, action and generic-object callbacks re-read parameters and broadcast a
 * notification. Labels, dictionary keys and output names all come from a string table built once
 * when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class TimeShiftWorker extends EnsembleWorker_Base
		implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {


	/**
	 * Assigned at the start of work, before any checks, so output and outputValid report it even
	 * when work returns early.
	 */
	protected Ensemble                 ensemble      = null;
	/**
	 * Created lazily by editorWidget; until then getParametersFromWidget returns at once.
	 */
	protected LinearLayoutWidget layoutWidget;

	/**
	 * Filled once by the static initializer; the class reads indices 0 through 13.
	 */
	private static final String[] strings;

	// Builds the string table: each encoded source is a sequence of
	// length-prefixed chunks, every chunk is XOR-decoded with a 7-byte key.
	static {
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 4;
		int position = -1;
		boolean lastSource = false;
		while (encodedLength > 0) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
					case 0:
						key = 71;
						break;
					case 1:
						key = 25;
						break;
					case 2:
						key = 30;
						break;
					case 3:
						key = 55;
						break;
					case 4:
						key = 120;
						break;
					case 5:
						key = 40;
						break;
					default:
						key = 107;
						break;
				}
				chars[index] = (char) (chars[index] ^ (6 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// When the first source is used up, the loop switches to the second source with a
			// starting chunk length of 14, then stops after that source.
			if (lastSource) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = 14;
			position = -1;
			lastSource = true;
		}
		strings = decoded;
	}

	@Override
	public String uniqueID() {
		return strings[11];
	}

	/**
	 * Errors go to ExceptionMonitor instead of propagating, so the widget that fired the change
	 * never sees them.
	 */
	public void handleParameterWidgetChanged(Object caller) {

		try {
			getParametersFromWidget();
			broadcast(       this,     strings[1]);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Messenger notifications are ignored.
	 */
	public void handleMessenger(Messenger.Message alert, Object link, Object info) {
	}

	public void handleGenericObjectListener(Object caller, Object info) {

		try {
			getParametersFromWidget();
			broadcast(       this,     strings[3]);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		try {
			broadcast(       this,     strings[1]);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void getParametersFromWidget() {

		try {
			if (layoutWidget == null) return;

		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Sets the display metadata from the string table and enables the worker.
	 */
	public TimeShiftWorker() {
		try {
			title = strings[10];
			category = strings[9];
			description = strings[2];
			enabled = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {

		try {
			try {
				// Built only once, so repeated calls return the same widget; the stretch takes up
				// the remaining vertical space.
				if ((layoutWidget == null)) {
					layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					layoutWidget.addStretch(10);
				}
			} catch (Exception exception) {
				throw passException(exception);
			}

			return layoutWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			// Logged and also rethrown, so the caller sees the failure too.
			throw error;
		}
	}

	public boolean requiresTraceTableColumns() {
		return false;
	}

	protected void work(Ensemble input)throws Exception {


		// Called outside the try block, so an exception here reaches the caller instead of being
		// stored in statusMessage.
		RefractionSession[] modelLink = ModelListener.sessions();


		try {
			ensemble = input;

			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			// If either required entry is missing, work returns without touching any trace and
			// without changing workSucceeded.
			if (!dictionary.containsEntry(strings[0], strings[5]))
				return;

			if (!ensemble.dictionary().containsEntry(strings[4], strings[12]))
				return;

			// Header indices are looked up once and reused for every trace.
			int xSrcIx = ensemble.dictionary().getEntryIndex(strings[7], strings[12]);
			int ySrcIx = ensemble.dictionary().getEntryIndex(strings[6],   strings[12]);

			for (int i = 0; i < input.traceCount(); i++) {

				EnsembleTrace tr = input.trace(i);

				float sx = tr.header().getFloat(xSrcIx);
				float sy = tr.header().getFloat(ySrcIx);

				// Header values of 2000 or more in magnitude are ignored
				float shift = 0.0f;

				try {
					// A null session list ends work on the first trace, so no trace is shifted.
					if (modelLink == null) return;

					if (Math.abs(sy) < 2000.0f) shift -= sy;
				} catch (Exception ex) {
					throw passException(ex);
				}

				// Example: sx = 15 and sy = -3 give shift = 3 - 15 = -12; with sy = 2500 instead,
				// only sx counts and shift = -15.
				if (Math.abs(sx) < 2000.0f) shift -= sx;

				// Traces without sample data are skipped, and their header values have no effect.
				if (tr.hasData()) {
					FloatArrayWrapper trcData = tr.data();
					trcData.addShiftToFirstSampleCoord(shift);
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			// The ensemble field stays set, so output(0) still returns the partly shifted ensemble
			// after a failure.
			workSucceeded = false;
			statusMessage = error.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {

		try {
			switch(index) {
			// Index 0 becomes valid once work has stored an ensemble; every other index is
			// invalid.
			case 0: return ensemble != null;
			}
		} catch(Exception exception) {
			try {
				throw passException(exception);
			} catch(Exception exception2) {
				throw passException(exception2);
			}
		}

		return false;
	}

	public String outputName(int outIx) throws Exception {
		try {
			switch(outIx) {
			case 0:
				return strings[8];
			}
		} catch (Exception error) {
			throw passException(error);
		}

		// Any index other than 0 gets this name.
		return strings[13];
	}

	@Override
	public Ensemble output(int outIx) throws Exception {
		try {
			switch(outIx) {
			case 0:
				return ensemble;
			}
		} catch (Exception error) {
			throw passException(error);
		}

		// Any index other than 0 gives null.
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}

	/**
	 * Returns its argument unchanged, so each caller rethrows the original exception.
	 */
	private static Exception passException(Exception e) {
		return e;
	}

}
