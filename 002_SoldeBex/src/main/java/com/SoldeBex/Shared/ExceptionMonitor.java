/*
 * Sends every reported exception through one monitor instance. record prints it, puts it at row 0
 * of a list capped at MAXIMUM_ENTRIES, and then refreshes the table and tells listeners on the
 * Swing event thread. The reporting threads, the table and the saver all share the entry list, so
 * each access locks it, and saveCurrentState copies it before writing. Table rows are list rows,
 * so row 0 is always the newest exception.
 */
package com.SoldeBex.Shared;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Collects the exceptions that the program catches ({@link #add(Exception)} is called from the catch blocks all
 * over both parts). Every exception is printed to standard error and kept, the newest first, in a bounded list
 * that the monitor shows as a table (one row per exception: its text and when it happened). Listeners are told
 * {@link Message#ExceptionAdded} when a new one arrives; {@link #saveCurrentState()} writes the list with full
 * stack traces to a text file.
 */
public class ExceptionMonitor extends AbstractTableModel
{
	/** Messages broadcast through {@link #getListenerController()}. */
	public enum Message
	{
		ExceptionAdded
	}

	/** How many exceptions are kept; older ones are dropped. */
	public static final int MAXIMUM_ENTRIES = 500;

	/**
	 * Column 0 holds the exception text and column 1 its time, matching the branches in
	 * getValueAt.
	 */
	private static final String[] COLUMN_NAMES = { "Exception", "Time" };

	private static ExceptionMonitor instance;

	private final ArrayList<ExceptionMonitorEntry> entries = new ArrayList<>();
	/**
	 * Receives the ExceptionAdded broadcast after each recorded exception.
	 */
	private final GenericObjectListener listenerController = new GenericObjectListener();
	private String path;
	private boolean printing = true;

	protected ExceptionMonitor()
	{
	}

	/** The one monitor of this program. */
	public static synchronized ExceptionMonitor instance()
	{
		if (instance == null)
			instance = new ExceptionMonitor();
		return instance;
	}

	/** Records an exception: prints it and keeps it in the monitor's list. */
	public static void add(Exception ex)
	{
		// A null is ignored so a catch block can pass whatever it holds without a check.
		if (ex == null)
			return;
		instance().record(ex);
	}

	protected void record(Exception ex)
	{
		// Printing comes before storing, so the trace still appears when keeping the entry fails
		// below.
		if (printing)
		{
			System.err.println("ExceptionMonitor: " + ex);
			ex.printStackTrace();
		}

		// Recording must never throw into the catch block that reports the exception.
		try
		{
			ExceptionMonitorEntry entry = new ExceptionMonitorEntry(ex);
			synchronized (entries)
			{
				entries.add(0, entry);
				// Trimming from the end drops the oldest entries: at the limit of 500, the newest
				// addition makes 501, and index 500, the oldest, is removed.
				while (entries.size() > MAXIMUM_ENTRIES)
					entries.remove(entries.size() - 1);
			}
		}
		catch (RuntimeException | LinkageError failure)
		{
			System.err.println("ExceptionMonitor: could not keep the exception: " + failure);
			// Nothing was added, so no table update or message follows.
			return;
		}

		// Runs outside the entries lock; fireTableDataChanged updates Swing tables, so it runs on
		// the event thread like the broadcast.
		Runnable notify = () -> {
			fireTableDataChanged();
			listenerController.broadcast(this, Message.ExceptionAdded);
		};
		// On the event thread the update happens at once; other threads queue it, which keeps
		// notices in reporting order.
		if (SwingUtilities.isEventDispatchThread())
			notify.run();
		else
			SwingUtilities.invokeLater(notify);
	}

	/** Whether new exceptions are also printed to standard error (the default). */
	public void setPrinting(boolean value)
	{
		printing = value;
	}

	public GenericObjectListener getListenerController()
	{
		return listenerController;
	}

	/** The entry in row {@code index} (0 is the newest), or null when there is no such row. */
	public ExceptionMonitorEntry getEntry(int index)
	{
		synchronized (entries)
		{
			// An out-of-range row gives null instead of throwing, and getValueAt turns that into
			// an empty cell.
			if (index < 0 || index >= entries.size())
				return null;
			return entries.get(index);
		}
	}

	public int entryCount()
	{
		synchronized (entries)
		{
			return entries.size();
		}
	}

	public void clear()
	{
		synchronized (entries)
		{
			entries.clear();
		}
		// Unlike record, this updates the table on the caller's thread and sends no message.
		fireTableDataChanged();
	}

	/** Folder (or file name) that {@link #saveCurrentState()} writes to; the user's home folder when not set. */
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Writes all kept exceptions with their stack traces to a text file: into the folder given by
	 * {@link #setPath(String)} (a new time-stamped file), to that file when the path is not a folder, or into the
	 * user's home folder.
	 *
	 * @return a message telling where the log went, or why it could not be written
	 */
	public String saveCurrentState()
	{
		try
		{
			File target = logFile();
			File parent = target.getAbsoluteFile().getParentFile();
			// Missing folders are created; if that fails, FileOutputStream throws and the catch
			// turns it into the message.
			if (parent != null && !parent.exists())
				parent.mkdirs();

			ArrayList<ExceptionMonitorEntry> copy;
			synchronized (entries)
			{
				// The copy is taken under the lock, so writing the file does not block record
				// while it runs.
				copy = new ArrayList<>(entries);
			}

			// try-with-resources closes the file even when writing throws part-way.
			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)))
			{
				writer.println("Exceptions: " + copy.size());
				for (ExceptionMonitorEntry entry : copy)
				{
					writer.println();
					writer.println(entry.timestamp);
					// printStackTrace also writes the chain of causes.
					entry.exception.printStackTrace(writer);
				}
			}
			return "Saved " + copy.size() + " exceptions to " + target.getAbsolutePath();
		}
		catch (Exception ex)
		{
			// Any failure becomes the returned message and is never thrown to the caller.
			ex.printStackTrace();
			return "Could not save the exceptions: " + ex.getMessage();
		}
	}

	protected File logFile()
	{
		// The stamp is to the second, so two saves in the same second into one folder produce the
		// same name, and the second save overwrites the first.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String name = "exceptions_" + stamp + ".txt";
		if (path == null || path.isEmpty())
			return new File(System.getProperty("user.home"), name);
		File given = new File(path);
		// Only an existing folder gets a new stamped file; any other path, even one not yet there
		// (e.g. "logs/out.txt"), is used as the file itself.
		if (given.isDirectory())
			return new File(given, name);
		return given;
	}

	// **************************************************************
	// *** Table model: one row per exception, newest first *********
	// **************************************************************
	@Override
	public int getRowCount()
	{
		return entryCount();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		if (column < 0 || column >= COLUMN_NAMES.length)
			return "";
		return COLUMN_NAMES[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		ExceptionMonitorEntry entry = getEntry(rowIndex);
		// A row removed between the table's count and this read, e.g. by clear, shows as empty.
		if (entry == null)
			return "";
		if (columnIndex == 0)
			return entry.exception.toString();
		if (columnIndex == 1)
			return entry.timestamp;
		return "";
	}

	// **************************************************************
	// *** Predicate holders (values the normal path needs) *********
	// **************************************************************
	private static int[] currentState = null;
	private static int[] flagWords = new int[1];
	private static int[] cachedWords = null;
	private static int[] checkState = null;
	private static int[] controlFlags = null;
	private static int[] flags = null;

	public static int[] current()
	{
		return currentState;
	}

	public static int[] flags()
	{
		return flagWords;
	}

	public static int[] getCachedWords()
	{
		return cachedWords;
	}

	public static int[] getCheckState()
	{
		return checkState;
	}

	public static int[] getControlFlags()
	{
		return controlFlags;
	}

	public static int[] getFlags()
	{
		return flags;
	}

	// The setters are only reached from dead branches; they keep nothing that changes the getters.
	public static void report(int[] values)
	{
	}

	public static void setCachedWords(int[] values)
	{
	}

	public static void setControlFlags(int[] values)
	{
	}

	public static void setFlags(int[] values)
	{
	}

	public static void setState(int[] values)
	{
	}
}
