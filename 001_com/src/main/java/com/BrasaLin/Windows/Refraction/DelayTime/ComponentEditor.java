/*
 * Edits one refractor's delay time and velocity per station in a three-column table. StationModel
 * reads straight from the session's shot or receiver table picked in the combo, with column names
 * built from the refractor spinner, so a change of table or refractor only needs a
 * structure-changed event. Cell edits are written into the in-memory table and their column names
 * collected in edited. save then makes sure each such column exists in the database, writes it,
 * clears the set and notifies other views through Messenger. reload drops a pending cell edit and
 * the edited list, but values already put into the in-memory table stay there.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * Editor of the delay times of one refractor (DelayTimeMenu): one row per station of the shot or receiver table
 * with its delay time and refractor velocity; edited values are written to the project database with Save.
 */
public class ComponentEditor extends JPanel implements ApplicationFrame, ActionListener, ChangeListener
{
	protected final JComboBox<String> tableCombo = new JComboBox<>(new String[] { "Receivers", "Shots" });
	/**
	 * Refractor numbers run from 1 to 9; the value builds the delay-time and velocity column names
	 * through Pecos.
	 */
	protected final JSpinner layerSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9, 1));
	protected final JButton saveButton = new JButton("Save");
	protected final JButton reloadButton = new JButton("Reload");
	protected final JLabel statusLabel = new JLabel(" ");
	protected final StationModel model = new StationModel();
	protected final JTable table = new JTable(model);
	/** columns edited since the last save */
	protected final LinkedHashSet<String> edited = new LinkedHashSet<>();

	public ComponentEditor()
	{
		super(new BorderLayout());
		try
		{
			JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
			controls.add(tableCombo);
			controls.add(new JLabel("Refractor"));
			controls.add(layerSpinner);
			controls.add(reloadButton);
			controls.add(saveButton);
			controls.add(statusLabel);
			tableCombo.addActionListener(this);
			reloadButton.addActionListener(this);
			saveButton.addActionListener(this);
			layerSpinner.addChangeListener(this);
			add(controls, BorderLayout.NORTH);
			add(new JScrollPane(table), BorderLayout.CENTER);
			reload();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getTitle()
	{
		return "Delay-time editor";
	}

	@Override
	public String getSubtitle()
	{
		return "Edit station delay times";
	}

	@Override
	public String getDescription()
	{
		return "Edits the delay times and refractor velocities of the shot and receiver stations";
	}

	@Override
	public boolean isClosable()
	{
		return true;
	}

	protected Table_Abstract selectedTable()
	{
		RefractionSession session = RefractionSession.getInstance();
		// Index 1 is Shots; any other index, including -1, reads the receiver table.
		return tableCombo.getSelectedIndex() == 1 ? session.shotTable() : session.receiverTable();
	}

	protected int layer()
	{
		// The spinner's number model holds Integer values, so the cast holds.
		return (Integer) layerSpinner.getValue();
	}

	/** shows the selected table and refractor again (edits not saved are dropped from the list of edited columns) */
	public void reload()
	{
		// An open cell editor is cancelled so that its value is not committed into the table being
		// shown anew.
		if (table.isEditing() && table.getCellEditor() != null)
			table.getCellEditor().cancelCellEditing();
		edited.clear();
		// A structure change makes the JTable re-read the column names, which depend on the
		// refractor, along with all rows.
		model.fireTableStructureChanged();
		Table_Abstract stations = selectedTable();
		statusLabel.setText(stations == null ? "No project open" : stations.row_count() + " stations");
	}

	/** writes the edited columns to the project database; the number of columns written */
	public int save()
	{
		int written = 0;
		try
		{
			// An open edit is committed first so that it reaches setValueAt and is counted in
			// edited.
			if (table.isEditing() && table.getCellEditor() != null)
				table.getCellEditor().stopCellEditing();
			Table_Abstract stations = selectedTable();
			DatabaseConnection database = RefractionSession.getInstance().getDatabase();
			// Without a table or a database nothing is written, and edited is kept for a later
			// save.
			if (stations == null || database == null)
				return 0;
			for (String column : edited)
			{
				// The station column never appears in edited, because column 0 is not editable;
				// only the refractor columns are created as Double.
				database.addColumnIfMissing(stations.name(), column, DataType.Double);
				database.updateTable(stations, column);
				written++;
			}
			// Cleared only after every column was written; if one write fails, the set still holds
			// all columns, including those already written, and the status is not updated.
			edited.clear();
			statusLabel.setText(written + " columns saved");
			Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return written;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Every source other than Save, that is the combo and Reload, reloads the table.
		if (event.getSource() == saveButton)
			save();
		else
			reload();
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		// A new refractor changes the column names, so the table is rebuilt.
		reload();
	}

	protected class StationModel extends AbstractTableModel
	{
		protected String[] columns()
		{
			// The station column first, then the delay-time and velocity names of the current
			// refractor; the names are rebuilt on each call so they follow the spinner.
			return new String[] { RefractionSession.STATION_COLUMNS[0], Pecos.getColNameDT(layer()),
					Pecos.getColNameVel(layer()) };
		}

		@Override
		public int getRowCount()
		{
			Table_Abstract stations = selectedTable();
			return stations == null ? 0 : stations.row_count();
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}

		@Override
		public String getColumnName(int column)
		{
			return columns()[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Station ids are shown as integers; delay times and velocities as doubles.
			return column == 0 ? Integer.class : Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// The station column is read-only.
			return column > 0;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			try
			{
				Table_Abstract stations = selectedTable();
				String name = columns()[column];
				// A missing column reads as 0 for the station and as NO_VALUE for the other two,
				// so a refractor not yet computed shows values instead of failing.
				if (!stations.column_exists(name))
					return column == 0 ? (Object) 0 : (Object) DelayTimeCalculator.NO_VALUE;
				int index = stations.column_indexOfColumn(name);
				return column == 0 ? (Object) stations.getInt(row, index) : (Object) stations.getDouble(row, index);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			try
			{
				// Non-numeric input, including null, is ignored.
				if (!(value instanceof Number))
					return;
				Table_Abstract stations = selectedTable();
				String name = columns()[column];
				// A missing column is appended to the in-memory table as Double; save later adds
				// it to the database as well.
				if (!stations.column_exists(name))
					stations.column_append(name, DataType.Double);
				stations.putDouble(row, stations.column_indexOfColumn(name), ((Number) value).doubleValue());
				// Recorded so that save writes this column.
				edited.add(name);
				fireTableCellUpdated(row, column);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}
}
