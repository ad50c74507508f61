/*
 * Holds shared colour and stroke constants and two helpers that derive a companion colour.
 * deriveColor lightens dark colours through lighten and halves the channels of light ones. Every
 * member is static and the Color and BasicStroke objects are immutable, so all callers share the
 * same instances.
 */
package com.BrasaLin.Tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Colours and strokes shared by the plotting code: the plot background, the strokes used for
 * traces, paths, labels and thin grid lines, and small colour derivations.
 */
public class ColorUtils
{
	/** background a plot image is cleared with before its layers are drawn */
	public static final Color background = Color.white;

	/** stroke a drawing starts with */
	public static final Stroke defaultStroke = new BasicStroke(1.0f);

	/** stroke for interactive lines (velocity drags, picked segments) */
	public static final Stroke lineStroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** stroke for recorded paths */
	public static final Stroke pathStroke = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** stroke for text labels drawn next to a line */
	public static final Stroke labelStroke = new BasicStroke(1.0f);

	/** stroke for grid lines and thin outlines */
	public static final Stroke thinStroke = new BasicStroke(0.5f);

	/**
	 * A colour half way between the given colour and white, keeping its alpha.
	 */
	public static Color lighten(Color color)
	{
		// Null passes through, so callers can pass an unset colour without a check.
		if (color == null) return null;
		return new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2, color.getAlpha());
	}

	/**
	 * A second colour for drawing next to the given one: dark colours are lightened, light colours darkened,
	 * so that the derived colour stays visible against the original.
	 */
	public static Color deriveColor(Color color)
	{
		if (color == null) return null;
		// Weighted brightness on 0 to 255. Pure blue gives about 29 and is lightened to (127, 127,
		// 255); white gives 255 and is darkened to (127, 127, 127).
		double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		if (luminance < 128.0) return lighten(color);
		return new Color(color.getRed() / 2, color.getGreen() / 2, color.getBlue() / 2, color.getAlpha());
	}
}
