/*
 * Keeps the chosen seismic line in step across a combo box, a clickable map and a listener. reload
 * rebuilds the combo from the session's SeismicStack and redraws the map with the stack and the
 * click handler; select then sets the combo, the status text and selected. select broadcasts only
 * when the line differs from the previous one. The filling flag makes the combo's own action
 * events be ignored while code changes its items or selection. Map clicks arrive through
 * handleGenericObjectListener and either choose the nearest line or, after New line, collect two
 * ends and build a line with ModelRunDialog.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SeismicStack;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Stack.ModelRunDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The seismic lines of the open project ({@link RefractionSession#getStack()}) for the semblance profile: a list and a
 * map of the lines. The chosen line is the profile's data ({@link #getSeismicData()}); choosing one (in the list or
 * by a click on the map near it) tells the listener given at construction, with this panel as sender.
 * <p>
 * "New line": the next two clicks on the map are the line's ends; the line is then built by the
 * {@link ModelRunDialog} and chosen.
 */
public class StackLinePanel extends JPanel implements ActionListener, GenericObjectListener.Listener {

    /**
     * Carries changes of the chosen line to the owner passed to the constructor.
     */
    protected final GenericObjectListener listener = new GenericObjectListener();
    protected final JComboBox<String> lineCombo = new JComboBox<String>();
    protected final JButton newButton = new JButton("New line");
    protected final JButton reloadButton = new JButton("Reload");
    protected final JLabel statusLabel = new JLabel(" ");
    protected final MapPanel mapPanel;
    protected final ClickEventHandler clickHandler = new ClickEventHandler(1);

    protected SeismicLine selected;
    /** ends clicked for a new line: empty when not drawing, else the first end (x, y) */
    protected final ArrayList<double[]> newLineEnds = new ArrayList<double[]>();
    /**
     * True from the New line button until the second end is clicked; clicks in this state add ends
     * instead of choosing lines.
     */
    protected boolean drawing = false;
    /**
     * Set while code fills the combo or sets its selection, so actionPerformed ignores the events
     * this fires.
     */
    protected boolean filling = false;

