package com.BrasaLin.Windows.Refraction.GLI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliAction;
import com.BrasaLin.Action.Refraction.HybridGliDt.NewModelAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliShiftCalculator;
import com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.GLI.GliMenu;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;
import com.BrasaLin.Windows.Refraction.HybridGliDt.BasemapSplitPane;
import com.BrasaLin.Windows.Refraction.HybridGliDt.HybridGliMenu;

/**
 * Jobs 26 and 27 as the main frame joins them, on a line of 41 stations (from x = 1000, 25 m apart, 100 m high, no
 * traces to snap a location to) over a weathering
 * layer of 800 m/s, 30 m thick, on a 2400 m/s refractor: the GLI menu opens the GLI panel; in the GLI window a
 * location is chosen and the two branches are swept on the time-offset display; the saved model gives every
 * station its static (30/800 + 70/2400 s). The hybrid menu opens the basemap window; a hybrid model made from the
 * GLI models grids velocity and thickness maps and gives the same statics.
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
        for (int s = 1; s <= 41; s++)
            for (String table : new String[] { "shots", "receivers" })
                session.getDatabase().executeUpdate("INSERT INTO " + table + " (station, x, y, elevation) VALUES ("
                        + s + ", " + (1000.0 + 25.0 * (s - 1)) + ", 0, " + ELEVATION + ")");
        session.refresh();

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        GliMenu gliMenu = menu(frame[0].getJMenuBar(), GliMenu.class);
        assertNotNull(gliMenu, "the main frame has the GLI menu");
        JMenuItem gliItem = firstItem(frame[0], gliMenu);
        SwingUtilities.invokeAndWait(gliItem::doClick);
        GliModelPanel[] panel = new GliModelPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), GliModelPanel.class));
        assertNotNull(panel[0], "the GLI panel is shown");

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

        NewModelAction create = new NewModelAction();
        create.parameters.string_put(NewModelAction.KEY_NAME, "hybrid1");
        assertTrue(create.execute(null), create.failureReason);
        assertTrue(new File(session.getDataDirectory() + "hybrid1").isDirectory());
        HybridShiftApplier applier = session.getHybridShiftApplier();
        assertEquals("hybrid1", applier.getPreferredSelection());
        assertEquals(4, applier.createMap("hybrid1", 0.0));
        assertEquals(V1, applier.findMap(HybridShiftApplier.VELOCITY_MAP + 2).interpolate(1500.0, 0.0), 1.0);
        assertEquals(H, applier.findMap(HybridShiftApplier.WEATHERING_MAP).interpolate(1500.0, 0.0), 0.1);
        applier.createMap("hybrid1", 20.0);   // the weathering depth limited to 20 m
        assertEquals(20.0, applier.findMap(HybridShiftApplier.WEATHERING_MAP).interpolate(1500.0, 0.0), 0.01);

        HybridGliAction statics = new HybridGliAction();
        assertTrue(statics.execute(null), statics.failureReason);
        assertEquals(82, statics.stationCount);
        assertEquals(expected, staticAt(session.receiverTable(), 5), 0.5);
    }

    static JMenuItem firstItem(MainFrame frame, Object listener) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            for (Component item : frame.getJMenuBar().getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem && java.util.Arrays.asList(((JMenuItem) item).getActionListeners()).contains(listener))
                    return (JMenuItem) item;
        return null;
    }
}
