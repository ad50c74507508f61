/*
 * Shows several gathers side by side, one MapPanel per plot, in a single-row grid. The per-plot
 * lists plots, wiggles, colours, ensembles and overlays are kept the same length and share an
 * index, the plot number. setEnsemble stores the original gather, derives the shown copy
 * (reduction, stacking, decimation) through displayed, pushes it to the painters and fires the
 * listeners. rebuild puts back the gather layer and the remembered overlays of a plot. The axis
 * ranges, spacing, sampling and reduction settings are shared by all plots. Stacking counts are
 * kept per plot, and the last shown copy of each plot is cached in shownEnsembles.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.EnsembleTracePainter;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Gathers side by side: one plot per gather, traces along x and time down. A gather is drawn as
 * wiggles ({@link #displayMode} 0, with the options of an {@link EnsembleSettingsWidget}) or as colours
 * ({@link #displayMode} 1). Each plot can carry further layers (picks, models) and tools.
 */
public class EnsembleGraphView extends JPanel implements GenericObjectListener.Listener
{
	/** told when a plot got a new gather */
	public interface Listener
	{
		void onEnsembleChanged(EnsembleGraphView source, int plot, boolean hasTraces);
	}

	/** the layer the gathers are drawn in; further layers go above */
	public static final int ENSEMBLE_LAYER = -10000;

	/** 0: wiggle traces, 1: colour (variable density) */
	public int displayMode = 0;

	protected final ArrayList<MapPanel> plots = new ArrayList<MapPanel>();
	protected final ArrayList<EnsemblePaintable> wiggles = new ArrayList<EnsemblePaintable>();
	protected final ArrayList<EnsembleTracePainter> colours = new ArrayList<EnsembleTracePainter>();
	protected final ArrayList<Ensemble> ensembles = new ArrayList<Ensemble>();
	/**
	 * Each entry is {Paintable, Integer layer}, kept so that rebuild can add the overlays again
	 * after a change of display mode or plot count.
	 */
	protected final ArrayList<ArrayList<Object[]>> overlays = new ArrayList<ArrayList<Object[]>>();
	protected final ArrayList<Listener> listeners = new ArrayList<Listener>();
	protected EnsembleSettingsWidget settings;
	protected SpacingMode spacingMode = SpacingMode.UniformSpacing;
	protected String spacingTable, spacingColumn;
	protected boolean traceFixed = false, timeFixed = false;
	/**
	 * Shared by all plots; applyRanges writes them into each plot's view transform.
	 */
	protected double traceMin, traceMax, timeMin, timeMax;

	/** one plot */
	public EnsembleGraphView()
	{
		this(1);
	}

	public EnsembleGraphView(int plotCount)
	{
		setPlotCount(plotCount);
	}

