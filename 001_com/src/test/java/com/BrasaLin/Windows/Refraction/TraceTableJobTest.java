/*
 * Opens a main frame on a project with one shot and one receiver, picks the ProjectMenu among the
 * bar's menus and shows the trace-table widget in the frame. It then clicks the widget's geometry
 * button and polls for the frame whose first content component is the map. The map's layers and
 * nearest-record lookup are checked against the inserted shot.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The trace-table widget of the project tables: the project menu shows it in the main frame, and its
 * geometry button opens the map of the project's shots and receivers.
 */
class TraceTableJobTest {

    /**
     * Single-window layout data registered as the shared instance before the main frame is built;
     * setHomePath then places projects in a temp directory.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    @Test
    void traceTableWidgetOpensFromTheProjectMenuAndShowsTheGeometryMap() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("statics_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("epsilon"));
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (1, 100, 200, 50)");
        session.getDatabase().executeUpdate("INSERT INTO receivers (station, x, y, elevation) VALUES (2, 150, 260, 51)");
        session.refresh();

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();
        ProjectMenu menu = null;
        // The last ProjectMenu found wins; menu stays null if the bar has none.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu candidate = bar.getMenu(i);
            if (candidate instanceof ProjectMenu)
                menu = (ProjectMenu) candidate;
        }
        assertNotNull(menu);
        SwingUtilities.invokeAndWait(menu.tracesItem::doClick);
        RefractionWidget[] widget = new RefractionWidget[1];
        SwingUtilities.invokeAndWait(
                () -> widget[0] = ProjectJobsTest.find(frame[0].getContentPane(), RefractionWidget.class));
        assertNotNull(widget[0], "the trace-table widget is shown in the main frame");

        SwingUtilities.invokeAndWait(widget[0].geometryButton::doClick);
        ModelGrid map = null;
        // Polls every 50 ms, up to 100 times (about 5 s), checking the first content component of
        // each showing JFrame.
        for (int wait = 0; wait < 100 && map == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof JFrame && window.isShowing()
                        && ((JFrame) window).getContentPane().getComponentCount() > 0
                        && ((JFrame) window).getContentPane().getComponent(0) instanceof ModelGrid)
                    map = (ModelGrid) ((JFrame) window).getContentPane().getComponent(0);
            Thread.sleep(50);
        }
        assertNotNull(map, "the geometry map opens in its own window");
        assertEquals(2, map.getCanvas().getLayerCount(), "receivers and shots are drawn");
        // The shot at (100, 200) is the only shot, so the nearest record's zero-based index is 0,
        // and the +1 makes the expected value 1.
        assertEquals(1, map.shotLayer.findNearestRecord(100, 200) + 1);
    }
}
