/*
 * Draws a gather as wiggle traces over time. layout chooses the displayed traces, thinning them to
 * every count-th one if asked, and gives each an x position, either its index among the displayed
 * traces or a trace header value. From those positions it takes a typical spacing. Every setter
 * and prepare call layout again, so shown, positions and spacing always match the current
 * settings. paint then scales each trace's samples into that spacing, clips them, and draws fills
 * and the line; expandBounds reports the positions padded by one spacing.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws the traces of a gather as wiggles: x is the trace position (one unit per trace, or a trace
 * header value), y the time. The display options are set by the ensemble settings widget
 * ({@code EnsembleSettingsWidget.applyTo}):
 * <ul>
 * <li>{@link #enabled}: draw the wiggle line;</li>
 * <li>{@link #firstEnabled}/{@link #firstColor}, {@link #secondEnabled}/{@link #secondColor}: fill the
 *     positive and the negative lobes;</li>
 * <li>{@link #minValue}: gain, the deflection of the largest amplitude in trace spacings;</li>
 * <li>{@link #optionEnabled}/{@link #maxValue}: clip the deflection at that many trace spacings;</li>
 * <li>{@link #flagEnabled}: scale every trace by its own largest amplitude instead of the gather's;</li>
 * <li>{@link #firstRadioSelected}: show every trace, otherwise only every {@link #count}-th.</li>
 * </ul>
 */
public class EnsemblePaintable implements Paintable
{
	public boolean enabled = true;
	public boolean firstEnabled = true;
	public Color firstColor = Color.black;
	public boolean secondEnabled = false;
	public Color secondColor = Color.red;
	public float minValue = 1.2f;
	public float maxValue = 1.2f;
	public boolean optionEnabled = true;
	public boolean flagEnabled = false;
	public boolean firstRadioSelected = true;
	public int count = 5;

	protected Ensemble ensemble;
	protected SpacingMode spacingMode = SpacingMode.UniformSpacing;
	protected String spacingTable, spacingColumn;
	/**
	 * Set by every setter and cleared at the start of paint; needsRender reports it.
	 */
	protected boolean changed = true;

	// worked out by prepare(): the shown traces, their positions and the trace spacing
	protected final ArrayList<EnsembleTrace> shown = new ArrayList<EnsembleTrace>();
	/**
	 * Same order and length as shown: positions[i] is the x of shown.get(i).
	 */
	protected double[] positions = new double[0];
	protected double spacing = 1;

	public void setEnsemble(Ensemble value)
	{
		ensemble = value;
		changed = true;
		layout();
	}

	public Ensemble getEnsemble()
	{
		return ensemble;
	}

	public void setSpacingMode(SpacingMode mode)
	{
		if (mode != null) spacingMode = mode;
		changed = true;
		layout();
	}

	/** the trace header entry (table and column) that places the traces in {@link SpacingMode#TraceHeader} mode */
	public void setGroupRange(String table, String column)
	{
		spacingTable = table;
		spacingColumn = column;
		changed = true;
		layout();
	}

