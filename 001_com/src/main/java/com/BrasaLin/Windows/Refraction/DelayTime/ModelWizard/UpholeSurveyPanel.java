/*
 * Fills the values of one kind of a layer from an uphole table, for every row of the shot and
 * receiver tables, then marks them enabled and records the table as their source. The constructor
 * lists the uphole database's tables, and Apply passes the selected one to apply and refreshes the
 * status. Velocities come from averageVelocity over each station's uphole samples. Any other kind
 * gets the station's getTotalDelay value less the deepest uphole depth.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.UpholeData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Source panel of the model settings dialog for a layer surveyed by upholes: one of the project's uphole tables
 * gives, at each station (distance-weighted between the upholes), the layer's velocity — the average velocity from
 * the surface down to the layer's base (or the deepest uphole depth) — or its base elevation (the surface less the
 * deepest uphole depth). The uphole data stay with the layer.
 */
public class UpholeSurveyPanel extends JPanel implements ActionListener {

	/** sampling interval of the uphole functions (m) */
	public static final double SPACING = 0.5;

	protected final DelayAnchor anchor;
	protected final NodeType nodeType;
	protected final LinearLayoutWidget toolbar;
	protected final JComboBox<String> tableCombo;
	protected final JButton applyButton;
	protected final JLabel statusLabel = new JLabel(" ");

	public UpholeSurveyPanel(DelayAnchor anchor, NodeType nodeType) {
		this.anchor = anchor;
		this.nodeType = nodeType;
		setLayout(new BorderLayout());
		toolbar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		tableCombo = toolbar.createSubComboBox("Uphole table", null);
		applyButton = toolbar.createButton("Apply", this, 0);
		toolbar.addComponent(statusLabel, 1);
		add(toolbar, BorderLayout.NORTH);
		try {
			// When the database has no connection the combo stays empty; Apply then passes null,
			// and apply returns false.
			DatabaseConnection db = new UpholeData().getConnection();
			if (db != null)
				for (String name : db.getTableNames())
					tableCombo.addItem(name);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		showStatus();
	}

	/** fills the layer's values of this panel's kind from an uphole table; true when it could */
	public boolean apply(String tableName) throws Exception {
		TraceDataModel data = anchor.getDataFor(nodeType);
		if (data == null || tableName == null)
			return false;
		UpholeData uphole = new UpholeData();
		uphole.select(tableName);
		double maxDepth = uphole.getMaxDepth();
		uphole.initialize(SPACING, maxDepth);
		// An invalid table, or a deepest depth of zero or less, returns false before any value of
		// the layer is written.
		if (uphole.isInvalid() || maxDepth <= 0.0)
			return false;
		DelayModel grid = anchor.getGrid();
		// There is one sample per SPACING from depth 0 through maxDepth, rounded up: a deepest
		// depth of 3.2 m gives 1 + ceil(6.4) = 8 samples, at 0, 0.5, …, 3.5 m.
		int samples = 1 + (int) Math.ceil(maxDepth / SPACING);
		float[] depths = new float[samples];
		float[] velocities = new float[samples];
		for (int i = 0; i < samples; i++)
			depths[i] = (float) (i * SPACING);
		for (boolean shot : new boolean[] { true, false }) {
			Table_Abstract table = shot ? grid.getShotTable() : grid.getReceiverTable();
			int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
			int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
			for (int row = 0; row < table.row_count(); row++) {
				double surface = grid.getTotalDelay(row, shot);
				double value;
				if (nodeType == NodeType.Velocity) {
					TraceDataModel elevations = anchor.getDataFor(NodeType.Elevation);
					double bottom = maxDepth;
					if (elevations != null && elevations.isEnabled())
						bottom = Math.max(SPACING, Math.min(maxDepth, surface - anchor.readElevation(row, shot)));
					// The same depths and velocities arrays serve every station; the velocities
					// are averaged right after this station's addTrace call.
					uphole.addTrace(table.getDouble(row, cx), table.getDouble(row, cy), surface, depths, velocities);
					value = averageVelocity(velocities, bottom);
				} else
					value = surface - maxDepth;
				if (shot)
					data.setShotValue(row, value);
				else
					data.setReceiverValue(row, value);
			}
		}
		// Only after every row of both tables is written are the values enabled, a new TraceData
		// naming the table attached, and the uphole data kept on the layer.
		data.setEnabled(true);
		TraceData settings = new TraceData();
		settings.enabled = true;
		settings.panelType = PanelType.UpholeSurvey;
		settings.name = tableName;
		data.setTraceData(settings);
		anchor.setUpholeData(uphole);
		return true;
	}

	/** the average velocity down to a depth: the depth over the vertical time through the samples */
	public static double averageVelocity(float[] velocities, double depth) {
		// Walks the samples in steps of SPACING, cutting the last step to the depth, and adds step
		// over velocity as time. For example, velocities 500 and 1000 with depth 0.8 give 0.5/500
		// + 0.3/1000 = 0.0013 s, and 0.8/0.0013 ≈ 615. A velocity of zero or less on the way gives
		// 0, as does a depth of zero or less.
		double time = 0.0, reached = 0.0;
		for (int i = 0; i < velocities.length && reached < depth; i++) {
			double step = Math.min(SPACING, depth - reached);
			if (velocities[i] <= 0)
				return 0.0;
			time += step / velocities[i];
			reached += step;
		}
		return time > 0 ? reached / time : 0.0;
	}

	protected void showStatus() {
		TraceDataModel data = anchor.getDataFor(nodeType);
		boolean valid = data != null && data.isEnabled();
		statusLabel.setText(valid ? "Values set" : "No values");
		statusLabel.setForeground(valid ? Color.blue : Color.red);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == applyButton) {
				if (!apply((String) tableCombo.getSelectedItem()))
					statusLabel.setText("The uphole table has no velocity functions");
				else
					showStatus();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
