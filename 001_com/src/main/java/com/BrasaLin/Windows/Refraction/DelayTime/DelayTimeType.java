/*
 * Shows the layers of a DelayTimeList in a JTable and edits them in place. LayerModel reads and
 * writes the list's layer objects directly: table rows count from 0, and the list numbers its
 * layers from 1. The constructor registers the panel as a listener on the list, and every change
 * the list reports redraws the whole table until release() clears the listening flag. Both buttons
 * first commit any open cell edit. One adds a layer after the last; the other removes the selected
 * layer, or the last one. Errors go to ExceptionMonitor rather than to the caller.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The editor of the refractor layers of a delay-time list (DelayTimeDialog2): one row per layer with its offset
 * window and velocity, buttons to add and remove layers. The kind says what the layers are analysed from: the
 * first-break picks or the traces.
 */
public class DelayTimeType extends JPanel implements ActionListener, GenericObjectListener.Listener
{
	public enum DelayTimeKind
	{
		Picks("Delay-time layers for the analysis of first-break picks"),
		Traces("Delay-time layers for the analysis of traces");

		public final String Description;

		DelayTimeKind(String description)
		{
			Description = description;
		}
	}

	/**
	 * Column 0 is the 1-based layer number and cannot be edited; columns 1 to 3 map to minOffset,
	 * maxOffset and velocity in both getValueAt and setValueAt, so reordering them means changing
	 * both.
	 */
	protected static final String[] COLUMNS = { "Layer", "Minimum offset", "Maximum offset", "Velocity (m/s)" };

	protected DelayTimeList list;
	protected final DelayTimeKind kind;
	protected final LayerModel model = new LayerModel();
	protected final JTable table = new JTable(model);
	protected final JButton addButton = new JButton("Add layer");
	protected final JButton removeButton = new JButton("Remove layer");
	/**
	 * Only release() clears this; the panel stays registered with the list, so this flag alone
	 * stops later notices from refreshing the table.
	 */
	protected boolean listening = true;

	public DelayTimeType(DelayTimeList list, DelayTimeKind kind)
	{
		super(new BorderLayout());
		this.list = list;
		// A null kind falls back to Picks, so the titled border always has a description.
		this.kind = kind == null ? DelayTimeKind.Picks : kind;
		try
		{
			setBorder(BorderFactory.createTitledBorder(this.kind.Description));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			buttons.add(addButton);
			buttons.add(removeButton);
			addButton.addActionListener(this);
			removeButton.addActionListener(this);
			add(new JScrollPane(table), BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
			// From here on, every change the list reports reaches handleGenericObjectListener.
			list.addListener(this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public DelayTimeKind getKind()
	{
		return kind;
	}

	/** shows the layers of the list again (after it was loaded or imported) */
	public void reloadTable()
	{
		model.fireTableDataChanged();
	}

	/** ends an edit in progress so that its value reaches the list */
	public void stopEditing()
	{
		if (table.isEditing() && table.getCellEditor() != null)
			table.getCellEditor().stopCellEditing();
	}

	/** stops following the list (the dialog is closed) */
	public void release()
	{
		listening = false;
		stopEditing();
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		// Only notices sent by this panel's own list refresh the table; any other sender is
		// ignored.
		if (listening && sender == list)
			model.fireTableDataChanged();
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Commits a value still being typed, so it reaches the list before the layer count or
			// the selection is read.
			stopEditing();
			if (event.getSource() == addButton)
			{
				int count = list.getLayerCount();
				// An empty list gets a first layer from offset 0 to 1000 at 2000 m/s.
				if (count == 0)
					list.addLayer(0, 1000, 2000);
				else
				{
					// Layers are numbered from 1, so getLayer(count) is the last one.
					DelayTimeList.Layer last = list.getLayer(count);
					double width = last.maxOffset - last.minOffset;
					// The new layer continues the last with the same width and 1.5 times its
					// velocity: 0–1000 at 2000 m/s gives 1000–2000 at 3000 m/s; a zero width
					// becomes 1.
					list.addLayer(last.maxOffset, last.maxOffset + Math.max(width, 1), last.velocity * 1.5);
				}
			}
			if (event.getSource() == removeButton)
			{
				// Without a selection the last layer is removed; an empty list gives -1 and
				// nothing is removed.
				int row = table.getSelectedRow();
				if (row < 0)
					row = list.getLayerCount() - 1;
				// Table row r is layer r + 1 in the list.
				if (row >= 0)
					list.removeLayer(row + 1);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Keeps no copy of its own: row r shows layer r + 1, and an edit is written into that layer
	 * object before list.changed() is called.
	 */
	protected class LayerModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return list.getLayerCount();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 0 ? Integer.class : Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column > 0;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			DelayTimeList.Layer layer = list.getLayer(row + 1);
			switch (column)
			{
				case 0:
					return row + 1;
				case 1:
					return layer.minOffset;
				case 2:
					return layer.maxOffset;
				default:
					return layer.velocity;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			// Values that are not numbers are dropped, leaving the layer unchanged.
			if (!(value instanceof Number))
				return;
			double number = ((Number) value).doubleValue();
			DelayTimeList.Layer layer = list.getLayer(row + 1);
			if (column == 1)
				layer.minOffset = number;
			if (column == 2)
				layer.maxOffset = number;
			if (column == 3)
				layer.velocity = number;
			// Called after every accepted edit, whichever column changed.
			list.changed();
		}
	}
}