	/** works out which traces are shown and where */
	protected void layout()
	{
		// The results are cleared first, so a null ensemble or a failed layout leaves nothing
		// shown instead of stale traces.
		shown.clear();
		positions = new double[0];
		spacing = 1;
		if (ensemble == null) return;
		try
		{
			int header = -1;
			if (spacingMode == SpacingMode.TraceHeader && spacingTable != null && spacingColumn != null)
				header = ensemble.dictionary().getEntryIndex_ReturnInvalid(spacingTable, spacingColumn);
			int step = firstRadioSelected ? 1 : Math.max(1, count);
			ArrayList<Double> xs = new ArrayList<Double>();
			int visible = 0;
			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				if (!trace.traceOkay() || !trace.paintInfo.displayed || !trace.hasData()) continue;
				// Only the traces that pass the checks above are counted, so step 5 keeps the 1st,
				// 6th and 11th displayed traces.
				if (visible++ % step != 0) continue;
				shown.add(trace);
				// Uniform positions are the index among displayed traces, not among shown ones:
				// with step 5 they are 0, 5 and 10, which gives a spacing of 5.
				xs.add(header >= 0 ? trace.header().getDouble(header) : (double) (visible - 1));
			}
			positions = new double[xs.size()];
			for (int i = 0; i < positions.length; i++)
				positions[i] = xs.get(i);
			spacing = traceSpacing(positions);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the most common distance of neighbouring traces: the median of the positive gaps (1 without any) */
	protected static double traceSpacing(double[] x)
	{
		// Works on a sorted copy, so the caller's order, which matches shown, is kept.
		double[] sorted = x.clone();
		Arrays.sort(sorted);
		double[] gaps = new double[Math.max(0, sorted.length - 1)];
		int n = 0;
		for (int i = 1; i < sorted.length; i++)
			if (sorted[i] - sorted[i - 1] > 1e-9) gaps[n++] = sorted[i] - sorted[i - 1];
		if (n == 0) return 1;
		Arrays.sort(gaps, 0, n);
		// Picks the upper median: for 0, 5, 10 and 20 the gaps sort to 5, 5, 10 and the result is
		// gaps[1] = 5; for two gaps 2 and 4 it is 4.
		return gaps[n / 2];
	}

	@Override
	public boolean needsRender(int layer)
	{
		return changed;
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		layout();
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// Cleared before the early returns, so an empty or skipped draw still counts as
			// rendered.
			changed = false;
			// Wiggles are drawn only in the main pass; getPassCount asks for no extra passes.
			if (ensemble == null || shown.isEmpty() || context.pass > 0) return;
			Graphics2D g = context.graphics;
			ViewTransform t = context.transform;
			// The floor of 1e-20 keeps an all-zero gather from dividing by zero below.
			float common = 1e-20f;
			for (EnsembleTrace trace : shown)
				common = Math.max(common, trace.data().absoluteMax());
			// Gain is in world units: with minValue 1.2 and a spacing of 5, the largest amplitude
			// swings 6 units from the trace's base line.
			double gain = minValue * spacing;
			// With clipping off, MAX_VALUE leaves the clamp below with nothing to limit.
			double clip = optionEnabled ? maxValue * spacing : Double.MAX_VALUE;
			g.setStroke(new BasicStroke(1f));
			for (int i = 0; i < shown.size(); i++)
			{
				EnsembleTrace trace = shown.get(i);
				// With flagEnabled each trace is scaled by its own peak, so a weak trace swings as
				// far as a strong one.
				float max = flagEnabled ? Math.max(1e-20f, trace.data().absoluteMax()) : common;
				double x0 = positions[i];
				// A trace whose whole clipped swing lies left of the visible area is not drawn.
				if (t.toPixelXDouble(x0 + clip) < -2 && t.toPixelXDouble(x0 - clip) < -2) continue;
				int n = trace.data().length();
				// Sample k is placed at time first + k * dt, where first comes from
				// getFirstSampleCoord_WithShifts.
				double first = trace.data().getFirstSampleCoord_WithShifts();
				double dt = trace.data().getSampleInterval();
				double[] px = new double[n], py = new double[n];
				for (int k = 0; k < n; k++)
				{
					double d = trace.data().get(k) / max * gain;
					d = Math.max(-clip, Math.min(clip, d));
					px[k] = t.toPixelXDouble(x0 + d);
					py[k] = t.toPixelYDouble(first + k * dt);
				}
				double base = t.toPixelXDouble(x0);
				// Fills are drawn before the line, so the line stays visible on top of them.
				if (firstEnabled && firstColor != null) fillLobes(g, px, py, base, true, firstColor);
				if (secondEnabled && secondColor != null) fillLobes(g, px, py, base, false, secondColor);
				if (enabled)
				{
					Path2D.Double line = new Path2D.Double();
					for (int k = 0; k < n; k++)
						if (k == 0) line.moveTo(px[k], py[k]);
						else line.lineTo(px[k], py[k]);
					// The wiggle line is always drawn in black.
					g.setColor(Color.black);
					g.draw(line);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** fills the part of the wiggle on one side of the base line */
	protected static void fillLobes(Graphics2D g, double[] px, double[] py, double base, boolean positive, Color color)
	{
		if (px.length < 2) return;
		Path2D.Double area = new Path2D.Double();
		// The outline goes from the base line at the first sample, along the wiggle clamped to one
		// side, and back to the base line at the last sample; samples on the other side sit on the
		// base line and add no area.
		area.moveTo(base, py[0]);
		for (int k = 0; k < px.length; k++)
			area.lineTo(positive ? Math.max(base, px[k]) : Math.min(base, px[k]), py[k]);
		area.lineTo(base, py[py.length - 1]);
		area.closePath();
		g.setColor(color);
		g.fill(area);
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		try
		{
			if (ensemble == null || positions.length == 0) return;
			for (double x : positions)
			{
				// One spacing of padding on each side leaves room for the outer traces' swings.
				xRange.expandRange(x - spacing);
				xRange.expandRange(x + spacing);
			}
			ensemble.expandTimeRange(yRange);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		for (EnsembleTrace trace : shown)
		{
			float max = trace.data().absoluteMax();
			// Each trace adds a range symmetric about zero: a peak of 3 widens the range to -3 to
			// 3.
			range.expandRange(-max);
			range.expandRange(max);
		}
	}
}