    /**
     * @param showToolBar whether the map shows its tool bar
     * @param owner       told (sender this panel) when the chosen line changes; may be null
     * @param lineIndex   the line chosen at first (when the project has that many lines)
     */
    public StackLinePanel(boolean showToolBar, GenericObjectListener.Listener owner, int lineIndex) {
        super(new BorderLayout(3, 3));
        // Assigned outside the try so the final field is always set, even if the rest of the setup
        // throws.
        mapPanel = new MapPanel(showToolBar);
        try {
            if (owner != null)
                listener.addListener(owner);
            JPanel top = new JPanel(new BorderLayout(3, 3));
            top.add(lineCombo, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            buttons.add(newButton);
            buttons.add(reloadButton);
            top.add(buttons, BorderLayout.EAST);
            top.add(statusLabel, BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
            add(mapPanel, BorderLayout.CENTER);
            lineCombo.addActionListener(this);
            newButton.addActionListener(this);
            reloadButton.addActionListener(this);
            clickHandler.addListener(this);
            // The owner is registered before this first reload, so it is told of the initial line
            // when one is chosen.
            reload(lineIndex);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** the chosen line, null when the project has none */
    public SeismicLine getSeismicData() {
        return selected;
    }

    /** the project's lines, null without an open project */
    protected SeismicStack lines() throws Exception {
        return RefractionSession.getInstance().getStack();
    }

    /** reads the project's lines again and chooses the one at index (or none) */
    public void reload(int index) {
        try {
            SeismicStack stack = lines();
            // removeAllItems and addItem fire combo action events; filling makes actionPerformed
            // ignore them.
            filling = true;
            lineCombo.removeAllItems();
            if (stack != null) {
                // The stack re-reads its lines before the names are listed, so the combo shows the
                // project's current lines.
                stack.reload();
                for (int k = 0; k < stack.lineCount(); k++)
                    lineCombo.addItem(stack.getLine(k).getName());
            }
            filling = false;
            // An index outside the stack, including -1, chooses no line.
            SeismicLine line = stack != null && index >= 0 && index < stack.lineCount() ? stack.getLine(index) : null;
            redrawMap(stack);
            select(line);
        } catch (Exception ex) {
            // Reset here as well, so a failure while filling does not leave the combo ignoring
            // later user choices.
            filling = false;
            ExceptionMonitor.add(ex);
        }
    }

    /** chooses the line (null: none) and tells the listener when it changed */
    public void select(SeismicLine line) {
        try {
            SeismicStack stack = lines();
            // The line is found by identity; a line not in the stack leaves the index at -1, which
            // clears the combo's selection.
            int index = -1;
            if (stack != null && line != null)
                for (int k = 0; k < stack.lineCount(); k++)
                    if (stack.getLine(k) == line)
                        index = k;
            filling = true;
            lineCombo.setSelectedIndex(index);
            filling = false;
            statusLabel.setText(line == null ? "No line chosen" : line.getName() + ": " + line.getStationCount() + " stations");
            // Compared by reference: choosing the same line again updates the combo and the status
            // but broadcasts nothing.
            boolean changed = line != selected;
            selected = line;
            if (changed)
                listener.broadcast(this, line);
        } catch (Exception ex) {
            filling = false;
            ExceptionMonitor.add(ex);
        }
    }

    protected void redrawMap(SeismicStack stack) {
        PlotCanvas canvas = mapPanel.getCanvas();
        canvas.clearLayers();
        // Clearing the handlers also removes the click handler, so it is added back on every
        // redraw.
        canvas.clearHandlers();
        canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
        if (stack != null)
            canvas.addLayer(stack, 0);
        canvas.addHandler(clickHandler);
        canvas.resetView();
        canvas.redraw();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == lineCombo) {
                // Selection changes made by reload or select are ignored here; only user choices
                // go on to select.
                if (filling)
                    return;
                SeismicStack stack = lines();
                int index = lineCombo.getSelectedIndex();
                select(stack != null && index >= 0 ? stack.getLine(index) : null);
            } else if (event.getSource() == reloadButton) {
                // Keeps the current position, or the first line when nothing is chosen (-1 becomes
                // 0).
                reload(Math.max(0, lineCombo.getSelectedIndex()));
            } else if (event.getSource() == newButton) {
                // Starts a new drawing; any end clicked earlier is forgotten.
                drawing = true;
                newLineEnds.clear();
                statusLabel.setText("Click the first end of the new line");
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** a click on the map: an end of a new line while drawing, else the choice of the nearest line */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            // Only events from this panel's click handler are handled; the click's world
            // coordinates are read from the handler's fields.
            if (sender != clickHandler)
                return;
            clicked(clickHandler.worldX, clickHandler.worldY);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** what a click at world (x, y) does */
    public void clicked(double x, double y) throws Exception {
        if (!drawing) {
            SeismicStack stack = lines();
            if (stack != null)
                select(stack.findNearest(x, y));
            return;
        }
        newLineEnds.add(new double[] { x, y });
        // After the first end only the prompt changes; the line is built at the second click.
        if (newLineEnds.size() < 2) {
            statusLabel.setText("Click the second end of the new line");
            return;
        }
        drawing = false;
        double[] a = newLineEnds.get(0), b = newLineEnds.get(1);
        // The ends are cleared and drawing is already off before the dialog runs, so a failure in
        // the dialog leaves no half-drawn line.
        newLineEnds.clear();
        // The two ends go to the dialog, and its result is read as soon as the constructor
        // returns; the remaining arguments are passed as false, 0 and 0.
        ModelRunDialog dialog = new ModelRunDialog(a[0], a[1], b[0], b[1], false, 0, 0);
        SeismicLine made = dialog.result;
        // reload(-1) first clears the selection, which broadcasts null if a line was chosen; the
        // new line is then chosen by looking up its path by name, so the listener sees null and
        // then the new line.
        SeismicStack stack = lines();
        reload(-1);
        if (made != null && stack != null)
            select(stack.findByName(made.getPath()));
    }
}
