/*
 * Shows the session's VNS velocity model on a map and computes station delays from it. showDepth
 * loads the function at every model cell, takes its velocity at the depth in the field, and draws
 * the result as one map layer. A click on the map lists the full velocity function at that point.
 * forwardModel turns the model into per-station delays and writes them into the shot and receiver
 * tables. computeAt changes shared state in the model (velocity and axis), so each read must
 * follow its own computeAt call.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;
import com.BrasaLin.Refraction.Tomography.VNS.TomographyModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;

/**
 * The VNS velocity model of the project and its forward modelling: the map shows the model's velocity at a chosen
 * depth below the surface, a click lists the velocity function there, and "Forward model" computes each station's
 * delay (vertical time to the refractor through the model) into the column {@link #DELAY_COLUMN} of the shot and
 * receiver tables.
 */
@SuppressWarnings("serial")
public class ForwardModelPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener,
        ApplicationFrame {

    /**
     * Added to a table the first time that table is written and reused after that.
     */
    public static final String DELAY_COLUMN = "vns_delay";

    protected final JTextField depthField = new JTextField("10", 6);
    protected final JButton showButton = new JButton("Show");
    protected final JButton forwardButton = new JButton("Forward model");
    protected final JLabel statusLabel = new JLabel(" ");
    protected final JTextArea functionText = new JTextArea(16, 24);
    protected final MapPanel mapPanel = new MapPanel(true);
    /**
     * Sends the world coordinates of each click to handleGenericObjectListener.
     */
    protected final ClickEventHandler click = new ClickEventHandler(1);

    @Override
    public String getTitle() {
        return "VNS model";
    }

    @Override
    public String getSubtitle() {
        return "Near-surface velocity model and forward modelling";
    }

    @Override
    public String getDescription() {
        return "The VNS velocity model at a depth, its velocity functions and the station delays it gives.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    public ForwardModelPanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            JPanel left = new JPanel(new BorderLayout());
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
            controls.add(new JLabel("Depth"));
            controls.add(depthField);
            controls.add(showButton);
            controls.add(forwardButton);
            left.add(controls, BorderLayout.NORTH);
            functionText.setEditable(false);
            left.add(new JScrollPane(functionText), BorderLayout.CENTER);
            left.add(statusLabel, BorderLayout.SOUTH);
            setLeftComponent(left);
            setRightComponent(mapPanel);
            showButton.addActionListener(this);
            depthField.addActionListener(this);
            forwardButton.addActionListener(this);
            click.addListener(this);
            mapPanel.getCanvas().addHandler(click);
            // Draws the first map at the field's initial depth.
            showDepth();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the map of the model's velocity at the depth of the depth field; the number of cells drawn */
    public int showDepth() {
        // Old layers are cleared even when there is no model, so an earlier map is not left on
        // screen.
        mapPanel.getCanvas().clearLayers();
        RefractionModel model = RefractionSession.getInstance().currentModel();
        if (model == null) {
            statusLabel.setText("No VNS model: make GLI models or pick profiles first");
            mapPanel.getCanvas().redraw();
            return 0;
        }
        double depth = Tools_Widget.extractDouble(depthField, 10.0, 0.0, 100000.0);
        Guard map = RefractionSession.getInstance().createGuard();
        int cells = 0;
        for (int r = 0; r < model.rowCount(); r++)
            for (int c = 0; c < model.columnCount(); c++) {
                // Loads this cell's function into the model; velocityAtDepth reads it on the next
                // line, so the order matters.
                model.computeAt(model.cellX(c), model.cellY(r), false, true, true, false);
                map.addPoint(model.cellX(c), model.cellY(r), velocityAtDepth(model, depth), 1f);
                cells++;
            }
        mapPanel.getCanvas().addLayer(map, 0);
        mapPanel.setTitle("Velocity at " + depth);
        mapPanel.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Basemap);
        mapPanel.getCanvas().redraw();
        statusLabel.setText(model.rowCount() + " x " + model.columnCount() + " cells");
        return cells;
    }

    /** the velocity of the model's current function ({@link RefractionModel#velocity}) at a depth below its datum */
    protected static float velocityAtDepth(RefractionModel model, double depth) {
        float[] offsets = model.getOffsets();
        int k = 0;
        // Moves to the last offset at or above the depth: offsets 0, 5, 10, 20 with depth 12 give
        // k 2. A depth above the second offset stays at k 0.
        while (k + 1 < offsets.length && offsets[k + 1] <= depth)
            k++;
        // Gives 0 when the function has fewer samples than k.
        return model.velocity.length > k ? model.velocity[k] : 0f;
    }

    /** lists the velocity function of the model at a location */
    public String describeAt(double x, double y) {
        RefractionModel model = RefractionSession.getInstance().currentModel();
        if (model == null)
            return "";
        // Loads the function at the clicked point; each output line holds offset, axis and
        // velocity separated by tabs.
        model.computeAt(x, y, true, true, true, false);
        StringBuilder out = new StringBuilder("x " + Math.round(x) + "  y " + Math.round(y) + "\n");
        float[] offsets = model.getOffsets();
        for (int k = 0; k < offsets.length; k++)
            out.append(offsets[k]).append('\t').append(model.axis[k]).append('\t').append(model.velocity[k])
                    .append('\n');
        return out.toString();
    }

    /**
     * Writes each station's delay through the model into {@link #DELAY_COLUMN} of the shot and receiver tables;
     * the number of stations written.
     */
    public int forwardModel() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        RefractionModel model = session.currentModel();
        if (model == null)
            return 0;
        // Delays for both tables are computed in one pass, using the same station columns as the
        // writes below.
        TomographyModel delays = TomographyModel.fromModel(model, session.shotTable(), session.receiverTable(),
                RefractionSession.STATION_COLUMNS);
        // The count includes only rows whose station had a delay.
        int written = write(session.shotTable(), delays.shotItems) + write(session.receiverTable(), delays.receiverItems);
        statusLabel.setText(written + " station delays written");
        return written;
    }

    protected int write(Table_Abstract table, com.SoldeBex.Map.HashMap_Integers<TomographyModel.Item> items)
            throws Exception {
        if (table == null)
            return 0;
        int station = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        if (station < 0)
            return 0;
        // column_append returns the index of the new column.
        int column = table.column_exists(DELAY_COLUMN) ? table.column_indexOfColumn(DELAY_COLUMN)
                : table.column_append(DELAY_COLUMN, DataType.Double);
        int written = 0;
        for (int row = 0; row < table.row_count(); row++) {
            // Rows whose station has no item keep whatever value their delay column already held.
            TomographyModel.Item item = items.get(table.getInt(row, station));
            if (item == null)
                continue;
            table.putDouble(row, column, item.delay);
            written++;
        }
        // The session's table registry is told about the change only after all rows have been
        // written.
        RefractionSession.getInstance().getTables().tableChanged(table, DELAY_COLUMN);
        return written;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Pressing Enter in the depth field redraws the map just as the Show button does.
            if (event.getSource() == showButton || event.getSource() == depthField)
                showDepth();
            else if (event.getSource() == forwardButton)
                forwardModel();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (sender == click)
                functionText.setText(describeAt(click.worldX, click.worldY));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
