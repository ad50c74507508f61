/*
 * Runs the delay-time solution as a progress-reporting action. It checks for a trace table,
 * derives the refractor range, minimum picks and clip limit from its public fields, then
 * alternates solving and outlier clipping on the shared DelayTimeCalculator singleton. On success
 * it builds a per-refractor summary as the finish message, may write the station tables and
 * broadcast the change, updates the session model and may open the components view. Any failure
 * sets failureReason and failed and returns false instead of throwing.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.DelayTime.ComponentSettings;

/**
 * Computes the delay times of the open project as an action (ConvertedWaveMenu, DelayTimePanel): solves the
 * refractors from the picks ({@link DelayTimeCalculator}), and with clipping rejects the picks whose misfit exceeds
 * {@link #clipValue} ms and solves again, up to {@link #maxIterations} times or until no pick is rejected.
 */
public class DelayTimeAction extends BaseAction
{
	/** least number of picks a station needs for a delay time */
	public static final int MINIMUM_PICKS = 2;

	/** start over: picks rejected by earlier runs are used again */
	public boolean start = true;
	/** a trial: compute and report, write nothing */
	public boolean test = false;
	/** most solve-and-clip passes */
	public double maxIterations = 10;
	/** open the map of the delay times when done */
	public boolean plotResults = false;
	/**
	 * Turns on outlier rejection after each solve; pickChecked turns it on as well.
	 */
	public boolean clipEnabled = false;
	/** misfit (ms) above which a pick is rejected */
	public double clipValue = 100.0;
	/** write the delay times to the shot and receiver tables */
	public boolean updateModel = true;
	/** the last refractor computed (0: all of the project's refractors) */
	public int count = 0;
	/** the gather kind the picks were made in (Shot or Receiver: the side written when {@link #thirdChecked}) */
	public PickPlaneEnum pickPlane = null;

	// Choices of the delay-time window (DelayTimePanel) and its picking-mode dialog
	/** the refractor {@link #count} alone is solved (else refractors 1 to count); also the side written by default */
	public boolean primary = false;
	/** the quantity (RefractionModel option) whose cut-off {@link #velocity} is */
	public String optionName = null;
	/** the cut-off chosen on the histogram: misfit (ms) above which picks are rejected, or least picks a station */
	public float velocity = 0;
	/** first choice of the picking-mode dialog: start over (else picks rejected before stay rejected) */
	public boolean firstRadioSelected = true;
	/** reject the picks whose misfit exceeds the cut-off (or {@link #clipValue}) */
	public boolean pickChecked = false;
	/** open the delay-time components when done */
	public boolean optionChecked = false;
	/** write only the station table of one side (that of {@link #pickPlane}, else shots when primary) */
	public boolean thirdChecked = false;