	/** the number of gathers shown side by side (existing gathers and layers of the first plots stay) */
	public void setPlotCount(int count)
	{
		try
		{
			// At least one plot is always kept.
			count = Math.max(1, count);
			while (plots.size() < count)
			{
				MapPanel plot = new MapPanel(false);
				// Inverted mode puts larger values lower, so time runs downwards.
				plot.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Inverted);
				plot.setZoomable(true, true);
				plots.add(plot);
				wiggles.add(new EnsemblePaintable());
				colours.add(new EnsembleTracePainter());
				// A new plot starts without a gather, and its null entry keeps the lists aligned.
				ensembles.add(null);
				overlays.add(new ArrayList<Object[]>());
			}
			// Plots are removed from the end, so the first plots keep their gathers and overlays.
			while (plots.size() > count)
			{
				int last = plots.size() - 1;
				plots.remove(last);
				wiggles.remove(last);
				colours.remove(last);
				ensembles.remove(last);
				overlays.remove(last);
			}
			// The remaining plots are re-added to a fresh one-row grid, 4 pixels apart.
			removeAll();
			setLayout(new GridLayout(1, count, 4, 0));
			for (MapPanel plot : plots)
				add(plot);
			revalidate();
			initialize();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void addListener(Listener listener)
	{
		// Null and duplicate listeners are ignored.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	/** 0: wiggle traces, 1: colour */
	public void setDisplayMode(int mode)
	{
		displayMode = mode;
		// Any mode other than 1 is drawn as wiggles (see rebuild).
		initialize();
	}

	/** how the traces are placed along x (for the wiggle display) */
	public void setSpacingMode(SpacingMode mode)
	{
		if (mode != null) spacingMode = mode;
		for (EnsemblePaintable w : wiggles)
			w.setSpacingMode(spacingMode);
	}

	/** the trace header entry that places the traces in {@link SpacingMode#TraceHeader} mode */
	public void setSpacingHeader(String table, String column)
	{
		spacingTable = table;
		spacingColumn = column;
		for (EnsemblePaintable w : wiggles)
			w.setGroupRange(table, column);
	}

	/** the widget whose options the wiggles follow; its changes redraw the gathers */
	public void setSettingsWidget(EnsembleSettingsWidget widget)
	{
		settings = widget;
		// Changes of the widget arrive through handleGenericObjectListener.
		if (widget != null) widget.getChangeListener().addListener(this);
		applySettings();
	}

	/** takes the options of the settings widget and redraws */
	public void applySettings()
	{
		if (settings != null)
			for (EnsemblePaintable w : wiggles)
				settings.applyTo(w);
		refresh();
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		// Only events sent by the current settings widget are acted on.
		if (settings != null && sender == settings) applySettings();
	}

	/** builds the layers of every plot afresh: the gather in the display mode, then the added layers */
	public void initialize()
	{
		for (int i = 0; i < plots.size(); i++)
			rebuild(i);
	}

	protected void rebuild(int plot)
	{
		PlotCanvas canvas = plots.get(plot).getCanvas();
		// setEnsemble feeds the colour painter only in mode 1, so on a switch to colour mode it is
		// brought up to date here.
		if (displayMode == 1 && colours.get(plot).getEnsemble() != shownEnsemble(plot)) colours.get(plot).setEnsemble(shownEnsemble(plot));
		// The layers are added between beginUpdate and endUpdate: first the gather at
		// ENSEMBLE_LAYER, then the overlays in the order they were added.
		canvas.beginUpdate();
		Paintable gather = displayMode == 1 ? colours.get(plot) : wiggles.get(plot);
		canvas.addLayer(gather, ENSEMBLE_LAYER);
		for (Object[] overlay : overlays.get(plot))
			canvas.addLayer((Paintable) overlay[0], (Integer) overlay[1]);
		canvas.endUpdate();
	}

	/** shows a gather in a plot */
	public void setEnsemble(int plot, Ensemble ensemble)
	{
		try
		{
			if (plot < 0 || plot >= plots.size()) return;
			// The original gather is stored, and stacking and decimation are always derived from
			// it, never from an earlier shown copy.
			ensembles.set(plot, ensemble);
			EnsemblePaintable w = wiggles.get(plot);
			// Spacing and settings are pushed to the wiggle painter before it gets the new gather.
			w.setSpacingMode(spacingMode);
			w.setGroupRange(spacingTable, spacingColumn);
			if (settings != null) settings.applyTo(w);
			Ensemble shown = displayed(plot, ensemble);
			w.setEnsemble(shown);
			if (displayMode == 1) colours.get(plot).setEnsemble(shown);
			// Shared fixed ranges are applied again, which overrides any per-plot range set by
			// setAxisRanges.
			applyRanges(plot);
			updateHeader(plot, ensemble);
			// With autoScale on, the view is fitted to the new gather; otherwise the current zoom
			// is kept.
			if (autoScale) plots.get(plot).getCanvas().resetView();
			plots.get(plot).getCanvas().redraw();
			boolean hasTraces = ensemble != null && ensemble.traceCount() > 0;
			// The listeners are called on a copy of the list, so a listener may add or remove
			// listeners during the call.
			for (Listener l : new ArrayList<Listener>(listeners))
				l.onEnsembleChanged(this, plot, hasTraces);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** adds a layer over the gather of a plot */
	public void addPaintable(int plot, Paintable paintable, int layer)
	{
		if (plot < 0 || plot >= plots.size() || paintable == null) return;
		// The layer is remembered before it is added, so that rebuild and reset can replay or drop
		// it.
		overlays.get(plot).add(new Object[] {paintable, layer});
		plots.get(plot).getCanvas().addLayer(paintable, layer);
	}

	/** removes the added layers of every plot (the gathers stay) */
	public void reset()
	{
		for (ArrayList<Object[]> list : overlays)
			list.clear();
		initialize();
	}

	/** adds a tool to a plot */
	public void addEventHandler(int plot, BaseEventHandler handler)
	{
		if (plot >= 0 && plot < plots.size()) plots.get(plot).getCanvas().addHandler(handler);
	}

	/** fixes (or frees) the trace axis of all plots */
	public void setTraceRange(boolean fixed, double min, double max)
	{
		traceFixed = fixed;
		traceMin = min;
		traceMax = max;
		for (int i = 0; i < plots.size(); i++)
			applyRanges(i);
		refresh();
	}

	/** fixes (or frees) the time axis of all plots */
	public void setTimeRange(boolean fixed, double min, double max)
	{
		timeFixed = fixed;
		timeMin = min;
		timeMax = max;
		for (int i = 0; i < plots.size(); i++)
			applyRanges(i);
		refresh();
	}

	/** fixes (or frees) both axes of one plot; a range of zero width leaves the axis to the data */
	public void setAxisRanges(int plot, boolean traceFixed, double traceMin, double traceMax, boolean timeFixed, double timeMin, double timeMax)
	{
		// The shared range fields are not changed, so a later setTraceRange, setTimeRange or
		// setEnsemble replaces these per-plot ranges.
		if (plot < 0 || plot >= plots.size()) return;
		ViewTransform t = plots.get(plot).getCanvas().getViewTransform();
		t.setXRange(traceFixed, traceMin, traceMax);
		t.setYRange(timeFixed, timeMin, timeMax);
		plots.get(plot).getCanvas().resetView();
	}

	protected void applyRanges(int plot)
	{
		ViewTransform t = plots.get(plot).getCanvas().getViewTransform();
		t.setXRange(traceFixed, traceMin, traceMax);
		t.setYRange(timeFixed, timeMin, timeMax);
	}

	/** fits every plot to its gather again */
	public void autoScale()
	{
		for (MapPanel plot : plots)
			plot.getCanvas().resetView();
	}

	/** draws every plot again */
	public void refresh()
	{
		// sampling is a public field. A new value takes effect on the next refresh, which shows
		// every gather again before redrawing.
		if (sampling != appliedSampling) reapplyTraceOptions();
		for (MapPanel plot : plots)
			plot.getCanvas().redraw();
	}

	/** trace decimation of every plot: 0 or 1 shows all traces, k shows every k-th trace */
	public int sampling = 0;
	protected int appliedSampling = 0;
	protected final java.util.HashMap<Integer, Integer> stackCounts = new java.util.HashMap<Integer, Integer>();
	protected final java.util.HashMap<Integer, Ensemble> shownEnsembles = new java.util.HashMap<Integer, Ensemble>();

	/**
	 * Mixes the traces of a plot: each shown trace is the mean of count neighbouring traces (itself and the next
	 * count-1); 0 or 1 shows the traces as they are. The plot's gather is shown again at once.
	 */
	public void setStacking(int plot, int count)
	{
		// Negative counts are stored as 0. The count is kept even for a plot that has no gather
		// yet and is used when that plot next gets one.
		stackCounts.put(plot, Math.max(0, count));
		if (plot >= 0 && plot < plots.size() && ensembles.get(plot) != null) setEnsemble(plot, ensembles.get(plot));
	}

	/** the gather as a plot shows it (after stacking and decimation) */
	protected Ensemble shownEnsemble(int plot)
	{
		Ensemble shown = shownEnsembles.get(plot);
		// When no derived copy exists, the plot shows its original gather.
		return shown != null ? shown : ensembles.get(plot);
	}

	/** shows every gather again with the current stacking and decimation */
	protected void reapplyTraceOptions()
	{
		appliedSampling = sampling;
		for (int i = 0; i < plots.size(); i++)
			if (ensembles.get(i) != null) setEnsemble(i, ensembles.get(i));
	}

	/** the gather of a plot after its stacking and the decimation (the gather itself when neither applies) */
	protected Ensemble displayed(int plot, Ensemble ensemble)
	{
		// The old copy is dropped first, so a call where nothing applies leaves no stale copy
		// behind.
		shownEnsembles.remove(plot);
		appliedSampling = sampling;
		Integer stackValue = stackCounts.get(plot);
		int stack = stackValue == null ? 0 : stackValue;
		// No copy is made when no option applies, and the given gather is shown as it is.
		if (ensemble == null || (stack <= 1 && sampling <= 1 && !reduced)) return ensemble;
		Ensemble shown = ensemble.clone();
		// The reduction only shifts the first-sample coordinate, so the stacking below still sums
		// samples by index.
		reduce(shown);
		int n = ensemble.traceCount();
		if (stack > 1)
		{
			for (int t = 0; t < n; t++)
			{
				// The window is cut at the last trace. Example: n = 10 and stack = 3 give, for t =
				// 8, last = 9 and a mean of 2 traces.
				int last = Math.min(n - 1, t + stack - 1);
				com.SoldeBex.Data.FloatArrayWrapper target = shown.trace(t).data();
				float[] sum = new float[ensemble.trace(t).data().length()];
				for (int k = t; k <= last; k++)
				{
					com.SoldeBex.Data.FloatArrayWrapper source = ensemble.trace(k).data();
					// A shorter neighbour adds only its own samples; the rest of the sum is left
					// as it is.
					for (int s = 0; s < Math.min(sum.length, source.length()); s++)
						sum[s] += source.get(s);
				}
				for (int s = 0; s < sum.length; s++)
					target.put(s, sum[s] / (last - t + 1));
			}
		}
		if (sampling > 1)
			for (int t = n - 1; t >= 0; t--)
				if (t % sampling != 0) shown.removeTrace(t);
		shownEnsembles.put(plot, shown);
		return shown;
	}


	/** linear moveout removed from the shown gathers: t' = t − (time + |offset| / velocity), offset from the spacing header */
	protected boolean reduced = false;
	protected double reductionTime = 0.0, reductionVelocity = 0.0;

	/** switches the reduction of the shown gathers on or off: time (ms) and velocity of the removed moveout */
	public void setReduction(boolean enabled, double time, double velocity)
	{
		// The reduction is on only with a positive velocity, which keeps the division in reduce
		// away from zero. The new values apply the next time a gather is set; this method does not
		// redraw.
		reduced = enabled && velocity > 0.0;
		reductionTime = time;
		reductionVelocity = velocity;
	}

	/** shifts the traces of a shown copy by the reduction (nothing when it is off or the gather lacks the header) */
	protected void reduce(Ensemble shown)
	{
		try
		{
			if (!reduced || spacingTable == null || spacingColumn == null
				|| !shown.dictionary().containsEntry(spacingTable, spacingColumn)) return;
			int entry = shown.dictionary().getEntryIndex(spacingTable, spacingColumn);
			for (int t = 0; t < shown.traceCount(); t++)
			{
				double offset = Math.abs(shown.trace(t).header().getDouble(entry));
				// Example: time 20, offset 1500 and velocity 3000 give a shift of -(20 + 500) =
				// -520 on the trace's first-sample coordinate.
				shown.trace(t).data().addShiftToFirstSampleCoord((float) -(reductionTime + 1000.0 * offset / reductionVelocity));
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** fixes (or frees) the trace axis of all plots: the range min .. max when fixed */
	public void setRange(double min, double max, boolean fixed)
	{
		// The argument order differs from setTraceRange: the fixed flag comes last here.
		setTraceRange(fixed, min, max);
	}

	/** when true, every plot is fitted to each new gather it is given (the view is not kept across gathers) */
	public boolean autoScale = false;

	/** when true, each plot shows a header line above it: the number of traces of its gather */
	public boolean showHeader = true;

	/**
	 * the direction of the vertical axis of a plot, as the ordinal of {@link ViewTransform.Mode}: 0 values rise
	 * upwards (depths, elevations), 1 values rise downwards (times)
	 */
	public void setAxisMode(int plot, int mode)
	{
		if (plot < 0 || plot >= plots.size()) return;
		ViewTransform.Mode[] modes = ViewTransform.Mode.values();
		ViewTransform t = plots.get(plot).getCanvas().getViewTransform();
		// Out-of-range mode numbers are clamped to the first or last mode.
		t.setMode(modes[Math.max(0, Math.min(modes.length - 1, mode))]);
		plots.get(plot).getCanvas().resetView();
	}

	/** the axis names of the plots first .. last: vertical (time or depth) and horizontal (traces) */
	public void setAxisLabels(int first, int last, String verticalLabel, String horizontalLabel)
	{
		// first and last are clamped to the existing plots, so an oversized range is safe to pass.
		for (int i = Math.max(0, first); i <= Math.min(last, plots.size() - 1); i++)
		{
			plots.get(i).setYAxisLabel(verticalLabel);
			plots.get(i).setXAxisLabel(horizontalLabel);
		}
	}

	/** the header line of a plot: its gather's trace count while {@link #showHeader}, else none */
	protected void updateHeader(int plot, Ensemble ensemble)
	{
		int traces = ensemble == null ? 0 : ensemble.traceCount();
		// Example: 1 gives "1 trace" and 12 gives "12 traces". The subtitle is empty when there is
		// no gather or the header is turned off.
		plots.get(plot).setSubtitle(showHeader && ensemble != null ? traces + (traces == 1 ? " trace" : " traces") : "");
	}
}
