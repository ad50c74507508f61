/*
 * Runs an ordered chain of ensemble workers in which the first worker is a source that yields
 * ensembles and each later worker processes them in turn. execute first calls prepareWorkers,
 * which checks and prepares the source and gives every worker the same shared data object. If a
 * later worker's type name matches a stored constant, that worker takes over the whole run through
 * work_OverrideSequence. Otherwise execute pulls ensembles from the source and passes each one
 * along the chain, with every worker's first output becoming the next worker's input. Failures set
 * failureReason and failed, and exceptions go to ExceptionMonitor.
 */
package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

public class SequenceAction extends BaseAction {

	/**
	 * Must be assigned before execute, since prepareWorkers reads it at once; index 0 must be a
	 * source worker.
	 */
	public EnsembleWorker_Sequence workerSequence;

	/**
	 * Set by prepareWorkers to worker 0; execute draws ensembles and progress from it.
	 */
	protected EnsembleWorker_Base currentWorker;
	/**
	 * One instance is assigned to every worker, so all workers in the chain read and write the
	 * same object.
	 */
	public EnsembleWorker_SharedData sharedData = new EnsembleWorker_SharedData();

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[9];
		// The first call fills slots from index 0 and returns the next free slot, so the second
		// call appends after it.
		int count = decodeStrings("", '\f', 98, decoded, 0);
		decodeStrings("", '\u0015', 95, decoded, count);
		STRINGS = decoded;
	}

	// Decodes the packed, length-prefixed string constants into target, starting at count.
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count) {
		int length = packed.length();
		int chunkLength = firstLength;
		int position = 0;
		if (length == 0) return count;
		// Each chunk after the first is preceded by one char giving its length; the loop ends when
		// position reaches the end of packed.
		while (true) {
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 57;
						break;
					case 1:
						mask = 79;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 15;
						break;
					case 5:
						mask = 99;
						break;
					default:
						mask = 30;
						break;
				}
				// The mask cycles every 7 characters and restarts at the start of each chunk,
				// combined with the per-call key.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			target[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return count;
			}
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	public SequenceAction() {
		this.modified = false;

		this.actionName = STRINGS[3];
		this.complete = false;
		this.bufferSize = 512;
	}

	@Override
	protected void afterLoad() {
		try {
			// Reads name, complete and modified with defaults; on an exception it is logged and
			// the values already set are kept.
			this.actionName = this.parameters.string_get(STRINGS[5], STRINGS[0]);
			this.complete = this.parameters.bool_get(STRINGS[7], false);
			this.modified = this.parameters.bool_get(STRINGS[6], false);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean prepareWorkers() {
		try {
			// An empty sequence fails here, before worker(0) is read.
			if (workerSequence.size() < 1) {
				this.failureReason = STRINGS[8];
				failed = true;
				return false;
			}

			this.currentWorker = workerSequence.worker(0);

			if (!this.currentWorker.isEnsembleSource()) {
				this.failureReason = STRINGS[2];
				failed = true;
				return false;
			}

			// The source must pass the type check before prepareSource is called.
			if (!this.currentWorker.prepareSource()) {
				this.failureReason = STRINGS[4];
				failed = true;
				return false;
			}

			sharedData.active = true;

			// Worker 0 is included, so the source also gets the shared data and its widget
			// parameters.
			for (int index = 0; index < workerSequence.size(); index++) {
				workerSequence.worker(index).sharedData = sharedData;
				workerSequence.worker(index).getParametersFromWidget();
			}
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			if (!prepareWorkers())
				return false;

			boolean foundSequenceWorker = false;
			EnsembleWorker_Base sequenceWorker = null;
			int sequenceIterations = 0;

			// Search starts after the source; if several workers match, the last one wins because
			// each match overwrites sequenceWorker.
			for (int index = 1; index < workerSequence.size(); index++) {
				EnsembleWorker_Base worker = workerSequence.worker(index);
				if (worker.typeName.equals(STRINGS[1])) {
					foundSequenceWorker = true;
					sequenceWorker = worker;
					sequenceWorker.setParentSequence(workerSequence);
					sequenceWorker.readParameters(RefractionSession.getInstance());
					sequenceIterations = sequenceWorker.getIterationCount();
				}
			}

			// Plain pipeline: with three workers, the source's ensemble goes to worker 1, its
			// output(0) to worker 2, and worker 2's output is not used further.
			if (sequenceWorker == null) {

				// Stops when the source has no more ensembles or when started becomes true.
				while (currentWorker.hasMoreEnsembles() && !this.started) {
					Ensemble ensemble = currentWorker.nextEnsemble();

					for (int index = 1; index < workerSequence.size(); index++) {
						EnsembleWorker_Base worker = workerSequence.worker(index);
						worker.performWork(ensemble);
						ensemble = worker.output(0);
					}

					monitor.setPercentDone(this.currentWorker.percentDone());

					monitor.setMessage_Level2(this.currentWorker.statusMessage);

				}

			} else {

				try {

					sequenceWorker.setParentSequence(workerSequence);
					sequenceWorker.work_OverrideSequence(monitor);
				} finally {
					// The parent link is cleared even when the override throws, so the worker does
					// not keep the sequence.
					sequenceWorker.setParentSequence(null);
				}

			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			failed = true;
			return false;
		}

		return true;
	}
}
