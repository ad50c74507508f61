/*
 * Maps the stations of either the receiver or the shot table, coloured by one per-refractor column
 * of the delay-time solution. The three controls (table, component, refractor 1–9) all lead to
 * refresh(). It resolves the table through selectedTable() and the column name through
 * selectedColumn() and Component.column(). It then points the single PointLayer at that table and
 * column, or clears it when the column is absent. The constructor adds the PointLayer to the map
 * canvas once, and every refresh reuses it.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Map of one component of the delay-time solution (DelayTimeMenu): the stations of the shot or receiver table,
 * coloured by the delay time, refractor velocity, pick count or misfit of a refractor. Also the drawing layers the
 * delay-time plots use.
 */
public class ComponentSettings extends JPanel implements ApplicationFrame, ActionListener, ChangeListener
{
	/** drawing layers of the plots of delay-time results */
	public static class PaintModes
	{
		/** curves and points drawn over a map */
		public static final int mapView = 10;
	}

	/** drawing layers of the model-wizard channel grid */
	public static class Layers
	{
		/** the grid cell drawn under the channel's layers */
		public static final int CELL = -100;
	}

	/**
	 * Each constant names one quantity the solution stores per refractor. The combo box shows its
	 * Description through toString().
	 */
	public enum Component
	{
		DelayTime("Delay time (ms)"), Velocity("Refractor velocity"), Count("Picks"), Error("Misfit (ms)");

		public final String Description;

		Component(String description)
		{
			Description = description;
		}

		public String column(int layer)
		{
			// DelayTime falls into the default branch, so any constant without its own case reads
			// the delay-time column.
			switch (this)
			{
				case Velocity:
					return Pecos.getColNameVel(layer);
				case Count:
					return Pecos.getColNameCount(layer);
				case Error:
					return Pecos.getColNameError(layer);
				default:
					return Pecos.getColNameDT(layer);
			}
		}

		@Override
		public String toString()
		{
			return Description;
		}
	}

	protected final JComboBox<String> tableCombo = new JComboBox<>(new String[] { "Receivers", "Shots" });
	protected final JComboBox<Component> componentCombo = new JComboBox<>(Component.values());
	/**
	 * Refractors run from 1 to 9 in steps of 1, starting at 1. The value is passed unchanged as
	 * the layer number of the column name.
	 */
	protected final JSpinner layerSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9, 1));
	protected final MapPanel map = new MapPanel(true);
	protected final PointLayer stations = new PointLayer();
	protected final JLabel statusLabel = new JLabel(" ");

	public ComponentSettings()
	{
		super(new BorderLayout());
		try
		{
			JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
			controls.add(tableCombo);
			controls.add(componentCombo);
			controls.add(new JLabel("Refractor"));
			controls.add(layerSpinner);
			controls.add(statusLabel);
			tableCombo.addActionListener(this);
			componentCombo.addActionListener(this);
			layerSpinner.addChangeListener(this);
			// The station layer is drawn in the mapView paint mode, above the map.
			map.getCanvas().addLayer(stations, PaintModes.mapView);
			add(controls, BorderLayout.NORTH);
			add(map, BorderLayout.CENTER);
			refresh();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getTitle()
	{
		return "Delay-time components";
	}

	@Override
	public String getSubtitle()
	{
		return "Map of the delay-time solution";
	}

	@Override
	public String getDescription()
	{
		return "Shows the delay times, refractor velocities, pick counts or misfits of the stations on a map";
	}

	@Override
	public boolean isClosable()
	{
		return true;
	}

	/** the table the map shows */
	public Table_Abstract selectedTable()
	{
		RefractionSession session = RefractionSession.getInstance();
		// Index 1 is "Shots"; index 0, or any other index, selects the receiver table.
		return tableCombo.getSelectedIndex() == 1 ? session.shotTable() : session.receiverTable();
	}

	/** the column of the selected component and refractor */
	public String selectedColumn()
	{
		Component component = (Component) componentCombo.getSelectedItem();
		// With nothing selected the delay-time component is used, so a column name is always
		// produced.
		return (component == null ? Component.DelayTime : component).column((Integer) layerSpinner.getValue());
	}

	/** shows the selected component of the selected table */
	public void refresh()
	{
		try
		{
			Table_Abstract table = selectedTable();
			String column = selectedColumn();
			// A missing table, or a column no delay-time computation has written yet, clears the
			// layer instead of showing old values. The message still names the column that was
			// looked for.
			if (table == null || !table.column_exists(column))
			{
				stations.setTable(null);
				statusLabel.setText("No " + column + " in this table: compute the delay times first");
			}
			else
			{
				stations.setTable(table);
				stations.setValueColumn(column);
				// Stations are labelled by the first entry of the session's station columns.
				stations.setLabelColumn(RefractionSession.STATION_COLUMNS[0]);
				statusLabel.setText(table.row_count() + " stations");
			}
			// The view is reset on every change, so switching table, component or refractor
			// re-fits the map to the new points and drops any zoom.
			map.getCanvas().resetView();
			map.repaint();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		refresh();
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		refresh();
	}
}
