/*
 * Loads every trace of the session's trace table in batches of 1000 and appends them to the
 * session's sparse CMP gather manager. Before loading, the manager is set up with the inline grid
 * and the offset range. Session updates are bracketed by beginUpdate and endUpdate. If the loop
 * runs to the end, the trace table's current section is saved.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

public class SparseCmpSortAction extends BaseAction {

	/**
	 * inlineMin and inlineStep are passed to the gather manager's prepare; minOffset and maxOffset
	 * become its offset limits.
	 */
	public double inlineMin = 5000;
	public double inlineStep = 200;
	public double minOffset = 0;
	public double maxOffset = 20e3;

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[2];
		decodeStrings("", '\u0019', 72, decoded, 0);
		STRINGS = decoded;
	}

	// Decodes the packed, length-prefixed string constants into target, starting at count.
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count) {
		int length = packed.length();
		int chunkLength = firstLength;
		int position = 0;
		if (length == 0) return count;
		while (true) {
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 61;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 21;
						break;
					case 3:
						mask = 99;
						break;
					case 4:
						mask = 51;
						break;
					case 5:
						mask = 12;
						break;
					default:
						mask = 105;
						break;
				}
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

	public SparseCmpSortAction() {
		this.modified = true;
		this.actionName = STRINGS[0];
		this.complete = false;
		this.bufferSize = 512;
	}

	@Override
	protected void afterLoad() {

	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			// Forces a range of at least 1000: with minOffset 0 and maxOffset 500, maxOffset
			// becomes 1000.
			maxOffset = Math.max(maxOffset, minOffset + 1000);

			Ensemble ensemble = new Ensemble();
			long traceIndex = 0;

			RefractionSession session = RefractionSession.getInstance();

			ITraceTable traces = session.getTraceData().traceTable();
			long traceCount = traces.rowCount();

			SparseCmpGatherManager scmp_gatherManager = session.getSparseCmpGatherManager();
			// prepare is called before the offset limits are assigned and before any append.
			scmp_gatherManager.prepare(inlineMin, inlineStep);
			scmp_gatherManager.minOffset = minOffset;
			scmp_gatherManager.maxOffset = maxOffset;
			session.beginUpdate();

			while (this.started == false && traceIndex < traceCount) {
				// For example, at traceIndex 2000 of 5000 this gives 40. With zero rows the loop
				// never runs, so there is no division.
				this.percentDone = (100.0 * traceIndex) / traceCount;
				monitor.setPercentDone(this.percentDone);
				monitor.setMessage_Level1(String.format(STRINGS[1], traceIndex, traceCount));
				// The same ensemble is reused for every batch of 1000, starting at traceIndex.
				session.loadTraces(ensemble, traceIndex, 1000, true);
				scmp_gatherManager.append(ensemble);
				traceIndex += 1000;
			}
			// Runs even when the loop stopped because started became true, so the manager and the
			// session update are closed before the early return.
			scmp_gatherManager.finishAppending();
			session.endUpdate();

			// Returns success without saving the section.
			if (this.started)
				return true;

			traces.saveCurrentSection();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			failed = true;

			// The session update is also ended on the failure path.
			RefractionSession.getInstance().endUpdate();
			return false;
		}
		return true;
	}
}
