/*
 * Shows a map of the session's shot and receiver tables together with the locations of the stack
 * chosen in a selector, and edits those locations. The stack library is taken from the session
 * once, in the constructor. The window listens to that library, to the selector, and to click and
 * key handlers that redraw installs on the map canvas. Selector events rebuild the whole map.
 * Clicks and the remove key change the chosen StackLine in place and save it through the library,
 * whose stack events then refresh the location count and repaint the canvas.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackLine;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor of the analysis locations of the project's stacks (the stack menu's configuration item): a
 * {@link StackSelector} to choose or create a stack, and a map of the shots and receivers with the chosen stack's
 * locations. A click selects the location drawn there or places a new one; the R key removes the location under
 * the pointer. Each change is written to the stack's file at once, so that the stack panel sees it.
 */
public class StackViewWindow extends JPanel implements ApplicationFrame, GenericObjectListener.Listener, StackLibrary.Listener {

    /**
     * Compared with the key handler's keyCode; events for every other key are ignored.
     */
    public static final int REMOVE_KEY = KeyEvent.VK_R;

    protected final StackSelector selector;
    protected final MapPanel map = new MapPanel(false);
    protected final ClickEventHandler clickHandler = new ClickEventHandler(1);
    protected final KeyEventHandler keyHandler = new KeyEventHandler();
    protected final JLabel statusLabel = new JLabel(" ");
    /**
     * Null when the session had no library at construction. getSelectedLine then returns null and
     * no edit or save happens.
     */
    protected StackLibrary library;

    public StackViewWindow() {
        super(new BorderLayout());
        // Created before the try, so the final field is set even if the library lookup fails. The
        // handler treats events whose sender is this selector as a change of stack.
        selector = new StackSelector(this);
        try {
            library = RefractionSession.getInstance().getStackLibrary();
            if (library != null)
                library.addListener(this);
            add(selector, BorderLayout.NORTH);
            add(map, BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);
            clickHandler.addListener(this);
            keyHandler.addListener(this);
            // Runs last, so the first drawing already has the library, the layout and the handler
            // listeners in place.
            redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the locations of the stack chosen in the selector (null without an open project) */
    public StackLine getSelectedLine() {
        if (library == null)
            return null;
        return library.get(selector.getSelectedStack());
    }

    /** draws the stations and the chosen stack's locations again */
    public void redraw() {
        try {
            PlotCanvas canvas = map.getCanvas();
            // Layers and handlers are removed first, so repeated redraws neither duplicate layers
            // nor register the same handler twice.
            canvas.clearLayers();
            canvas.clearHandlers();
            RefractionSession session = RefractionSession.getInstance();
            if (session.shotTable() != null)
                canvas.addLayer(RefractionUtils.createLayer(RefractionSession.SHOT_TABLE, 3, Color.LIGHT_GRAY), -9999);
            if (session.receiverTable() != null)
                canvas.addLayer(RefractionUtils.createLayer(RefractionSession.RECEIVER_TABLE, 2, Color.GRAY), -9999);
            // Without a chosen line the status label keeps its previous text.
            StackLine line = getSelectedLine();
            if (line != null) {
                canvas.addLayer(line, -9998);
                statusLabel.setText(line.size() + " locations");
            }
            canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
            canvas.addHandler(clickHandler);
            canvas.addHandler(keyHandler);
            // resetView runs after the layers are added, so the view is fitted to the stations and
            // locations just drawn.
            canvas.resetView();
            canvas.redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            // A change of stack only redraws and saves nothing.
            if (sender == selector) {
                redraw();
                return;
            }
            StackLine line = getSelectedLine();
            if (line == null)
                return;
            if (sender == clickHandler) {
                // The file is written only when selectAt reports true for the click.
                if (line.selectAt(clickHandler.pixelX, clickHandler.pixelY))
                    library.save(selector.getSelectedStack());
            } else if (sender == keyHandler && keyHandler.keyCode == REMOVE_KEY) {
                // Removal is followed by a save every time, whether or not a location lay under
                // the pointer.
                line.removePoint(keyHandler.pixelX, keyHandler.pixelY);
                library.save(selector.getSelectedStack());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onStackEvent(String stackName, StackLibrary.StackEvent event) {
        // The stack name and event kind are not used: the count shown is always that of the chosen
        // stack, and the canvas is redrawn without rebuilding its layers.
        try {
            StackLine line = getSelectedLine();
            if (line != null)
                statusLabel.setText(line.size() + " locations");
            map.getCanvas().redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getTitle() {
        return "Stack locations";
    }

    @Override
    public String getSubtitle() {
        return "Analysis locations of the project's stacks";
    }

    @Override
    public String getDescription() {
        return "Choose or create a stack and place its analysis locations on the map: click to select or add a location, R removes the one under the pointer.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
