/*
 * Builds a project whose shots and receivers lie along one line at 30 degrees, then checks the bin
 * grid RebinPanel sets up: after construction, after a simulated drag, and after a rebuild. The
 * stations are written straight into the database, and the session is refreshed before the panel
 * is made, so the panel sees them when it is built. A second test opens the rebinning from a
 * ProjectMenu with no frame and checks that the modal dialog's cancel button closes it. Each test
 * sets its own temporary home path and creates a new project through the session singleton.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import java.awt.Window;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The rebinning panel (Project menu → Rebin the traces, and after a SEG-Y import through PanelDialog) edits the
 * project's bin grid: a line dragged on the map turns the grid to its bearing with the origin at its start, the
 * rebuild turns it back along the stations; either way the grid's range covers every station.
 */
class RebinPanelTest {

    /**
     * Bearing of the station line, 30 degrees in radians, measured from the x axis, as the cos and
     * sin below use it.
     */
    static final double LINE = Math.toRadians(30);

    /**
     * Places the grid at each station's world position and checks that the inline and crossline
     * numbers this writes into the grid fall within its ranges.
     */
    static void assertCoversStations(Grid3D_Conversion grid, double[][] stations) {
        for (double[] s : stations) {
            grid.setWorldLocation(s[0], s[1]);
            assertTrue(grid.inlineNumber >= grid.inlineMin() && grid.inlineNumber <= grid.inlineMax(), "inline range");
            assertTrue(grid.crosslineNumber >= grid.crosslineMin() && grid.crosslineNumber <= grid.crosslineMax(),
                    "crossline range");
        }
    }

    @Test
    void dragAndRebuildOrientTheBinGridOverTheStations() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_rebin").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("rebin"));
        double[][] stations = new double[10][];
        // Shots step 200 along the line from (1000, 2000); receivers sit midway between them at
        // distance d+100, offset 10 to the left of the line. For i = 1, the shot is at about
        // (1173.2, 2100) and the receiver at about (1254.8, 2158.7).
        for (int i = 0; i < 5; i++) {
            double d = 200.0 * i;
            stations[i] = new double[] { 1000 + d * Math.cos(LINE), 2000 + d * Math.sin(LINE) };
            stations[5 + i] = new double[] { 1000 + (d + 100) * Math.cos(LINE) - 10 * Math.sin(LINE),
                    2000 + (d + 100) * Math.sin(LINE) + 10 * Math.cos(LINE) };
            // Each row gets its own prepared statement, closed by try-with-resources; shot
            // stations run 100 to 104 and receiver stations 200 to 204.
            try (PreparedStatement insert = session.getDatabase().getConnection()
                    .prepareStatement("INSERT INTO shots (station, x, y, elevation) VALUES (?, ?, ?, 300)")) {
                insert.setInt(1, 100 + i);
                insert.setDouble(2, stations[i][0]);
                insert.setDouble(3, stations[i][1]);
                insert.executeUpdate();
            }
            try (PreparedStatement insert = session.getDatabase().getConnection()
                    .prepareStatement("INSERT INTO receivers (station, x, y, elevation) VALUES (?, ?, ?, 300)")) {
                insert.setInt(1, 200 + i);
                insert.setDouble(2, stations[5 + i][0]);
                insert.setDouble(3, stations[5 + i][1]);
                insert.executeUpdate();
            }
        }
        // The refresh makes the session reread the rows inserted directly; the advanced flag is
        // set before the panel is built, which is why advancedMode holds below.
        session.refresh();
        session.getParameters().bool_put(RefractionSession.KEY_ADVANCED, true);

        RebinPanel[] panel = new RebinPanel[1];
        // The panel is a Swing component, so it is built on the event thread, and the array
        // carries it back to the test thread.
        SwingUtilities.invokeAndWait(() -> panel[0] = new RebinPanel(true, null, false));
        RebinPanel rebin = panel[0];
        assertTrue(rebin.advancedMode);
        assertCoversStations(rebin.binGrid, stations);

        // a drag from (900, 1900) at a bearing of 60 degrees
        rebin.pointerState.startX = 900;
        rebin.pointerState.startY = 1900;
        rebin.pointerState.bearingRadians = Math.toRadians(60);
        rebin.pointerState.dragging = false;
        rebin.pointerState.cancelled = false;
        // The handler is called directly with the pointer state as its source; afterwards the
        // grid's inline angle must be the drag bearing and its origin the drag start.
        SwingUtilities.invokeAndWait(() -> rebin.handleGenericObjectListener(rebin.pointerState, null));
        assertEquals(Math.toRadians(60), rebin.binGrid.inlineAngle(), 1e-9);
        assertEquals(900, rebin.binGrid.originX(), 1e-9);
        assertEquals(1900, rebin.binGrid.originY(), 1e-9);
        assertCoversStations(rebin.binGrid, stations);

        // the rebuild follows the stations again, its origin at their smallest x and y
        SwingUtilities.invokeAndWait(rebin::refreshGrid);
        // The angle only needs to be within 0.05 radians, about 3 degrees, of the line bearing,
        // but the origin must match the first shot to 1e-6; at (1000, 2000), that shot has the
        // smallest x and y of all ten stations.
        assertEquals(LINE, rebin.binGrid.inlineAngle(), 0.05);
        assertEquals(stations[0][0], rebin.binGrid.originX(), 1e-6);
        assertEquals(stations[0][1], rebin.binGrid.originY(), 1e-6);
        assertCoversStations(rebin.binGrid, stations);
    }

    @Test
    void projectMenuOpensTheRebinningAndItsCancelClosesIt() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_rebin").toString());
        assertTrue(RefractionSession.getInstance().createProject("rebin2"));
        ProjectMenu[] menu = new ProjectMenu[1];
        // The menu is built on a fresh menu bar rather than a frame's, so its item can be clicked
        // without a main frame.
        SwingUtilities.invokeAndWait(() -> menu[0] = new ProjectMenu(new JMenuBar()));
        // invokeLater, because the modal dialog would block an invokeAndWait until it closed.
        SwingUtilities.invokeLater(menu[0].rebinItem::doClick);

        PanelDialog dialog = null;
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof PanelDialog && window.isShowing())
                    dialog = (PanelDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the rebinning opens");
        PanelDialog shown = dialog;
        assertTrue(shown.isModal());
        assertTrue(shown.panel.interactive);
        assertNotNull(shown.panel.cancelButton, "an interactive rebinning can be cancelled");
        // The dialog may hide only after the click returns, so isShowing is polled for about five
        // seconds before the final assert.
        SwingUtilities.invokeAndWait(shown.panel.cancelButton::doClick);
        for (int wait = 0; wait < 100 && shown.isShowing(); wait++)
            Thread.sleep(50);
        assertFalse(shown.isShowing(), "cancel closes the dialog");
    }
}
