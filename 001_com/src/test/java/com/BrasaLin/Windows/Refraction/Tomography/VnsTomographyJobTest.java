/*
 * Runs the VNS workflow through the main frame. A new project gets a station line, and the four
 * VNS menu items are found through their TomographyMenu listeners; the first three open windows in
 * the frame. A two-branch profile is swept with synthetic mouse events and then drives the VNS
 * model, its forward modelling into the shot table and an eikonal velocity grid. Finally the
 * fourth item's SEG-Y export is walked through its chooser, choice dialog and range form, each
 * modal, by polling for shown dialogs from the test thread.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.GLI.GliStaticsTest;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.Shared.ButtonChoiceDialog;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.ForwardModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TomographyMenu;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TraceHeaderUpdater;

/**
 * As the main frame joins it, on a line of 21 stations (50 m apart, 100 m high): the VNS menu opens the
 * model window, the trace header updater and the interactive tomography window; there a profile is picked (800 m/s
 * over 2400 m/s below 30 m), the VNS model is made from it and forward modelled (each station's delay is the
 * vertical time to the refractor, 30 m at 800 m/s), and the eikonal grid made from it has those velocities.
 */
public class VnsTomographyJobTest {

    /**
     * Top-layer velocity and refractor velocity (m/s) and layer thickness (m), shared by the
     * synthetic picks and the expected results.
     */
    static final double V0 = 800.0, V1 = 2400.0, H = 30.0;

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Depth-first component search that returns the first match or null; used both on the frame
     * and inside dialogs.
     */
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

    /**
     * Feeds the panel's mouse handler a press at the first point, then a drag and a release at the
     * second. Logical coordinates (offset, time in ms) are set directly, so no screen transform is
     * involved.
     */
    static void sweep(InteractiveTomographyPanel panel, double offset1, double time1, double offset2, double time2) {
        InputEvent press = new InputEvent(EventType.MousePressed, 0, 0, null);
        press.logicalX = offset1;
        press.logicalY = time1;
        panel.mouseHandler.handleEvent(press);
        for (EventType type : new EventType[] { EventType.MouseDragged, EventType.MouseReleased }) {
            InputEvent e = new InputEvent(type, 0, 0, null);
            e.logicalX = offset2;
            e.logicalY = time2;
            panel.mouseHandler.handleEvent(e);
        }
    }

