/*
 * Replaces the samples of each trace that has data with their signed square root and writes them
 * back into the same traces, so the input ensemble becomes the worker's single output. It has no
 * parameters: the editor is an empty layout built on demand, and a widget change only
 * rebroadcasts. Each trace is copied into one reused float buffer, transformed there, and copied
 * back, and a mode read at the start of work decides whether any trace is processed.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class AmplitudeSqrtWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Set at the start of each work call to the ensemble being transformed in place; while it is
     * null outputValid reports false.
     */
    protected Ensemble outputEnsemble;
    /**
     * Scratch buffer reused for every trace and run, reallocated only when a trace's sample count
     * differs from its length.
     */
    protected float[] samples;
    protected LinearLayoutWidget editorLayout;

    public AmplitudeSqrtWorker() {
        super();
        try {
            this.outputEnsemble = null;
            this.samples = null;
                category = lookupStrings[2];
                title = lookupStrings[6];
                description = lookupStrings[5];
                enabled = true;
        } catch (final Exception e) {
        	ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[0];
    }

    @Override
    public void handleParameterWidgetChanged(final Object source) {
        try {
            // With no parameters to read back, a widget change only triggers the broadcast.
            this.broadcast(this, lookupStrings[3]);
        } catch (final Exception e) {
        	ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        // Reports no editor even though editorWidget still builds and returns an empty vertical
        // layout on request.
        return false;
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // The layout is created on the first call only; later calls return the same instance,
            // and exceptions are logged then rethrown.
            if (this.editorLayout == null) {
                this.editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            }
            return this.editorLayout;
        }
        catch (final Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void getParametersFromWidget() {
    }

    @Override
    protected void work(final Ensemble ensemble) throws Exception {
        // The mode is read once and never changed in the loops; when it is zero, work returns at
        // the first trace with no sample touched, yet outputEnsemble has already been set, so the
        // output still counts as valid.
        int gridState = ModelGrid.mode();
        try {
            this.outputEnsemble = ensemble;
            for (int tIdx = 0; tIdx < ensemble.traceCount(); ++tIdx) {
                final EnsembleTrace t = ensemble.trace(tIdx);
                if (gridState == 0) {
                    return;
                }
                if (t.hasData()) {
                    final FloatArrayWrapper data = t.data();
                    if (this.samples == null) {
                        this.samples = new float[data.length()];
                    }
                    if (this.samples.length != data.length()) {
                        this.samples = new float[data.length()];
                    }
                    data.copyToArray(this.samples);
                    // Signed square root: 9 becomes 3, −9 becomes −3, 0.25 becomes 0.5, and 0
                    // stays 0.
                    for (int sIdx = 0; sIdx < this.samples.length; ++sIdx) {
                        final float value = this.samples[sIdx];
                        final int sign = (value > 0) ? 1 : ((value < 0) ? -1 : 0);
                        if (sign > 0) {
                            final float[] buffer = this.samples;
                            final int index = sIdx;
                            buffer[index] = (float)Math.sqrt(this.samples[index]);
                        }
                        // Re-reads the buffer entry; after the positive branch it holds a
                        // non-negative root, so only samples that started negative reach this
                        // branch.
                        if (this.samples[sIdx] < 0) {
                            final float[] buffer = this.samples;
                            final int index = sIdx;
                            buffer[index] = 0.0F - (float)Math.sqrt(0.0F - this.samples[index]);
                        }
                        if (gridState == 0) {
                            break;
                        }
                    }
                    // Writes the buffer back into the trace, changing the ensemble in place.
                    data.insertArray(this.samples, this.samples.length);
                }
                if (gridState == 0) {
                    return;
                }
            }
        }
        catch (final Exception e) {
            // Errors are logged and reported through workSucceeded and statusMessage instead of
            // propagating, leaving any traces already written as they are.
            ExceptionMonitor.add(e);
            this.workSucceeded = false;
            this.statusMessage = e.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(final int index) throws Exception {
        try {
            // Only index 0 exists, and it is valid once work has assigned an ensemble.
            if (index != 0) {
                return false;
            }
            return this.outputEnsemble != null;
        } catch (final Exception e) {
        	throw generatedExceptionForSuperCalls(e);
        }
    }

    @Override
    public String outputName(final int index) throws Exception {
        try {
            if (index == 0) {
                return lookupStrings[1];
            }
        }
        catch (final Exception e) {
        	throw e;
        }
        // Every index other than 0 gets this fallback name instead of null.
        return lookupStrings[4];
    }

    @Override
    public Ensemble output(final int index) throws Exception {
        try {
            if (index == 0) {
                return this.outputEnsemble;
            }
            return null;
        } catch (final Exception e) {
        	throw e;
        }
    }

    private static final String[] lookupStrings;

	/**
	 * Returns its argument unchanged, so outputValid rethrows the original exception.
	 */
	private static Exception generatedExceptionForSuperCalls(Exception e) {
		return e;
	}

	// Decodes the string table from two length-prefixed, XOR-encoded sets.
	static {
		// Seven slots are reserved for the table; each decoded entry is interned before it is
		// stored at the next free slot.
		String[] values = new String[7];
		int stringCount = 0;
		String stringSetBase = "";
		int stringSetBaseLength = "".length();
		int stringSubsetLength = 32;
		int stringSetIndex = -1;
		int xorKey = 104;
		boolean secondSet = false;
		while (true) {
			if (stringSetBaseLength == 0) { lookupStrings = values; break; }
			++stringSetIndex;
			// Each char is XOR-ed with xorKey combined with one of seven bytes picked by its
			// position modulo 7.
			char[] xorCharArray = stringSetBase.substring(stringSetIndex, stringSetIndex + stringSubsetLength).toCharArray();
			for (int xorCharArrayIndex = 0; xorCharArrayIndex < xorCharArray.length; ++xorCharArrayIndex) {
				int xorByte;
				switch (xorCharArrayIndex % 7) {
					case 0:
						xorByte = 99;
						break;
					case 1:
						xorByte = 12;
						break;
					case 2:
						xorByte = 46;
						break;
					case 3:
						xorByte = 56;
						break;
					case 4:
						xorByte = 45;
						break;
					case 5:
						xorByte = 87;
						break;
					default:
						xorByte = 86;
						break;
				}
				xorCharArray[xorCharArrayIndex] = (char) (xorCharArray[xorCharArrayIndex] ^ (xorKey ^ xorByte));
			}
			values[stringCount++] = new String(xorCharArray).intern();
			stringSetIndex += stringSubsetLength;
			if (stringSetIndex < stringSetBaseLength) {
				// The char right after an entry gives the next entry's length.
				stringSubsetLength = stringSetBase.charAt(stringSetIndex);
				continue;
			}
			if (secondSet) {
				lookupStrings = values;
				break;
			}
			// When the first set is used up, the loop restarts once on the second set with its own
			// key and starting length; the table is published when that set ends.
			stringSetBase = "";
			stringSetBaseLength = "".length();
			stringSubsetLength = 9;
			stringSetIndex = -1;
			xorKey = 37;
			secondSet = true;
		}
	}
}
