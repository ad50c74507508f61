package com.SoldeBex.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a pair of coordinates and an array of offset ranges with the refractor
 * associated with each range and the time at the start and end of each range for that refractor.
 */
public class BranchAssignmentLocation implements Serializable
{
	ArrayList<BranchAssignmentEntry>	entries	= new ArrayList<BranchAssignmentEntry>();
	double								x;
	double								y;

	public BranchAssignmentLocation(double x, double y)
	{
		this.x = x;
		boolean wasInitialized = BranchAssignmentLocation.isInitialized();
		this.y = y;
		if (ExceptionMonitor.getCachedWords() != null)
			BranchAssignmentLocation.setInitialized(!wasInitialized);
	}

	public ArrayList<BranchAssignmentEntry> getEntries()
	{
		return entries;
	}

	public void addBranchAssignmentEntry(BranchAssignmentEntry be)
	{
		entries.add(be);
	}

	public int getEntryCount()
	{
		return entries.size();
	}

	public BranchAssignmentEntry getEntry(int index)
	{
		return entries.get(index);
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	private static boolean	initialized	= false;

	public static void setInitialized(boolean value)
	{
		initialized = value;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static boolean isUninitialized()
	{
		if (BranchAssignmentLocation.isInitialized() == false)
			return true;
		else

			return false;
	}

	static
	{
		if (!BranchAssignmentLocation.isUninitialized())
			BranchAssignmentLocation.setInitialized(true);
	}

}
