package com.BrasaLin.Windows.Refraction.GLI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.GLI.GliStaticsTest;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliModelSet;
import com.BrasaLin.Refraction.GLI.GliShiftCalculator;
import com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.GLI.GliMenu;
import com.BrasaLin.Windows.Java2D.ChartRenderer;
import com.BrasaLin.Windows.Java2D.LayerEntry;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;
import com.BrasaLin.Windows.Refraction.HybridGliDt.BasemapSplitPane;
import com.BrasaLin.Windows.Refraction.HybridGliDt.HybridGliMenu;
import com.BrasaLin.Windows.Action.TaskDialog;
import com.BrasaLin.Windows.Action.TaskDialogCloser;
import com.BrasaLin.Windows.Shared.InputFormDialog;

/**
 * As the main frame joins them, on a line of 41 stations (from x = 1000, 25 m apart, 100 m high, no
 * traces to snap a location to) over a weathering layer of 800 m/s, 30 m thick, on a 2400 m/s refractor: the GLI
 * menu opens the GLI panel; in the GLI window a location is chosen and the two branches are swept on the
 * time-offset display; the saved model gives every station its static (30/800 + 70/2400 s). The hybrid menu opens
 * the basemap window; its "new" makes a hybrid model from the GLI models, and the window's create makes another
 * whose velocity and thickness maps give the same statics.
 */
public class GliWindowJobTest {

    static final double V0 = 800.0, V1 = 2400.0, H = 30.0, ELEVATION = 100.0;

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T inner = find((Container) c, type);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    static <T> T menu(JMenuBar bar, Class<T> type) {
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (Component item : bar.getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem)
                    for (ActionListener l : ((JMenuItem) item).getActionListeners())
                        if (type.isInstance(l))
                            return type.cast(l);
        return null;
    }

    static void sweep(GLIDialog dialog, double offset1, double time1, double offset2, double time2) {
        InputEvent press = new InputEvent(EventType.MousePressed, 0, 0, null);
        press.logicalX = offset1;
        press.logicalY = time1;
        dialog.sweep.handleEvent(press);
        for (EventType type : new EventType[] { EventType.MouseDragged, EventType.MouseReleased }) {
            InputEvent e = new InputEvent(type, 0, 0, null);
            e.logicalX = offset2;
            e.logicalY = time2;
            dialog.sweep.handleEvent(e);
        }
    }

    static double staticAt(Table_Abstract table, int row) throws Exception {
        return table.getDouble(row, table.column_indexOfColumn(GliShiftCalculator.STATIC_COLUMN));
    }

