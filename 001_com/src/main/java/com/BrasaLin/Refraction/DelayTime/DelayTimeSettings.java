/*
 * Bundles the delay-time state of one project: a DelayTimeList read from and written to a file in
 * the project folder, and scalar choices kept as keyed values in the session's ParameterTree. of()
 * hands out one shared instance and builds a new one, which rereads the list, whenever the session
 * or its project path changes. Edits to the list go in through setDelayTimeList and stay unsaved
 * until applyChanges or save writes them, and each scalar setter marks the session modified so
 * that saveSession writes the parameters. applyDelayTime combines these settings with the station
 * tables to fill trace geometry data and correct picks.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ParameterTree;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;

/**
 * The delay-time settings of the open project: the refractor layers (a {@link DelayTimeList} kept in the project
 * folder), the trace-table columns the analysis reads, and the choices of the delay-time dialogs (uphole method,
 * analysis method and its value). The scalar settings live in the project parameters and are written with them.
 * An edited list becomes the project's with {@link #setDelayTimeList}; {@link #applyChanges} writes it to the project.
 */
public class DelayTimeSettings
{
	public static final String LIST_FILE = "delay_times.txt";
	public static final String KEY_UPHOLE_METHOD = "delay_time.uphole_method";
	public static final String KEY_ANALYSIS_METHOD = "delay_time.analysis_method";
	public static final String KEY_DELAY_VALUE = "delay_time.value";
	public static final String KEY_INTERCEPT = "delay_time.intercept";
	public static final String KEY_SHOT_COLUMN = "delay_time.shot_column";
	public static final String KEY_RECEIVER_COLUMN = "delay_time.receiver_column";
	public static final String KEY_OFFSET_COLUMN = "delay_time.offset_column";
	public static final String KEY_PICK_COLUMN = "delay_time.pick_column";
	public static final String KEY_STATICS_COLUMN = "delay_time.statics_column";

	/** trace-table columns read by default: shot station, receiver station, offset, first-break time (ms) */
	public static final String DEFAULT_SHOT_COLUMN = "SHOT_STATION";
	public static final String DEFAULT_RECEIVER_COLUMN = "RECEIVER_STATION";
	public static final String DEFAULT_OFFSET_COLUMN = "OFFSET";
	public static final String DEFAULT_PICK_COLUMN = "PICK";
	/** trace-table column that receives the total (shot + receiver) static, ms */
	public static final String DEFAULT_STATICS_COLUMN = "STATIC";
	/** default analysis value: crossover velocity in m/s */
	public static final double DEFAULT_DELAY_VALUE = 5000;

	/**
	 * The one instance handed out by of(); it is replaced, not updated, when the project changes,
	 * so code holding an older instance keeps the old project's list.
	 */
	private static DelayTimeSettings current;

	protected final RefractionSession session;
	protected final String projectPath;
	/**
	 * The same object for the instance's whole life; reload and setDelayTimeList change only its
	 * contents, so listeners registered on it stay attached.
	 */
	protected final DelayTimeList delayTimes = new DelayTimeList();
	/** whether the list was changed since it was read or written */
	protected boolean unsaved;

	protected DelayTimeSettings(RefractionSession session)
	{
		this.session = session;
		this.projectPath = session.projectPath();
		reload();
	}

