/*
 * Holds one list of weakly held listeners in the single instance. broadcast hands each message to
 * the Swing event thread. deliver runs there: under the list lock it drops references whose
 * listener was collected and copies the live ones, then it calls them outside the lock. So a
 * listener may add listeners or broadcast while it is being called. The broadcastXxx helpers only
 * fix the message and box its data.
 */
package com.SoldeBex.Shared;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * The program-wide message bus: windows and workers that show project data register with
 * {@code Messenger.singleton().addListener(this)} and hear every {@link Message} that any part of the program
 * {@link #broadcast(Message, Object, Object)}s (e.g. that table columns were added, picks changed or a shot was
 * selected on a map), with the sender and a message-specific data object.
 * <p>
 * Listeners are held weakly, so a window that is closed and dropped leaves the list by itself. Messages are
 * delivered on the Swing event thread, in the order they were sent: at once when sent from that thread, queued to
 * it otherwise.
 */
public class Messenger
{
	/** What happened. */
	public enum Message
	{
		/** Columns were added to, dropped from or changed in a project table. */
		ColumnsModified,
		/** Another project (version) was opened. */
		ProjectVersionChanged,
		/** The project's selection polygon was edited. */
		ProjectPolygonModified,
		/** First-break picks were changed. */
		PicksChanged,
		/** A pick column was added to the trace table. */
		PickColumnAdded,
		/** The trace table was loaded again. */
		TraceTableReloaded,
		/** The moveout trend was saved. */
		MoveoutTrendModified,
		/** The option to update branch assignments was switched. */
		UpdateBranchOptionChanged,
		/** The profile semblance was computed again. */
		ProfileSemblanceRecomputed,
		/** The uphole model changed (data: the model). */
		UpholeModelChanged,
		/** The GLI model changed. */
		GliModelChanged,
		/** The eikonal tomography model changed (data: its result). */
		EikonalModelChanged,
		/** The VNS tomography model changed (data: its result). */
		TomoVNSModelChanged,
		/** The high-velocity analysis was computed. */
		HvaComputed,
		/** The traces were binned again. */
		Rebinned,
		/** Shot coordinates or elevations changed. */
		ShotGeometryChanged,
		/** Receiver coordinates or elevations changed. */
		ReceiverGeometryChanged,
		/** A shot was killed (excluded). */
		ShotKilled,
		/** A receiver was killed (excluded). */
		ReceiverKilled,
		/** A shot was selected (data: its index, an Integer). */
		ShotSelected,
		/** A receiver was selected (data: its index, an Integer). */
		ReceiverSelected,
		/** A 2D bin was selected (data: its index, an Integer). */
		Bin2DSelected,
		/** A 3D bin was selected (data: int[] {row, column}). */
		Bin3DSelected,
		/** Every open gather should be loaded again. */
		ReloadAllGathers
	}

	/** Hears the messages. */
	public interface Listener
	{
		void handleMessenger(Message message, Object sender, Object data);
	}

	/**
	 * Created when the class loads, so singleton needs no lock.
	 */
	private static final Messenger instance = new Messenger();

	/**
	 * Weak references keep closed windows collectable. A listener held nowhere else, such as a
	 * lambda passed straight in, can be collected and then silently stops hearing messages.
	 */
	protected final ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

	/** The one messenger of the program. */
	public static Messenger singleton()
	{
		return instance;
	}

	/** Registers a listener (once; registering it again changes nothing). */
	public void addListener(Listener listener)
	{
		try
		{
			if (listener == null)
				return;
			synchronized (listeners)
			{
				for (WeakReference<Listener> entry : listeners)
				{
					// Compared by identity, so an equal but different object is registered as a
					// second listener.
					if (entry.get() == listener)
						return;
				}
				listeners.add(new WeakReference<>(listener));
			}
		}
		catch (Exception ex)
		{
			// A failure is reported to the monitor and never reaches the registering code.
			ExceptionMonitor.add(ex);
		}
	}

	/** Sends a message to every listener of the messenger (see the class comment for the thread). */
	public static void broadcast(Message message, Object sender, Object data)
	{
		// Sent from the event thread, a message is delivered at once, nested inside whatever that
		// thread is doing. From other threads, invokeLater queues it in sending order.
		if (SwingUtilities.isEventDispatchThread())
			instance.deliver(message, sender, data);
		else
			SwingUtilities.invokeLater(() -> instance.deliver(message, sender, data));
	}

	/** Tells everyone that the shot with this index was selected. */
	public static void broadcastShotSelected(Object sender, int shotIndex)
	{
		// Listeners of ShotSelected receive the index as an Integer and must cast it.
		broadcast(Message.ShotSelected, sender, Integer.valueOf(shotIndex));
	}

	/** Tells everyone that the receiver with this index was selected. */
	public static void broadcastReceiverSelected(Object sender, int receiverIndex)
	{
		broadcast(Message.ReceiverSelected, sender, Integer.valueOf(receiverIndex));
	}

	/** Tells everyone that the 2D bin with this index was selected. */
	public static void broadcastBin2DSelected(Object sender, int binIndex)
	{
		broadcast(Message.Bin2DSelected, sender, Integer.valueOf(binIndex));
	}

	/** Tells everyone that the 3D bin at this row and column was selected. */
	public static void broadcastBin3DSelected(Object sender, int binRow, int binColumn)
	{
		// A new array on each call, so a listener can keep it without it being reused.
		broadcast(Message.Bin3DSelected, sender, new int[] { binRow, binColumn });
	}

	/** Asks every window that shows gathers to load them again. */
	public static void broadcastReloadAllGathers(Object sender)
	{
		// This message carries no data; its listeners get null.
		broadcast(Message.ReloadAllGathers, sender, null);
	}

	/** Calls every live listener (in the order they registered) and drops the ones that were collected. */
	protected void deliver(Message message, Object sender, Object data)
	{
		ArrayList<Listener> live = new ArrayList<>();
		synchronized (listeners)
		{
			for (int index = 0; index < listeners.size(); index++)
			{
				Listener listener = listeners.get(index).get();
				if (listener == null)
					listeners.remove(index--);
				else
					live.add(listener);
			}
		}
		for (Listener listener : live)
		{
			try
			{
				// Each call has its own try, so a listener that throws is reported and the ones
				// after it still get the message.
				listener.handleMessenger(message, sender, data);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}
}
