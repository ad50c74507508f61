/*
 * Maps a value to one of 256 precomputed colours along a five-stop scale. The effective range is
 * the user range while rangeEnabled is set, and otherwise the data range from setValueRange.
 * prepare marks that data range stale; until setValueRange is called again, getColor returns the
 * middle colour for every value unless the user range is on. Values are normalised into the
 * effective range and clamped at its ends.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Color;

/**
 * Colours data values for a plot. The value range comes from the data of the layers
 * ({@link #setValueRange}, set by the renderer before every redraw) unless the user fixed a range
 * ({@link #setRange} with {@link #setRangeEnabled}(true)). Values are coloured along a
 * blue - cyan - green - yellow - red scale over the effective range and clipped at its ends.
 */
public class RenderSource
{
	private static final Color[] SCALE = {
		new Color(0, 0, 200), new Color(0, 200, 255), new Color(0, 190, 0), new Color(255, 230, 0), new Color(220, 0, 0)};

	protected double dataMin = 0, dataMax = 1;
	protected boolean dataValid = false;
	protected double userMin = 0, userMax = 1;
	protected boolean rangeEnabled = false;
	/**
	 * Filled once in the constructor by sampling the scale at i / 255, so getColor only has to
	 * index.
	 */
	protected Color[] table = new Color[256];

	public RenderSource()
	{
		for (int i = 0; i < table.length; i++)
			table[i] = interpolate(i / (double) (table.length - 1));
	}

	/** called by the renderer before the layers are drawn: forget the data range of the last redraw */
	public void prepare()
	{
		dataValid = false;
	}

	/** the range of the data values the layers hold */
	public void setValueRange(double min, double max)
	{
		dataMin = min;
		dataMax = max;
		dataValid = true;
	}

	/** the user range, used while it is enabled */
	public void setRange(double min, double max)
	{
		// Sorted here, so reversed arguments still give min below max.
		userMin = Math.min(min, max);
		userMax = Math.max(min, max);
	}

	public void setRangeEnabled(boolean enabled)
	{
		rangeEnabled = enabled;
	}

	public boolean isRangeEnabled()
	{
		return rangeEnabled;
	}

	/** drops the user range: colours follow the data again */
	public void resetRange()
	{
		rangeEnabled = false;
		// The user range takes a copy of the current data range, so enabling it later starts from
		// that range.
		userMin = dataMin;
		userMax = dataMax;
	}

	public double getRangeMin()
	{
		return rangeEnabled ? userMin : dataMin;
	}

	public double getRangeMax()
	{
		return rangeEnabled ? userMax : dataMax;
	}

	/** true when the value lies inside the effective range */
	public boolean accepts(double value)
	{
		return value >= getRangeMin() && value <= getRangeMax();
	}

	/** the colour of a value */
	public Color getColor(double value)
	{
		double min = getRangeMin(), max = getRangeMax();
		// Normalised position; for example, range 0 to 10 and value 2.5 give t = 0.25 and index
		// round(0.25 * 255) = 64. An empty or inverted range gives the middle.
		double t = max > min ? (value - min) / (max - min) : 0.5;
		// NaN values and a stale data range both fall back to the middle colour.
		if (Double.isNaN(t) || (!rangeEnabled && !dataValid)) t = 0.5;
		t = Math.max(0, Math.min(1, t));
		return table[(int) Math.round(t * (table.length - 1))];
	}

	protected static Color interpolate(double t)
	{
		double p = t * (SCALE.length - 1);
		// Clamped so that t = 1 uses the last segment with f = 1 instead of indexing past the end.
		// For example, t = 0.6 gives p = 2.4, the segment from stop 2 to stop 3, with f = 0.4.
		int i = Math.min((int) p, SCALE.length - 2);
		double f = p - i;
		Color a = SCALE[i], b = SCALE[i + 1];
		return new Color(
			(int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
			(int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
			(int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())));
	}
}
