/*
 * Maps a layer index to one of eight fixed colours, cycling through them.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import java.awt.Color;

/**
 * The colours the delay-time tools draw their layers (refractors) with: a fixed set of well
 * distinguishable colours, repeated for higher indices.
 */
public class ColorScheme
{
	protected static final Color[] COLORS = {
		new Color(200, 0, 0), new Color(0, 110, 220), new Color(0, 150, 0), new Color(220, 120, 0),
		new Color(140, 0, 180), new Color(0, 160, 160), new Color(160, 110, 40), new Color(90, 90, 90)};

	/** the colour of an index (negative indices count from 0 as well) */
	public static Color colorFor(int index)
	{
		// floorMod keeps the result in 0..7 for any index; for example, 9 gives the second colour
		// and -1 the last.
		return COLORS[Math.floorMod(index, COLORS.length)];
	}
}
