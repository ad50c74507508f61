package com.SoldeBex.Shared;

/**
 * How a selection polygon limits an operation on a map or table (delay-time grids, velocity clipping, gain).
 * The order is that of the choice boxes that offer it (index 0, 1, 2), so {@code values()[selectedIndex]} maps a
 * box's selection to the usage.
 */
public enum PolygonUsage
{
	/** The polygon is ignored: the operation applies everywhere. */
	NotUsed,
	/** The operation applies only to points inside the polygon. */
	Inside,
	/** The operation applies only to points outside the polygon. */
	Outside
}
