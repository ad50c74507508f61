/*
 * Computes nice tick values for a range and draws them as tick marks and labels along one edge of
 * an image strip. The static helpers work on their own: tickStep picks the step, ticks lists the
 * values and format trims the digits. render makes an ARGB image and calls draw, which maps each
 * tick value linearly onto the strip's length, using the inverted flag for vertical axes.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws a linear axis with "nice" tick values (1, 2 or 5 times a power of ten) as an image strip:
 * a horizontal axis for the bottom or top of a plot, or a vertical axis for its left side.
 * The tick positions follow the pixel mapping of a plot of the same length whose world range runs
 * from min (left, or bottom) to max (right, or top); for an inverted vertical axis min is at the top.
 */
public class AxisRenderer
{
	protected boolean vertical;
	protected boolean inverted;
	public Color color = Color.darkGray;
	public Font font = new Font(Font.DIALOG, Font.PLAIN, 10);
	public int tickLength = 4;
	/** least distance in pixels between two ticks */
	public int tickSpacing = 60;

	public AxisRenderer(boolean vertical)
	{
		this.vertical = vertical;
	}

	/** the time axis of a section or gather: vertical, values growing downwards */
	public AxisRenderer()
	{
		this(true);
		inverted = true;
	}

	/** for a vertical axis: true when values grow downwards (time sections) */
	public void setInverted(boolean value)
	{
		inverted = value;
	}

	/**
	 * Tick values between min and max: steps of 1, 2 or 5 times a power of ten, at most maxTicks of them
	 * (at least one step is used when the range is not empty).
	 */
	public static double[] ticks(double min, double max, int maxTicks)
	{
		// The negated test also rejects NaN bounds, and an infinite width is rejected, so such
		// ranges give no ticks.
		if (!(max > min) || Double.isInfinite(max - min)) return new double[0];
		double step = tickStep(min, max, maxTicks);
		// The first tick is the smallest step multiple at or above min, with a tolerance so that a
		// min lying on a tick keeps it. Example: min 0.3, max 2.7, step 0.5 gives first 0.5 and n
		// = floor(4.4)+1 = 5 ticks: 0.5, 1, 1.5, 2 and 2.5.
		double first = Math.ceil(min / step - 1e-9) * step;
		int n = (int) Math.floor((max - first) / step + 1e-9) + 1;
		double[] result = new double[Math.max(0, n)];
		for (int i = 0; i < result.length; i++)
		{
			double v = first + i * step;
			// Values within rounding noise of zero are snapped to exactly 0.0, so a label never
			// shows a tiny residue or a negative zero.
			result[i] = Math.abs(v) < step * 1e-9 ? 0.0 : v;
		}
		return result;
	}

	/** the step of {@link #ticks} */
	public static double tickStep(double min, double max, int maxTicks)
	{
		// Example: range 2.4 with maxTicks 5 gives raw 0.48 and power 0.1. The factors give 0.1
		// and 0.2, both below 0.48, and then 0.5, which is the step.
		double raw = (max - min) / Math.max(1, maxTicks);
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double[] factors = {1, 2, 5, 10};
		for (double f : factors)
			if (f * power >= raw * (1 - 1e-12)) return f * power;
		return 10 * power;
	}

	/** a tick label without needless digits for the given step */
	public static String format(double value, double step)
	{
		// The number of decimals follows the step: 0.5 gives ceil(0.30) = 1, 0.01 gives 2, and
		// steps of 1 or more give 0.
		int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
		// Very small steps are capped at 10 decimals.
		if (decimals > 10) decimals = 10;
		return String.format("%." + decimals + "f", value);
	}

	/**
	 * Renders the axis strip.
	 *
	 * @param width  strip width in pixels
	 * @param height strip height in pixels
	 * @param min    world value at the start of the axis
	 * @param max    world value at its end
	 */
	public BufferedImage render(int width, int height, double min, double max)
	{
		// The image is at least 1x1, because BufferedImage rejects zero sizes. draw still gets the
		// requested size and returns early when its length is zero.
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try
		{
			draw(g, width, height, min, max);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// The graphics is disposed even when drawing failed, because the exception is caught
		// above.
		g.dispose();
		return image;
	}

	/** draws the axis into a graphics of the strip's size */
	public void draw(Graphics2D g, int width, int height, double min, double max)
	{
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(color);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int length = vertical ? height : width;
		if (length <= 0 || !(max > min)) return;
		// The tick budget comes from the strip length: a 300-pixel axis with spacing 60 allows 5
		// ticks, and a strip shorter than the spacing still allows one.
		double[] values = ticks(min, max, Math.max(1, length / tickSpacing));
		// The label step is the real distance between ticks. With one tick or none it is
		// recomputed the same way, so format still gets a positive step.
		double step = values.length > 1 ? values[1] - values[0] : tickStep(min, max, Math.max(1, length / tickSpacing));
		// The axis line runs along the edge facing the plot: the right edge of a vertical strip
		// and the top edge of a horizontal one.
		if (vertical) g.drawLine(width - 1, 0, width - 1, height);
		else g.drawLine(0, 0, width, 0);
		for (double v : values)
		{
			double f = (v - min) / (max - min);
			String label = format(v, step);
			if (vertical)
			{
				// With inverted, f = 0 (min) lands at the top. Otherwise min is at the bottom.
				int py = (int) Math.round(inverted ? f * height : (1 - f) * height);
				g.drawLine(width - 1 - tickLength, py, width - 1, py);
				int tx = width - 3 - tickLength - fm.stringWidth(label);
				// The baseline is roughly centred on the tick, then clamped so the label is not
				// cut off at the top or bottom of the strip.
				int ty = Math.max(fm.getAscent(), Math.min(height - 1, py + fm.getAscent() / 2));
				g.drawString(label, Math.max(0, tx), ty);
			}
			else
			{
				int px = (int) Math.round(f * width);
				g.drawLine(px, 0, px, tickLength);
				// The label is centred under its tick and pushed back inside the strip at either
				// end.
				int tx = Math.max(0, Math.min(width - fm.stringWidth(label), px - fm.stringWidth(label) / 2));
				g.drawString(label, tx, tickLength + fm.getAscent() + 1);
			}
		}
	}
}
