/*
 * Keeps the file names in one DefaultListModel, which both the JList and getFileNames read.
 * actionPerformed handles the buttons: it edits the model and broadcasts only when there was
 * something to do. setFileNames replaces the list from code and broadcasts only on request. Empty
 * and null names are skipped when set from code, and a file the user adds that is already listed
 * is not added twice.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A titled list of file names with buttons to add files (through the file chooser, several at once
 * when {@link #multiSelect} is set), remove the selected entries and clear the list. A read-only list
 * ({@link #readOnly}) only shows its files. Every change is told to the listeners
 * ({@code getListener()}, broadcast with the list itself as data).
 */
public class FileListPanel extends LinearLayoutWidget implements ActionListener
{
	/** the file chooser takes several files at once */
	public boolean multiSelect = true;
	/** the list can't be changed by the user */
	public boolean readOnly = false;

	protected final GenericObjectListener listener = new GenericObjectListener();
	protected final DefaultListModel<String> model = new DefaultListModel<String>();
	protected final JList<String> list = new JList<String>(model);
	protected final JButton addButton = new JButton("Add...");
	protected final JButton removeButton = new JButton("Remove");
	protected final JButton clearButton = new JButton("Clear");

	public FileListPanel(String title)
	{
		super(Direction.Vertical, 3, title);
		try
		{
			// The list takes all the stretch, and the button row takes none.
			addComponent(new JScrollPane(list), 10);
			LinearLayoutWidget buttons = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
			// All three buttons report to this panel, and actionPerformed tells them apart by
			// source.
			for (JButton b : new JButton[] {addButton, removeButton, clearButton})
			{
				b.addActionListener(this);
				buttons.addComponent(b, 0);
			}
			buttons.addStretch(10);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public GenericObjectListener getListener()
	{
		return listener;
	}

	/**
	 * Shows the given files (null: none).
	 *
	 * @param notify true to tell the listeners
	 */
	public void setFileNames(ArrayList<String> names, boolean notify)
	{
		model.clear();
		// Duplicates are not checked here, unlike with the Add button.
		if (names != null)
			for (String name : names)
				if (name != null && name.length() > 0) model.addElement(name);
		// The panel is both the source and the data, so listeners can read the new list through
		// getFileNames.
		if (notify) listener.broadcast(this, this);
	}

	/** the files of the list, in list order */
	public ArrayList<String> getFileNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < model.size(); i++)
			names.add(model.get(i));
		return names;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// readOnly blocks only the buttons; setFileNames can still change the list.
			if (readOnly) return;
			if (e.getSource() == addButton)
			{
				ArrayList<String> chosen = new ArrayList<String>();
				if (multiSelect)
				{
					ArrayList<String> names = Tools_Chooser.getFileNames(null);
					if (names != null) chosen.addAll(names);
				}
				else
				{
					String name = Tools_Chooser.getFileName();
					if (name != null) chosen.add(name);
				}
				// A cancelled chooser returns here, so nothing is broadcast.
				if (chosen.isEmpty()) return;
				// In single-file mode the new file replaces the list: choosing b over [a] gives
				// [b].
				if (!multiSelect) model.clear();
				for (String name : chosen)
					if (!model.contains(name)) model.addElement(name);
			}
			else if (e.getSource() == removeButton)
			{
				int[] selected = list.getSelectedIndices();
				if (selected.length == 0) return;
				// Removes from the highest index down, so earlier removals don't shift the indices
				// still to go. With [0, 2] selected, 2 goes first and then 0.
				for (int i = selected.length - 1; i >= 0; i--)
					model.remove(selected[i]);
			}
			else if (e.getSource() == clearButton)
			{
				// Clearing a list that is already empty is not broadcast.
				if (model.isEmpty()) return;
				model.clear();
			}
			else
				return;
			// Reached after an add, remove or clear that had something to do. An add whose files
			// were all listed already still broadcasts.
			listener.broadcast(this, this);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
