/*
 * Wraps a non-editable string combo box so that owners hear exactly one notification per real
 * change of the selected text. Every path that may change the selection ends in reportIfChanged,
 * which compares against the last reported string. setStringArray raises the filling flag so the
 * action events fired by removeAllItems, addItem and setSelectedIndex are swallowed, then reports
 * once afterwards. Errors while refilling or setting the preferred entry go to ExceptionMonitor
 * instead of reaching the caller.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComboBox;

/**
 * A combo box of strings (table names, column names, ...) that is filled from a list with
 * {@link #setStringArray(ArrayList)} and keeps a preferred entry: whenever the list is (re)filled, the preferred
 * entry is selected if the list holds it, else the entry selected before if it is still there, else the first one.
 * <p>
 * Listeners of {@link #listener()} hear (sender = this combo box, data = the selected string) each time the
 * selected string changes, whether the user picked it or a refill or {@link #setPreferredSelected(String)}
 * changed it; a refill that leaves the same string selected is not reported.
 */
public class ComboStringListWrapper extends JComboBox<String>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returned by listener() so owners can register. reportIfChanged broadcasts to it with this
	 * box as sender.
	 */
	protected final GenericObjectListener listeners = new GenericObjectListener();

	/** Entry to select when the list holds it; null for none. */
	protected String preferredSelection;

	/** The selection last reported to the listeners ("" for none). */
	protected String reportedSelection = "";

	/** True while the list is refilled, so that the intermediate selection changes are not reported. */
	protected boolean filling;

	public ComboStringListWrapper()
	{
		this(null);
	}

	/** A combo box that will select {@code preferredSelection} as soon as its list holds it. */
	public ComboStringListWrapper(String preferredSelection)
	{
		super();
		this.preferredSelection = preferredSelection;
		setEditable(false);
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (!filling)
					reportIfChanged();
			}
		});
	}

	/** The listeners that hear selection changes. */
	public GenericObjectListener listener()
	{
		return listeners;
	}

	/** The selected string, "" when nothing is selected. */
	public String getSelectedString()
	{
		Object selected = getSelectedItem();
		return selected == null ? "" : selected.toString();
	}

	/**
	 * Replaces the entries with {@code strings} (null entries are skipped, null means an empty list) and selects
	 * the preferred entry, else the one selected before, else the first.
	 */
	public void setStringArray(ArrayList<String> strings)
	{
		try
		{
			// Read before removeAllItems empties the list; read later, it would always be "" and
			// the old selection could not be kept.
			String previous = getSelectedString();
			filling = true;
			try
			{
				removeAllItems();
				if (strings != null)
				{
					for (String entry : strings)
					{
						if (entry != null)
							addItem(entry);
					}
				}
				// Example: the new list is ["a", "B"], preferred is "b" and previous is "a". No
				// exact match for "b" exists, but the case-ignoring pass finds "B", so index 1 is
				// chosen. With preferred "x", "a" is kept instead. An empty list selects nothing.
				if (!selectEntry(preferredSelection) && !selectEntry(previous) && getItemCount() > 0)
					setSelectedIndex(0);
			}
			finally
			{
				// Done in finally so a failing addItem cannot leave the flag set, which would
				// silence every later user pick.
				filling = false;
			}
			// One check after the refill. If the same string ends up selected, as in the example
			// above when "a" was reported before, nothing is broadcast.
			reportIfChanged();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Makes {@code entry} the preferred entry (null clears it) and selects it now if the list holds it; later
	 * refills select it too.
	 */
	public void setPreferredSelected(String entry)
	{
		try
		{
			preferredSelection = entry;
			// The preferred entry is stored even when the list lacks it, so a later refill can
			// select it. Without a match the selection is unchanged and there is nothing to
			// report.
			if (selectEntry(entry))
				reportIfChanged();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** Selects the entry equal to {@code entry} (case ignored when no exact match); false when there is none. */
	protected boolean selectEntry(String entry)
	{
		int index = indexOfEntry(entry);
		if (index < 0)
			return false;
		if (getSelectedIndex() != index)
			setSelectedIndex(index);
		return true;
	}

	/** Index of the entry equal to {@code entry}, an exact match before one with case ignored; -1 when none. */
	protected int indexOfEntry(String entry)
	{
		// Null or empty never matches. A cleared preferred entry or an empty previous selection
		// therefore falls through to the next choice in setStringArray.
		if (entry == null || entry.isEmpty())
			return -1;
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			if (entry.equals(getItemAt(i)))
				return i;
		}
		// Reached only after the exact pass fails, so "Depth" is chosen over "depth" even when
		// "depth" is listed first.
		for (int i = 0; i < count; i++)
		{
			if (entry.equalsIgnoreCase(getItemAt(i)))
				return i;
		}
		return -1;
	}

	protected void reportIfChanged()
	{
		String selected = getSelectedString();
		// reportedSelection starts as "", so the first non-empty selection is always broadcast,
		// and emptying the list reports "" once.
		if (Objects.equals(selected, reportedSelection))
			return;
		reportedSelection = selected;
		listeners.broadcast(this, selected);
	}
}
