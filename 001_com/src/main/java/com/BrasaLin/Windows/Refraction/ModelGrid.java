/*
 * Shows the open project's shot and receiver tables as two point layers on a map panel in basemap
 * mode. The constructor styles the layers, draws once and registers with the Messenger. After
 * that, each TraceTableReloaded message calls reload, which clears the canvas and adds back
 * whichever tables the session holds now. open puts the same panel into a frame that hides on
 * close, so reopening reuses it.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The geometry of the open project as a map: the receivers and the shots at their x/y positions (same scale on
 * both axes). Shown by the component host by class name, or in a window of its own through {@link #open()} (the
 * geometry button of the trace-table widget). It draws the tables again when the project is opened, reloaded or
 * refreshed.
 */
public class ModelGrid extends MapPanel implements ApplicationFrame, Messenger.Listener {

    /**
     * Kept for the panel's lifetime; reload only swaps their tables, so the symbols and colors set
     * in the constructor persist.
     */
    protected final PointLayer receiverLayer = new PointLayer();
    protected final PointLayer shotLayer = new PointLayer();
    /**
     * Null until the first open.
     */
    protected JFrame window;

    public ModelGrid() {
        super(true);
        try {
            receiverLayer.symbol = Java2D_PointSymbol.FilledSquare;
            receiverLayer.color = new Color(0, 110, 200);
            receiverLayer.drawLabels = false;
            receiverLayer.setName("receivers");
            shotLayer.symbol = Java2D_PointSymbol.FilledOval;
            shotLayer.color = new Color(200, 40, 40);
            shotLayer.drawLabels = false;
            shotLayer.setName("shots");
            setXAxisLabel("x");
            setYAxisLabel("y");
            // The first draw runs before the listener is added. If the styling throws, the panel
            // is never registered and does not redraw on messages.
            reload();
            Messenger.singleton().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** draws the shot and receiver tables of the open project again */
    public void reload() {
        try {
            RefractionSession session = RefractionSession.getInstance();
            Table_Abstract receivers = session.receiverTable();
            Table_Abstract shots = session.shotTable();
            PlotCanvas canvas = getCanvas();
            // Cleared first so that a table the current project lacks does not stay drawn from an
            // earlier one.
            canvas.clearLayers();
            canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
            // A null table is skipped, so with no open project the map is empty and the status
            // reads "0 shots, 0 receivers".
            if (receivers != null) {
                receiverLayer.setTable(receivers);
                // Receivers are added before shots, with the same order value.
                canvas.addLayer(receiverLayer, -9999);
            }
            if (shots != null) {
                shotLayer.setTable(shots);
                canvas.addLayer(shotLayer, -9999);
            }
            setSubtitle(session.getProjectName());
            setStatus((shots == null ? 0 : shots.row_count()) + " shots, "
                    + (receivers == null ? 0 : receivers.row_count()) + " receivers");
            // The view is reset after the layers are in place, so it is computed from the newly
            // added tables.
            canvas.resetView();
            canvas.redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** shows the map in its own window (made on the first call, brought to the front after) */
    public void open() {
        try {
            // The frame is made once. HIDE_ON_CLOSE keeps the frame and this panel for the next
            // open.
            if (window == null) {
                window = new JFrame(getTitle());
                window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                window.getContentPane().add(this);
                window.setSize(900, 700);
                window.setLocationRelativeTo(null);
            }
            // Drawn again on every open, so the map shows the current project even without a
            // reload message.
            reload();
            window.setVisible(true);
            window.toFront();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object argument0, Object argument1) {
        // Every other message is ignored.
        if (message == Messenger.Message.TraceTableReloaded)
            reload();
    }

    @Override
    public String getTitle() {
        return "Project geometry";
    }

    @Override
    public String getSubtitle() {
        return "Shots and receivers of the open project";
    }

    @Override
    public String getDescription() {
        return "Map of the shot and receiver positions of the open refraction project.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
