package com.BrasaLin.Windows.Refraction.Uphole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the main frame joins it: the uphole model that the project menu opens samples a line dragged over its map
 * into a profile, has the uphole column page in its wizard and a button that opens the uphole analysis, which
 * loads an uphole file into the open project's uphole model and inverts its holes into layers.
 */
class UpholeAnalysisJobTest {

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static JMenuItem item(MenuElement parent, String text) {
        for (MenuElement child : parent.getSubElements()) {
            if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
                return (JMenuItem) child;
            JMenuItem found = item(child, text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** clicks the analysis' load button and chooses the file in the file chooser that it opens */
    static void load(UpholeAnalysisPanel analysis, Path file) throws Exception {
        SwingUtilities.invokeLater(analysis.loadButton::doClick);
        JFileChooser chooser = null;
        for (int wait = 0; wait < 200 && chooser == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    chooser = find(((JDialog) window).getContentPane(), JFileChooser.class);
            Thread.sleep(50);
        }
        assertNotNull(chooser, "the load button opens a file chooser");
        JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(() -> {
            shown.setSelectedFile(file.toFile());
            shown.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });   // the load that the approval started has run
    }

    static InputEvent event(BaseEventHandler.EventType type, double x, double y) {
        InputEvent event = new InputEvent(type, (int) x, (int) y, null);
        event.logicalX = x;
        event.logicalY = y;
        return event;
    }

    @Test
    void upholeModelOpensTheEditorPageAndTheAnalysisWhichInvertsTheLoadedHoles() throws Exception {
        Path dir = Files.createTempDirectory("uphole_analysis");
        new Data().setHomePath(dir.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("uphole"));
        // the test's uphole file: one hole through 600 m/s down to 10 m over 1800 m/s
        StringBuilder holes = new StringBuilder("UPHOLE\tU0\t500\t0\t100\n");
        for (double z = 2.0; z <= 40.0; z += 2.0)
            holes.append("PICK\t").append(z).append('\t')
                    .append(1000.0 * (Math.min(z, 10.0) / 600.0 + Math.max(0.0, z - 10.0) / 1800.0)).append('\n');
        Path good = Files.writeString(dir.resolve("holes.txt"), holes);
        // a hole followed by a line that the loader does not understand (line 3)
        Path bad = Files.writeString(dir.resolve("bad.txt"), "UPHOLE\tU9\t0\t0\t100\nPICK\t2\t3.3\nLAYER\t1\n");
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());

        SwingUtilities.invokeAndWait(item(frame[0].getJMenuBar(), "Uphole model")::doClick);
        UpholeModelPanel[] panel = new UpholeModelPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), UpholeModelPanel.class));
        assertNotNull(panel[0], "the project menu shows the uphole model");
        // a line dragged over the map from east to west: the profile is sampled along it, from where the drag began
        SwingUtilities.invokeAndWait(() -> {
            panel[0].handleGenericObjectListener(panel[0].modelCombo, null);
            PointerState drag = panel[0].upholeModel;
            drag.handleEvent(event(BaseEventHandler.EventType.MousePressed, 400, 300));
            drag.handleEvent(event(BaseEventHandler.EventType.MouseDragged, 100, 200));
        });
        UpholeModelPanel.ProfileData profile = panel[0].profileData;
        assertNotNull(profile);
        assertEquals(400, profile.xPositions[0], 1e-9);
        assertEquals(300, profile.yPositions[0], 1e-9);
        double step = 25 / Math.hypot(300, 100);
        assertEquals(400 - 300 * step, profile.xPositions[1], 1e-6);
        assertEquals(300 - 100 * step, profile.yPositions[1], 1e-6);

        // the wizard of the uphole model holds the uphole column page
        SwingUtilities.invokeLater(panel[0].wizardButton::doClick);
        WizardDialog wizard = null;
        for (int wait = 0; wait < 200 && wizard == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof WizardDialog && window.isShowing())
                    wizard = (WizardDialog) window;
            Thread.sleep(50);
        }
        assertNotNull(wizard, "the uphole wizard opens");
        WizardDialog shown = wizard;
        boolean[] hasEditor = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            hasEditor[0] = find(shown.getContentPane(), UpholeEditor.class) != null;
            shown.dispose();
        });
        assertTrue(hasEditor[0], "the wizard has the uphole column page");
        // the column choice of the uphole points offers its optional third column
        ColumnSelectDialog[] columns = new ColumnSelectDialog[1];
        SwingUtilities.invokeAndWait(() -> columns[0] = new ColumnSelectDialog());
        assertTrue(SwingUtilities.isDescendingFrom(columns[0].optionCheck, columns[0]));
        SwingUtilities.invokeAndWait(columns[0]::dispose);

        // the analysis opens beside it; the holes it loads are inverted into layers
        UpholeAnalysisPanel[] analysis = new UpholeAnalysisPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0].analysisButton.doClick();
            analysis[0] = find(frame[0].getContentPane(), UpholeAnalysisPanel.class);
        });
        assertNotNull(analysis[0], "the uphole analysis opens");
        UpholeModel model = session.getUpholeModel();

        load(analysis[0], bad);
        Exception reported = ExceptionMonitor.instance().getEntry(0).exception;
        assertTrue(reported.getMessage().contains(bad + ", line 3"), "the analysis reports the line: " + reported);
        assertEquals(0, model.stations.size(), "the file with the line not understood loads no station");

        load(analysis[0], good);
        assertEquals(1, model.stations.size());
        UpholeStation hole = model.stations.get(0);
        assertArrayEquals(new double[] { 0.0, 10.0 }, hole.layerTops, 1e-6);
        assertArrayEquals(new double[] { 600.0, 1800.0 }, hole.layerVelocities, 1e-6);
    }
}
