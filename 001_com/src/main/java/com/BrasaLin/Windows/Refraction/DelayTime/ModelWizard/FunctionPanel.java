/*
 * Lets the user define one kind of values of one anchor as a constant plus a factor on surface
 * elevation, then writes those values into the anchor's data for every shot and receiver. The
 * Apply button runs apply, which also stores a TraceData describing the function, and then
 * showStatus reports whether the data ended up enabled.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Source panel of the model settings dialog: the values of one kind of a layer as a function of the surface
 * elevation of each station, value = constant + factor × surface elevation (factor 1 and a negative constant give a
 * base at a fixed depth, factor 0 a constant value). Without the surface term only the constant is offered.
 */
public class FunctionPanel extends JPanel implements ActionListener {

	protected final DelayAnchor anchor;
	protected final NodeType nodeType;
	protected final boolean withSurface;
	protected final LinearLayoutWidget toolbar;
	protected final JTextField constantField;
	protected final JTextField factorField;
	protected final JButton applyButton;
	protected final JLabel statusLabel = new JLabel(" ");

	/**
	 * @param withSurface true: value = constant + factor × surface elevation; false: a constant value
	 */
	public FunctionPanel(DelayAnchor anchor, NodeType nodeType, Boolean withSurface) {
		this.anchor = anchor;
		this.nodeType = nodeType;
		// A null withSurface counts as false, which disables the factor field and fixes the factor
		// at 0.
		this.withSurface = withSurface != null && withSurface;
		setLayout(new BorderLayout());
		toolbar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		constantField = toolbar.createSubTextField("Constant", "0", this);
		factorField = toolbar.createSubTextField("× surface elevation", this.withSurface ? "1" : "0", this);
		factorField.setEnabled(this.withSurface);
		applyButton = toolbar.createButton("Apply", this, 0);
		toolbar.addComponent(statusLabel, 1);
		add(toolbar, BorderLayout.NORTH);
		showStatus();
	}

	/** fills the values of the layer's kind at every shot and receiver; true when all could be computed */
	public boolean apply() {
		TraceDataModel data = anchor.getDataFor(nodeType);
		if (data == null)
			return false;
		// Constant and factor come from the fields, with defaults 0 and 1 and the bounds ±1e9
		// passed to extractDouble.
		double constant = Tools_Widget.extractDouble(constantField, 0.0, -1e9, 1e9);
		double factor = withSurface ? Tools_Widget.extractDouble(factorField, 1.0, -1e9, 1e9) : 0.0;
		try {
			DelayModel grid = anchor.getGrid();
			// With factor 0 the surface is never read, so a constant can be applied even when no
			// elevation column exists; constant −20 and factor 1 over a surface of 100 give 80.
			for (int i = 0; i < grid.getShotCount(); i++)
				data.setShotValue(i, constant + (factor == 0.0 ? 0.0 : factor * grid.getTotalDelay(i, true)));
			for (int i = 0; i < grid.getReceiverCount(); i++)
				data.setReceiverValue(i, constant + (factor == 0.0 ? 0.0 : factor * grid.getTotalDelay(i, false)));
			data.setEnabled(true);
			TraceData settings = new TraceData();
			settings.enabled = true;
			settings.panelType = PanelType.Function;
			// The name records the function, for constant −20 and factor 1 the text "-20.0 + 1.0 ×
			// surface".
			settings.name = constant + (withSurface ? " + " + factor + " × surface" : "");
			data.setTraceData(settings);
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// A failure midway keeps the values written so far but marks the data disabled, so the
			// status then shows "No values".
			data.setEnabled(false);
			return false;
		}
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
				apply();
				showStatus();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
