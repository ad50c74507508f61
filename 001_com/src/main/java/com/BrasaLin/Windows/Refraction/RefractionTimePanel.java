/*
 * Lets the user enter a velocity and, on a button press, fills the session's grid with travel
 * times and draws it on a map. The panel holds a text field, a run button registered with this
 * panel as its listener, and a MapPanel. actionPerformed reads the RefractionSession singleton's
 * Guard grid and moveout trend and writes a time into every grid node. It then rebuilds the map
 * layers and redraws the canvas.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionTimePanel extends LinearLayoutWidget implements ActionListener
{

	protected MapPanel						mapPanel = new MapPanel(false);

	protected JTextField					velocityField;

	protected JButton						runButton;
	
	public RefractionTimePanel()
	{		
		super(Direction.Vertical,0,null);
		
		// Created before the try block, so the field exists for actionPerformed even if layout
		// construction fails.
		velocityField = new JTextField(lookup(3));
		
		try {
		
			LinearLayoutWidget			refractionLayout;
						
			refractionLayout = createLinearLayoutWidget(Direction.Horizontal,3,null,0);
			
			refractionLayout.addComponent(new JLabel(lookup(4)),0);
			
			velocityField.setMinimumSize(new Dimension(200,20));
			velocityField.setPreferredSize(new Dimension(200,20));
			refractionLayout.addComponent(velocityField,0);
			
			// Passing this registers the panel as the button's listener, so a press runs
			// actionPerformed.
			runButton = refractionLayout.createButton(lookup(0),this,0);
			
			refractionLayout.addStretch(10);
			
			addComponent(mapPanel,10);
			
			// Enables dragging on the map canvas.
			mapPanel.getCanvas().enableDrag();
			
		}
		catch(Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	/**
	 * Returns the session's database connection, or null if getting it throws.
	 */
	protected DatabaseConnection getDataSource()
	{
		try {
			return (RefractionSession.getInstance().getDatabase());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
		
			double					velocity;
			RefractionSession		session;
			Guard					g;
			float[][]				times;
			
			// The numbers 1000, 1 and 30000 are passed to extractDouble with the field. The result
			// is later narrowed to float for getTime.
			velocity = Tools_Widget.extractDouble(velocityField,1000,1,30000);
			
			session = RefractionSession.getInstance();
			
			g = session.getGuard();
			
			times = g.getValues();
			
			// fill every grid node with the travel time at the given velocity
			for (int inline=0;inline < g.numInline();++inline)
				for (int crossline=0;crossline < g.numCrossline();++crossline) {
					double	x,y;
					
					// Node coordinates come from the grid itself, so each time is computed at that
					// node's x and y.
					x = g.getX(inline,crossline);
					y = g.getY(inline,crossline);
					
					times[inline][crossline] = session.getMoveoutTrend().getTime(x,y,(float)velocity,true);
				}
			
			// Clearing first keeps repeated presses from stacking duplicate layers.
			mapPanel.getCanvas().clearLayers();
			
			// The grid and both point layers are added with the same -9999 argument.
			mapPanel.getCanvas().addLayer(g,-9999);
			
			mapPanel.getCanvas().addLayer(RefractionUtils.createPointLayer(LOOKUP[2]),-9999);
			mapPanel.getCanvas().addLayer(RefractionUtils.createPointLayer(LOOKUP[1]),-9999);
			// Switches the view to basemap mode before redraw, so the new layers are drawn in that
			// mode.
			mapPanel.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Basemap);
			mapPanel.getCanvas().redraw();
		}
		catch(Exception ex) {
			// If an exception is thrown inside the loop, some nodes keep their old times and the
			// map is not redrawn.
			ExceptionMonitor.add(ex);
		}
	}



	/**
	 * Strings addressed by position: entries 0, 3 and 4 go through lookup, and 1 and 2 are read
	 * directly.
	 */
	private static final String[]	LOOKUP = new String[]{	
		"mW~yK",
		"tb~yfQknMZW",
		"KZL~E$LHXL^mD<",
		"IvA~cgq#K",
		"IvA~cgq\"XQvH",
	};
	private static String lookup(int i) { return LOOKUP[i].intern(); }

}