	/** the settings of the session's open project (made again when another project was opened) */
	public static synchronized DelayTimeSettings of(RefractionSession session)
	{
		String path = session.projectPath();
		// The session is compared by identity and the path by value (null-safe), so reopening the
		// same project in the same session keeps the instance and its unsaved edits.
		if (current == null || current.session != session || !same(current.projectPath, path))
			current = new DelayTimeSettings(session);
		return current;
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** guard of DelayTimeFile's reading loops: 0 lets them run */
	public static int getReadState()
	{
		return 0;
	}

	/** guard of DelayTimeFile and KeyRegistry: non-zero lets them run */
	public static int getControlState()
	{
		return 1;
	}

	/** the project's refractor layers */
	public DelayTimeList getDelayTimeList()
	{
		return delayTimes;
	}

	/** the file that holds the project's layers (null without an open project) */
	public String getDelayTimeFileName()
	{
		if (projectPath == null)
			return null;
		// The file name is projectPath followed directly by LIST_FILE; no separator is added here.
		return projectPath + LIST_FILE;
	}

	/** makes an edited list the project's list (in memory; applyChanges() writes it to the project) */
	public void setDelayTimeList(DelayTimeList list)
	{
		// setLayers copies each layer, so later edits to the passed list do not reach the
		// project's list; the project list's listeners are told of the change.
		delayTimes.setLayers(list);
		unsaved = true;
	}

	/** writes the project's list to its file */
	public void applyChanges()
	{
		// The path is set on every call, so the list goes to the project file even if it was last
		// opened or saved elsewhere. Without a project the path is null and save() writes nothing,
		// yet unsaved is still cleared.
		delayTimes.path = getDelayTimeFileName();
		delayTimes.save();
		unsaved = false;
	}

	/** drops the changes not yet written: the list is read from its file again */
	public void discardChanges()
	{
		reload();
	}

	/** whether the list holds changes not yet written */
	public boolean hasUnsavedChanges()
	{
		return unsaved;
	}

	/** reads the project's list from its file again */
	public void reload()
	{
		String fileName = getDelayTimeFileName();
		// A missing file gives an empty list bound to the project's file name, so a later
		// applyChanges creates the file; both branches broadcast a change to the list's listeners.
		if (fileName != null && new File(fileName).isFile())
			delayTimes.open(fileName);
		else
		{
			delayTimes.path = fileName;
			delayTimes.clear();
		}
		unsaved = false;
	}

	/** writes the list when it holds changes, and the project parameters */
	public void save()
	{
		// The list is written only when it holds changes, but the session parameters are saved
		// every time.
		if (unsaved)
			applyChanges();
		session.saveSession();
	}

	protected ParameterTree parameters()
	{
		return session.getParameters();
	}

	public DelayTimeModes.UpholeMethod getUpholeMethod()
	{
		// A missing key reads as "", which fromName turns into the first method.
		return DelayTimeModes.fromName(parameters().string_get(KEY_UPHOLE_METHOD, ""));
	}

	public void setUpholeMethod(DelayTimeModes.UpholeMethod method)
	{
		// The round trip through indexOf and fromIndex stores a null method as the first method's
		// name.
		parameters().string_put(KEY_UPHOLE_METHOD, DelayTimeModes.fromIndex(DelayTimeModes.indexOf(method)).name());
		session.setModified(true);
	}

	public AnalysisIndexer.AnalysisMethod getAnalysisMethod()
	{
		return AnalysisIndexer.fromName(parameters().string_get(KEY_ANALYSIS_METHOD, ""));
	}

	public void setAnalysisMethod(AnalysisIndexer.AnalysisMethod method)
	{
		parameters().string_put(KEY_ANALYSIS_METHOD, AnalysisIndexer.fromIndex(AnalysisIndexer.toIndex(method)).name());
		session.setModified(true);
	}

	public double getDelayValue()
	{
		// Without a stored value this is DEFAULT_DELAY_VALUE, 5000.
		return parameters().double_get(KEY_DELAY_VALUE, DEFAULT_DELAY_VALUE);
	}

	public void setDelayValue(double value)
	{
		parameters().double_put(KEY_DELAY_VALUE, value);
		session.setModified(true);
	}

	/** the intercept setting of the delay-time options (1 .. 11, DelayTimeDialog) */
	public int getIntercept()
	{
		// 4 when nothing is stored; setIntercept keeps the stored value within 1 .. 11.
		return parameters().int_get(KEY_INTERCEPT, 4);
	}

	public void setIntercept(int value)
	{
		// Clamped, so 0 is stored as 1 and 15 as 11.
		parameters().int_put(KEY_INTERCEPT, Math.max(1, Math.min(11, value)));
		session.setModified(true);
	}

	/** the indexer of picks into layers that the current settings give */
	public AnalysisIndexer createIndexer()
	{
		// A new indexer on every call, passed the project's list object itself.
		return new AnalysisIndexer(getAnalysisMethod(), getDelayValue(), delayTimes);
	}

	public String getShotColumn()
	{
		return parameters().string_get(KEY_SHOT_COLUMN, DEFAULT_SHOT_COLUMN);
	}

	public String getReceiverColumn()
	{
		return parameters().string_get(KEY_RECEIVER_COLUMN, DEFAULT_RECEIVER_COLUMN);
	}

	public String getOffsetColumn()
	{
		return parameters().string_get(KEY_OFFSET_COLUMN, DEFAULT_OFFSET_COLUMN);
	}

	public String getPickColumn()
	{
		return parameters().string_get(KEY_PICK_COLUMN, DEFAULT_PICK_COLUMN);
	}

	public String getStaticsColumn()
	{
		return parameters().string_get(KEY_STATICS_COLUMN, DEFAULT_STATICS_COLUMN);
	}

	/** sets the trace-table columns the analysis reads (a null name keeps the current one) */
	public void setColumns(String shot, String receiver, String offset, String pick)
	{
		// The session is marked modified even when every name is null.
		if (shot != null)
			parameters().string_put(KEY_SHOT_COLUMN, shot);
		if (receiver != null)
			parameters().string_put(KEY_RECEIVER_COLUMN, receiver);
		if (offset != null)
			parameters().string_put(KEY_OFFSET_COLUMN, offset);
		if (pick != null)
			parameters().string_put(KEY_PICK_COLUMN, pick);
		session.setModified(true);
	}

	/**
	 * Applies the delay-time results to the traces of an ensemble (DelayTimeWorker): with markErrors each trace gets
	 * the misfit of its pick against the last solution ({@link DelayTimeCalculator#calculate(com.SoldeBex.Ensemble.Ensemble)});
	 * with storeDelays its geometry data gets the delay times of its shot and receiver station per refractor; the
	 * static of the trace is the sum of the statics ({@link #getStaticsColumn()} of the station tables) of its shot
	 * station (shotStatics) and of its receiver station (receiverStatics), and correctPicks adds it to the trace's
	 * pick. Returns the number of traces whose pick was corrected.
	 */
	public int applyDelayTime(com.SoldeBex.Ensemble.Ensemble ensemble, boolean markErrors, boolean storeDelays,
			boolean shotStatics, boolean receiverStatics, boolean correctPicks) throws Exception
	{
		if (markErrors)
			DelayTimeCalculator.getInstance().calculate(ensemble);
		com.SoldeBex.Data.Table_Abstract shots = session.shotTable();
		com.SoldeBex.Data.Table_Abstract receivers = session.receiverTable();
		int shotEntry = DelayTimeCalculator.entryOf(ensemble.dictionary(), getShotColumn());
		int receiverEntry = DelayTimeCalculator.entryOf(ensemble.dictionary(), getReceiverColumn());
		int pickEntry = DelayTimeCalculator.entryOf(ensemble.dictionary(), getPickColumn());
		// Without both station entries nothing more is done: no delays are stored and no pick is
		// corrected.
		if (shotEntry < 0 || receiverEntry < 0)
			return 0;
		// Bounded both by the layer slots of the trace geometry data and by the project's layers,
		// so any extra layers on either side are ignored.
		int layers = Math.min(com.SoldeBex.Ensemble.EnsembleTrace.GeometryError.layerCount, getDelayTimeList().getLayerCount());
		java.util.ArrayList<java.util.HashMap<Integer, Double>> shotDelays = new java.util.ArrayList<>();
		java.util.ArrayList<java.util.HashMap<Integer, Double>> receiverDelays = new java.util.ArrayList<>();
		// One map from station number to value is built per layer and per table before the trace
		// loop, from the column that getColNameDT gives for layer numbers 1 .. layers. In the loop
		// the maps are read by 0-based layer index.
		if (storeDelays)
			for (int layer = 1; layer <= layers; layer++)
			{
				shotDelays.add(DelayTimeCalculator.stationValues(shots, com.SoldeBex.Shared.Pecos.getColNameDT(layer)));
				receiverDelays.add(DelayTimeCalculator.stationValues(receivers, com.SoldeBex.Shared.Pecos.getColNameDT(layer)));
			}
		java.util.HashMap<Integer, Double> shotStatic = DelayTimeCalculator.stationValues(shots, getStaticsColumn());
		java.util.HashMap<Integer, Double> receiverStatic = DelayTimeCalculator.stationValues(receivers, getStaticsColumn());
		int corrected = 0;
		for (int t = 0; t < ensemble.traceCount(); t++)
		{
			com.SoldeBex.Ensemble.EnsembleTrace trace = ensemble.trace(t);
			int shot = trace.header().getInt(shotEntry);
			int receiver = trace.header().getInt(receiverEntry);
			if (storeDelays)
			{
				com.SoldeBex.Ensemble.EnsembleTrace.GeometryError data = trace.geometryErrorData();
				for (int layer = 0; layer < layers; layer++)
				{
					Double a = shotDelays.get(layer).get(shot);
					Double b = receiverDelays.get(layer).get(receiver);
					// A station with no value for a layer gets 0.
					data.sourceStatics[layer] = a == null ? 0f : a.floatValue();
					data.receiverStatics[layer] = b == null ? 0f : b.floatValue();
				}
			}
			// Picks are touched only when asked for and when the pick entry exists; the delays
			// stored above are written either way.
			if (!correctPicks || pickEntry < 0)
				continue;
			double pick = trace.header().getDouble(pickEntry);
			// The negation skips NaN picks as well as those at or below MIN_PICK.
			if (!(pick > DelayTimeCalculator.MIN_PICK))
				continue;
			Double a = shotStatic.get(shot);
			Double b = receiverStatic.get(receiver);
			// A trace is skipped rather than partly corrected when an enabled side has no static
			// for its station; a side that is switched off needs no value.
			if ((shotStatics && a == null) || (receiverStatics && b == null))
				continue;
			// For example, shot static 12.5 and receiver static -3.0, both switched on, turn a
			// pick of 100.0 into 109.5. With both switches off the total is 0: the pick stays the
			// same, but the trace is still counted.
			double total = (shotStatics ? a : 0.0) + (receiverStatics ? b : 0.0);
			trace.header().putDouble(pickEntry, pick + total);
			corrected++;
		}
		return corrected;
	}

	/** the selection of the traces that enter the delay-time geometry analysis */
	public InputEnsembleFilter inputFilter()
	{
		return InputEnsembleFilter.getInstance();
	}
}