    @Test
    public void vnsMenuWindowsPickAProfileAndModelIt() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("vns_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("vns_window"));
        GliStaticsTest.stationLine(session, 21, 0.0, 50.0, 100.0);

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();
        // Every item with a TomographyMenu listener is collected in menu order; the first three
        // open windows and the last is the export.
        ArrayList<JMenuItem> items = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (Component item : bar.getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem)
                    for (ActionListener l : ((JMenuItem) item).getActionListeners())
                        if (l instanceof TomographyMenu)
                            items.add((JMenuItem) item);
        assertEquals(4, items.size(), "the VNS tomography menu: its three windows and the SEG-Y export");
        // Each click runs to its end on the event thread before the next one starts.
        for (JMenuItem item : items.subList(0, 3))
            SwingUtilities.invokeAndWait(item::doClick);
        ForwardModelPanel[] model = new ForwardModelPanel[1];
        TraceHeaderUpdater[] updater = new TraceHeaderUpdater[1];
        InteractiveTomographyPanel[] panel = new InteractiveTomographyPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            model[0] = find(frame[0].getContentPane(), ForwardModelPanel.class);
            updater[0] = find(frame[0].getContentPane(), TraceHeaderUpdater.class);
            panel[0] = find(frame[0].getContentPane(), InteractiveTomographyPanel.class);
        });
        assertNotNull(model[0], "the VNS model window is shown");
        assertNotNull(updater[0], "the trace header updater is shown");
        assertNotNull(panel[0], "the interactive tomography window is shown");

        // a profile at x = 500 (surface 100 m): the two branches swept on the gather display, then committed
        InteractiveProfileModel profiles = session.getProfileModel();
        // Selects or adds the profile position that the following sweeps are picked on.
        profiles.selectOrAdd(500.0, 0.0, 100.0, 50.0);
        // Two-layer intercept in ms: 2·30·sqrt(1/800² - 1/2400²) s ≈ 0.07071 s, that is 70.71 ms.
        double intercept = 2000.0 * H * Math.sqrt(1.0 / (V0 * V0) - 1.0 / (V1 * V1));
        SwingUtilities.invokeAndWait(() -> {
            // Direct branch from 100 m at 125 ms to 900 m at 1125 ms; refracted branch from 300 m
            // at 70.71 + 125 = 195.71 ms to 900 m at 70.71 + 375 = 445.71 ms.
            sweep(panel[0], 100.0, 1000.0 * 100.0 / V0, 900.0, 1000.0 * 900.0 / V0);
            sweep(panel[0], 300.0, intercept + 1000.0 * 300.0 / V1, 900.0, intercept + 1000.0 * 900.0 / V1);
        });
        assertEquals(1, profiles.countValid());
        assertEquals(2, profiles.getSelected().getDegree());

        SwingUtilities.invokeAndWait(() -> panel[0].runVnsModel());
        RefractionModel vns = session.currentModel();
        assertNotNull(vns);
        // Evaluated at 50 m down, 20 m below the refractor, where the asserted travel time is
        // 1000/2400 ≈ 0.4167, the refractor's slowness in ms per metre.
        vns.evaluate(250.0, 0.0, 100.0 - 50.0, true, true);
        assertEquals(1000.0 / V1, vns.travelTime, 1e-3);
        assertEquals(42, model[0].forwardModel());
        Table_Abstract shots = session.shotTable();
        // Station delay: 30 m at 800 m/s is 37.5 ms, read from the shot table's delay column
        // within 0.2 ms.
        assertEquals(1000.0 * H / V0, shots.getDouble(3, shots.column_indexOfColumn(ForwardModelPanel.DELAY_COLUMN)),
                0.2);

        SwingUtilities.invokeAndWait(() -> panel[0].runEikonalModel());
        float[][][] velocity = session.getSolver().getGrid().getField(com.BrasaLin.WaveEquation.SweepSolver.VELOCITY);
        com.BrasaLin.WaveEquation.ModelGrid grid = session.getSolver().getGrid();
        int top = grid.getSizeY() - 1;   // the surface cell (100 m)
        // Column of the picked position: its offset from the grid's origin divided by the spacing,
        // rounded to the nearest cell.
        int i = (int) Math.round((500.0 - grid.originX()) / grid.getSpacing());
        // The middle index is 0, and the last index counts up toward the surface, so top minus n
        // is n cells below the surface cell.
        assertEquals(V0, velocity[i][0][top - 1], 1.0);   // 10 m down
        assertEquals(V1, velocity[i][0][top - 5], 1.0);   // 50 m down

        // the export item runs the VNS model's SEG-Y export through the action framework; it writes the file's
        // headers (the traces stop at the trace header names, which are hidden text)
        File segy = Files.createTempDirectory("vns_segy").resolve("model.sgy").toFile();
        // invokeLater, because the chooser and the dialogs after it are modal and would block an
        // invokeAndWait.
        SwingUtilities.invokeLater(items.get(3)::doClick);
        JFileChooser chooser = waitForShown(JFileChooser.class);
        assertNotNull(chooser, "the export asks for the SEG-Y file");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(segy);
            chooser.approveSelection();
        });
        ButtonChoiceDialog choice = null;
        // Polls up to about 10 s for the velocity-or-slowness choice.
        for (int wait = 0; wait < 200 && choice == null; wait++, Thread.sleep(50))
            for (Window window : Window.getWindows())
                if (window instanceof ButtonChoiceDialog && window.isShowing())
                    choice = (ButtonChoiceDialog) window;
        assertNotNull(choice, "the export asks for velocity or slowness");
        // The second button in the first panel of the choice dialog is taken as the slowness
        // choice.
        JButton slowness = (JButton) ((Container) choice.getContentPane().getComponent(0)).getComponent(1);
        SwingUtilities.invokeAndWait(slowness::doClick);
        JOptionPane form = waitForShown(JOptionPane.class);
        assertNotNull(form, "the export asks for the range");
        // Setting OK as the option pane's value closes its dialog with that answer.
        SwingUtilities.invokeAndWait(() -> form.setValue(JOptionPane.OK_OPTION));
        // Waits up to about 10 s, until the file exists and no dialog is still showing, so the
        // export has finished writing.
        for (int wait = 0; wait < 200 && (!segy.isFile() || waitForShownNow()); wait++)
            Thread.sleep(50);
        // 3600 bytes is the SEG-Y textual header (3200) plus the binary header (400), the least a
        // written file can hold.
        assertTrue(segy.isFile() && segy.length() >= 3600, "the SEG-Y file of the model is written");
    }

    /**
     * True while any JDialog is showing; the export loop keeps waiting on it.
     */
    static boolean waitForShownNow() {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing())
                return true;
        return false;
    }

    /**
     * Polls showing JDialogs every 50 ms, up to 200 times, for a component of the type inside
     * them; returns null on timeout.
     */
    static <T> T waitForShown(Class<T> type) throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) {
                    T found = find((Container) window, type);
                    if (found != null)
                        return found;
                }
            Thread.sleep(50);
        }
        return null;
    }
}
