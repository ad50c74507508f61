/*
 * Keeps listeners through weak references, so registering does not keep a listener alive.
 * broadcast forwards to the listeners still reachable and drops cleared references as it goes, and
 * addListener skips a listener equal to one already held. A static cached string array, set at
 * class load when it is null, gates both methods: when it is null, broadcast returns early and
 * addListener returns without adding if the list is non-empty. Exceptions are recorded with
 * ExceptionMonitor instead of being thrown.
 */
package com.SoldeBex.Shared;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GenericObjectListener
{
	// **************************************************************
	// ********* Object Members *******************************
	// **************************************************************
	protected ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();
	
	private static String[]	cachedStrings;

	public static void setCachedStrings(String[] strings)
	{
		GenericObjectListener.cachedStrings = strings;
	}

	public static String[] getCachedStrings()
	{
		return cachedStrings;
	}

	static
	{
		if (GenericObjectListener.getCachedStrings() == null)
			GenericObjectListener.setCachedStrings(new String[5]);
	}

	// **************************************************************
	// ********* Listener ********************************
	// **************************************************************
	public interface  Listener
	{
		public void handleGenericObjectListener(Object sender, Object data);
	}

	// **************************************************************
	// *** Opertations To Fire Messages ******************
	// **************************************************************
	public void broadcast(Object sender, Object data)
	{
		String[]strings = GenericObjectListener.getCachedStrings();
		try
		{
			// Walking from the end lets remove(index) drop a cleared entry without shifting the
			// entries still to be visited.
			for (int index = listeners.size() - 1; index >= 0; index--)
			{
				WeakReference<Listener> entry = listeners.get(index);
				Listener listener = entry.get();
				try
				{
					if (strings == null)
						return;

					if (listener != null)
					{
						
						// An exception from a listener goes to the outer catch, so listeners at
						// lower indices get nothing from this broadcast.
						listener.handleGenericObjectListener(sender, data);
						if (strings != null)
							continue;
					}

					listeners.remove(index);
					if (strings != null)
						continue;
				}
				catch (Exception xtream)
				{
					throw passThrough(xtream);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// **************************************************************
	// *** Opertations To Detect And Manage Listeners ***************
	// **************************************************************
	public void addListener(Listener listener)
	{
		String[]	strings = GenericObjectListener.getCachedStrings();
		try
		{
			if (listener == null)
				return;
	
			for (WeakReference<Listener> entry : listeners)
			{
				Listener already = entry.get();
				
				try
				{
					// A cleared reference yields null here, and under the usual equals contract a
					// null never counts as equal, so a cleared entry cannot block adding.
					boolean equal = listener.equals(already);
					if (strings == null)
						return;

					if (equal)
						return;
				}
				catch (Exception xtream)
				{
					throw passThrough(xtream);
				}
				if (strings == null)
					break;
			}
	
			// Cleared references stay in the list after this add; broadcast removes them later.
			listeners.add(new WeakReference<Listener>(listener));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void removeAllListeners()
	{
		listeners.clear();
	}

	// Returns the given exception unchanged
	private static Exception passThrough(Exception xtream)
	{
		return xtream;
	}
}