	/**
	 * Sets the BaseAction fields: the name shown, not complete until execute succeeds, and a
	 * buffer size of 512.
	 */
	public DelayTimeAction()
	{
		actionName = "Delay times";
		complete = false;
		bufferSize = 512;
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable_Wrapper data = session.getTraceData();
			if (data == null || data.traceTable() == null)
			{
				failureReason = "The project has no trace table";
				failed = true;
				return false;
			}
			DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
			DelayTimeCalculator calculator = DelayTimeCalculator.getInstance();
			// Rejected rows live in the calculator singleton between runs and are cleared only
			// when both start and firstRadioSelected are true, so either flag false keeps the
			// earlier rejections.
			if (start && firstRadioSelected)
				calculator.getExcludedRows().clear();
			// A count of 0 leaves no upper bound, so the calculator goes up to its last refractor.
			// With count 3 the range is 1..3, or 3..3 when primary is set.
			int lastLayer = count > 0 ? count : Integer.MAX_VALUE;
			int firstLayer = primary && count > 0 ? count : 1;
			int minimumPicks = MINIMUM_PICKS;
			boolean clip = clipEnabled || pickChecked;
			double clipLimit = clipValue;
			// A positive histogram cut-off overrides the fields. For the misfit option it forces
			// clipping at that limit: velocity 35 rejects picks over 35 ms even with both clip
			// flags off. For the picks option it raises the minimum, never below 2: 4.6 rounds to
			// 5, while 1.2 rounds to 1 and stays at 2.
			if (com.BrasaLin.Refraction.RefractionModel.OPTION_MISFIT.equals(optionName) && velocity > 0)
			{
				clip = true;
				clipLimit = velocity;
			}
			else if (com.BrasaLin.Refraction.RefractionModel.OPTION_PICKS.equals(optionName) && velocity > 0)
				minimumPicks = Math.max(MINIMUM_PICKS, Math.round(velocity));
			// The double is truncated, and zero or negative values still give one pass.
			int passes = Math.max(1, (int) maxIterations);
			boolean solved = false;
			for (int pass = 1; pass <= passes; pass++)
			{
				if (monitor != null)
				{
					monitor.setMessage_Level1("Delay times, pass " + pass + " of " + passes);
					// The percentage counts passes already started, so pass 1 of 4 shows 0 and
					// pass 4 shows 75.
					monitor.setPercentDone(100.0 * (pass - 1) / passes);
				}
				solved = calculator.solve(data.traceTable(), settings, minimumPicks, firstLayer, lastLayer);
				// Without clipping one solve is all; a failed solve skips clipping and is reported
				// after the loop.
				if (!solved || !clip)
					break;
				int rejected = calculator.clipOutliers(data.traceTable(), settings, clipLimit);
				if (verbose)
					System.out.println("Delay times, pass " + pass + ": " + rejected + " picks rejected");
				// No rejected picks means the last solution already used only the kept picks, so
				// further passes would change nothing.
				if (rejected == 0)
					break;
				// On the last pass picks were rejected after the solve, so one more solve makes
				// the reported layers reflect them; on earlier passes the next iteration does
				// this.
				if (pass == passes)
					solved = calculator.solve(data.traceTable(), settings, minimumPicks, firstLayer, lastLayer);
			}
			if (!solved)
			{
				failureReason = "No refractor could be solved from the picks";
				failed = true;
				return false;
			}
			// Each refractor adds e.g. "refractor 1: 1850.0 m/s, 3.42 ms misfit; ", and the text
			// also becomes the message of the components view.
			StringBuilder summary = new StringBuilder();
			for (DelayTimeCalculator.Layer layer : calculator.getLayers())
				summary.append(String.format("refractor %d: %.1f m/s, %.2f ms misfit; ", layer.layer, layer.velocity,
						layer.meanError));
			finishMessage = summary.toString();
			// Test runs, or runs with updateModel off, report without writing tables, but the
			// session model update below still runs.
			if (!test && updateModel)
			{
				Table_Abstract shots = session.shotTable();
				Table_Abstract receivers = session.receiverTable();
				// Only the non-null table is passed on. The shot side is chosen when pickPlane is
				// Shot, or when it is neither Shot nor Receiver (e.g. null) and primary is set;
				// otherwise the receiver side.
				if (thirdChecked)
				{
					boolean shotSide = pickPlane == PickPlaneEnum.Shot
							|| (pickPlane != PickPlaneEnum.Receiver && primary);
					if (shotSide)
						receivers = null;
					else
						shots = null;
				}
				calculator.writeTables(session.getDatabase(), shots, receivers);
				// Tells listeners that station-table columns were added or rewritten.
				Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
			}
			session.getModel().update();
			if (plotResults || optionChecked)
			{
				IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
				// Without a component manager the view is simply not opened.
				if (manager != null)
					manager.showComponent(ComponentSettings.class.getName(), "Delay-time components", finishMessage, true);
			}
			complete = true;
			return true;
		}
		catch (Exception e)
		{
			// The exception is recorded and its message becomes the failure reason; complete stays
			// false.
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
}
