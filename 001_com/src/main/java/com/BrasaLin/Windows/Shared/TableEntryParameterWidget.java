/*
 * The constructor fills the two fields from the stored two-entry list, or from the defaults if
 * there is none, and places them in grid rows 0 and 1. Pressing Enter in either field calls
 * actionPerformed, which writes both trimmed texts back into the tree and then broadcasts the
 * change. The widget never reads the tree again after it is built, so a later change to the tree
 * made elsewhere does not show in the fields.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Chooses a table entry (table and column) for a parameter: two fields in the first two rows of a
 * grid, filled from the parameter (the defaults where it has none). A change is written into the
 * parameter tree at once (as a two-entry string list under the parameter name) and told to the
 * listener ({@code broadcast(widget, parameter name)}). Rows from 2 on are free for the caller.
 */
public class TableEntryParameterWidget extends GridLayoutWidget implements ActionListener
{
	protected final ParameterTree parameters;
	protected final String parameterName;
	/**
	 * Always created, even when no listener is passed, so the broadcast in actionPerformed can run
	 * without a null check.
	 */
	protected final GenericObjectListener listener = new GenericObjectListener();
	protected final JTextField tableField = new JTextField();
	protected final JTextField columnField = new JTextField();

	/**
	 * @param title          the frame title (null: no frame)
	 * @param spacing        the grid spacing
	 * @param parameters     the tree that holds the parameter
	 * @param listener       told about changes (may be null)
	 * @param parameterName  the key of the parameter
	 * @param label          the text shown before the table field
	 * @param defaultTable   the table used while the parameter is not set
	 * @param defaultColumn  the column used while the parameter is not set
	 */
	public TableEntryParameterWidget(String title, int spacing, ParameterTree parameters, GenericObjectListener.Listener listener,
		String parameterName, String label, String defaultTable, String defaultColumn)
	{
		super(spacing, title);
		this.parameters = parameters;
		this.parameterName = parameterName;
		// An exception here is logged and the widget is left as built so far, possibly without its
		// fields or their action listeners.
		try
		{
			if (listener != null) this.listener.addListener(listener);
			String table = defaultTable, column = defaultColumn;
			// A stored list is used only if it has exactly two entries; any other size keeps the
			// defaults.
			if (parameters != null && parameterName != null && parameters.stringList_exists(parameterName))
			{
				ArrayList<String> stored = parameters.stringList_get(parameterName);
				if (stored != null && stored.size() == 2)
				{
					table = stored.get(0);
					column = stored.get(1);
				}
			}
			// A null default shows as an empty field, and so does a null stored entry.
			tableField.setText(table == null ? "" : table);
			columnField.setText(column == null ? "" : column);
			addSimple(0, new JLabel(label == null ? "" : label), tableField);
			addSimple(1, new JLabel(""), columnField);
			tableField.addActionListener(this);
			columnField.addActionListener(this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The parameter is written only when both the tree and the name were given, but the
			// listener is told of the change either way.
			if (parameters != null && parameterName != null)
			{
				ArrayList<String> values = new ArrayList<String>();
				// Trimming means "  A " is stored as "A", while the field itself still shows the
				// spaces.
				values.add(tableField.getText().trim());
				values.add(columnField.getText().trim());
				parameters.stringList_put(parameterName, values);
			}
			listener.broadcast(this, parameterName);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
