/*
 * Lists every location of a RefractionModel as one table row: the first two columns hold x and y,
 * and each further column holds one branch, up to the longest path in the model. Cells are
 * computed when the table asks for them. Each cell uses the location's stored fit, or fits its
 * offsets and times on the spot. refresh fires a structure change, so the JTable asks again for
 * both rows and columns, and the ancestor listener calls it each time the view is shown. Every
 * read of model.locations holds the model's own monitor.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;

/**
 * The moveout paths of a {@link RefractionModel} as a table: one row per map position (x, y), one column per
 * refractor branch holding the branch's apparent velocity or its intercept time (ms). The table is read again each
 * time the view is shown (a tab of RefractionPanel2).
 */
public class RefractionGridView extends JPanel implements AncestorListener
{
	/** what the branch columns show */
	public enum Quantity { Velocity, Time }

	/**
	 * Shared with whatever else edits the model; branchCount and getValueAt lock on this object
	 * while they walk its locations.
	 */
	protected final RefractionModel model;
	protected final Quantity quantity;
	protected final GridModel tableModel;
	protected final JTable table;

	public RefractionGridView(RefractionModel model, Quantity quantity)
	{
		super(new BorderLayout());
		this.model = model;
		this.quantity = quantity;
		tableModel = new GridModel();
		table = new JTable(tableModel);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// Registering for ancestor events makes ancestorAdded run refresh whenever the panel is
		// put into a shown hierarchy.
		addAncestorListener(this);
	}

	/** reads the model again */
	public void refresh()
	{
		// This is a structure change, not a data change, because the column count comes from
		// branchCount and can differ between refreshes; the JTable rebuilds its columns from
		// getColumnCount and getColumnName.
		tableModel.fireTableStructureChanged();
	}

	/** the number of branches of the longest path */
	protected int branchCount()
	{
		// Starts at 0, so an empty model gives only the X and Y columns.
		int count = 0;
		synchronized (model)
		{
			for (RefractionModel.Location location : model.locations)
				count = Math.max(count, location.offsets.length);
		}
		return count;
	}

	/** the value shown for a branch of a position; null when the position's path has no such branch */
	public Double valueAt(RefractionModel.Location location, int branch)
	{
		// No fit is cached here: a location without a stored result is fitted again on every cell
		// read.
		RefractionModel.BranchFit fit = location.result != null ? location.result
				: RefractionModel.fit(location.offsets, location.times);
		// Columns follow the longest offsets array, so a shorter fit gives null for the trailing
		// columns; for example, with 3 offsets at most, a fit with 2 velocities shows V3 empty.
		if (branch >= fit.velocities.length)
			return null;
		return quantity == Quantity.Velocity ? fit.velocities[branch] : fit.intercepts[branch];
	}

	protected class GridModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return model.locations.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2 + branchCount();
		}

		@Override
		public String getColumnName(int column)
		{
			if (column == 0)
				return "X";
			if (column == 1)
				return "Y";
			// Headers count from 1 while branches count from 0: column 2 is named "V1" (or "T1")
			// and reads branch 0.
			return (quantity == Quantity.Velocity ? "V" : "T") + (column - 1);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return Double.class;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			try
			{
				synchronized (model)
				{
					// The list can shrink between the table reading the row count and this call;
					// such rows show empty instead of raising an index error.
					if (row >= model.locations.size())
						return null;
					RefractionModel.Location location = model.locations.get(row);
					if (column == 0)
						return location.x;
					if (column == 1)
						return location.y;
					return valueAt(location, column - 2);
				}
			}
			catch (Exception e)
			{
				// Any failure, including one inside the fit, is reported and shown as an empty
				// cell.
				ExceptionMonitor.add(e);
				return null;
			}
		}
	}

	@Override
	public void ancestorAdded(AncestorEvent event)
	{
		refresh();
	}

	@Override
	public void ancestorRemoved(AncestorEvent event)
	{
		// nothing shown: the table is read again when the view comes back
		table.clearSelection();
	}

	@Override
	public void ancestorMoved(AncestorEvent event)
	{
		// a move does not change the model
		table.repaint();
	}
}
