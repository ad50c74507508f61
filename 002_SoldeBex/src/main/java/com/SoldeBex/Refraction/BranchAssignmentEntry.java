/*
 * Holds one refractor's offset range and the times at its two ends, as kept in a
 * BranchAssignmentLocation's list; the constructor sets the fields once and the getters then read
 * them.
 */
package com.SoldeBex.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.Serializable;

public class BranchAssignmentEntry implements Serializable
{
	int						refractor;
	double					minOffset;
	double					maxOffset;
	double					timeAtMinOffset;
	double					timeAtMaxOffset;// times at min and max offsets

	/**
	 * Besides storing the values, it reads BranchAssignmentLocation's shared static flag first,
	 * and when that flag is set it replaces ExceptionMonitor's cached words with a new two-int
	 * array.
	 */
	public BranchAssignmentEntry(int refractor, double minOffset, double maxOffset, double timeAtMinOffset, double timeAtMaxOffset)
	{
		boolean uninitialized = BranchAssignmentLocation.isUninitialized();
		this.refractor = refractor;
		this.minOffset = minOffset;
		this.maxOffset = maxOffset;

		this.timeAtMinOffset = timeAtMinOffset;
		this.timeAtMaxOffset = timeAtMaxOffset;

		if (!uninitialized)
			ExceptionMonitor.setCachedWords(new int[2]);
	}

	public int getRefractor()
	{
		return refractor;
	}

	public double getMinOffset()
	{
		return minOffset;
	}

	public double getMaxOffset()
	{
		return maxOffset;
	}

	public double getTimeAtMinOffset()
	{
		return timeAtMinOffset;
	}

	public double getTimeAtMaxOffset()
	{
		return timeAtMaxOffset;
	}
}