    @Test
    public void gliAndHybridWindowsComputeTheStatics() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("gli_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("gli_window"));
        GliStaticsTest.stationLine(session, 41, 1000.0, 25.0, ELEVATION);

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        GliMenu gliMenu = menu(frame[0].getJMenuBar(), GliMenu.class);
        assertNotNull(gliMenu, "the main frame has the GLI menu");
        JMenuItem gliItem = firstItem(frame[0], gliMenu);
        SwingUtilities.invokeAndWait(gliItem::doClick);
        GliModelPanel[] panel = new GliModelPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), GliModelPanel.class));
        assertNotNull(panel[0], "the GLI panel is shown");
        // its untouched station style leaves the plot's station points at the size their layer draws them with
        java.lang.reflect.Field renderer = PlotCanvas.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        int stationLayers = 0;
        for (LayerEntry entry : ((ChartRenderer) renderer.get(panel[0].plotView.getCanvas())).getLayers())
            if (entry.source instanceof PointLayer) {
                assertEquals(new PointLayer().symbolSize, ((PointLayer) entry.source).symbolSize);
                stationLayers++;
            }
        assertEquals(2, stationLayers);

        // the GLI window (opened by the panel's load after the layer count): a location, then the two branches
        GLIDialog[] dialog = new GLIDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new GLIDialog();
            // the input panel stops at a hidden format string (fold choices) before it makes its click handler
            if (dialog[0].click == null)
                dialog[0].click = new com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler(1);
            dialog[0].click.worldX = 1500.0;
            dialog[0].click.worldY = 0.0;
            dialog[0].selectLocation();
        });
        GliModel model = session.getGliModels().getActiveModel();
        assertNotNull(model, "a model at the chosen location");
        double intercept = 2000.0 * H * Math.sqrt(1.0 / (V0 * V0) - 1.0 / (V1 * V1));
        SwingUtilities.invokeAndWait(() -> {
            sweep(dialog[0], 100.0, 1000.0 * 100.0 / V0, 900.0, 1000.0 * 900.0 / V0);
            sweep(dialog[0], 300.0, intercept + 1000.0 * 300.0 / V1, 900.0, intercept + 1000.0 * 900.0 / V1);
        });
        assertEquals(2, model.getBranches().size());
        assertEquals(V0, model.velocities()[0], 1.0);
        assertEquals(V1, model.velocities()[1], 1.0);
        assertEquals(H, model.thicknesses()[0], 0.1);

        SwingUtilities.invokeAndWait(() -> {
            dialog[0].nameField.setText("swept");
            dialog[0].saveModel();
        });
        assertTrue(dialog[0].modelsChanged);
        GliShiftCalculator calculator = session.getGliModel();
        assertEquals("swept", calculator.getName());
        SwingUtilities.invokeAndWait(panel[0].startButton::doClick);   // the panel's start: statics in the background
        assertEquals(82, calculator.join());
        double expected = 1000.0 * (H / V0 + (ELEVATION - H) / V1);
        assertEquals(expected, staticAt(session.shotTable(), 20), 0.5);

        // hybrid GLI: the basemap window, a new hybrid model from the GLI models, its maps and statics
        HybridGliMenu hybridMenu = menu(frame[0].getJMenuBar(), HybridGliMenu.class);
        assertNotNull(hybridMenu, "the main frame has the hybrid GLI menu");
        JMenuItem componentItem = firstItem(frame[0], hybridMenu);   // the first item: the basemap window
        SwingUtilities.invokeAndWait(componentItem::doClick);
        BasemapSplitPane[] pane = new BasemapSplitPane[1];
        SwingUtilities.invokeAndWait(() -> pane[0] = find(frame[0].getContentPane(), BasemapSplitPane.class));
        assertNotNull(pane[0], "the basemap window is shown");

        // the menu's "new": the name asked for becomes a model folder with a copy of the GLI models
        SwingUtilities.invokeLater(items(frame[0], hybridMenu).get(1)::doClick);
        JOptionPane prompt = await(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> {
            prompt.setInputValue("hybrid1");
            prompt.setValue(JOptionPane.OK_OPTION);
        });
        HybridShiftApplier applier = session.getHybridShiftApplier();
        awaitTasks();
        assertTrue(new File(session.getDataDirectory() + "hybrid1", GliModelSet.FILE_NAME).isFile());
        assertEquals("hybrid1", applier.getPreferredSelection());

        // the pane's create: a new model's folder, its maps (velocities, thickness, weathering depth) and statics
        Table_Abstract receivers = session.receiverTable();
        receivers.putDouble(5, receivers.column_indexOfColumn(GliShiftCalculator.STATIC_COLUMN), 0.0);
        java.lang.reflect.Field create = BasemapSplitPane.class.getDeclaredField("createButton");
        create.setAccessible(true);
        JButton createButton = (JButton) create.get(pane[0]);
        SwingUtilities.invokeLater(createButton::doClick);
        InputFormDialog form = await(InputFormDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            try {
                form.setFieldText(0, "hybrid2");
                form.setFieldText(1, "1000");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            find(form.getContentPane(), JButton.class).doClick();
        });
        awaitTasks();
        assertTrue(new File(session.getDataDirectory() + "hybrid2", GliModelSet.FILE_NAME).isFile());
        assertEquals(4, applier.getMapNames().size());
        assertEquals(V1, applier.findMap(HybridShiftApplier.VELOCITY_MAP + 2).interpolate(1500.0, 0.0), 1.0);
        assertEquals(H, applier.findMap(HybridShiftApplier.WEATHERING_MAP).interpolate(1500.0, 0.0), 0.1);
        assertEquals(expected, staticAt(receivers, 5), 0.5);

        applier.createMap("hybrid1", 20.0);   // the weathering depth limited to 20 m
        assertEquals(20.0, applier.findMap(HybridShiftApplier.WEATHERING_MAP).interpolate(1500.0, 0.0), 0.01);
    }

    /** the dialog of that kind (or holding a component of that kind) once it shows */
    static <T> T await(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog) {
                    if (type.isInstance(w))
                        return type.cast(w);
                    T inner = find(((JDialog) w).getContentPane(), type);
                    if (inner != null)
                        return inner;
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** waits until the actions run through the session have finished, and closes their progress dialogs */
    static void awaitTasks() throws Exception {
        try (TaskDialogCloser closer = new TaskDialogCloser()) {
            Thread.sleep(200);
            for (int i = 0; i < 400; i++) {
                boolean running = false;
                for (Window w : Window.getWindows())
                    running |= w.isShowing() && w instanceof TaskDialog;
                if (!running)
                    return;
                Thread.sleep(50);
            }
            throw new AssertionError("an action still runs");
        }
    }

    static java.util.List<JMenuItem> items(MainFrame frame, Object listener) {
        java.util.List<JMenuItem> found = new java.util.ArrayList<>();
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            for (Component item : frame.getJMenuBar().getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem && java.util.Arrays.asList(((JMenuItem) item).getActionListeners()).contains(listener))
                    found.add((JMenuItem) item);
        return found;
    }

    static JMenuItem firstItem(MainFrame frame, Object listener) {
        return items(frame, listener).get(0);
    }
}
