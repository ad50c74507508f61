package com.BrasaLin.Windows.Refraction.Uphole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Job 34 as the main frame joins it: the uphole model that the project menu opens has the uphole column page in
 * its wizard and a button that opens the uphole analysis, whose inversion grids the open project's uphole model.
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

    @Test
    void upholeModelOpensTheEditorPageAndTheAnalysisWhichRunsTheInversion() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("uphole_analysis").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("uphole"));
        // two holes of the project's uphole model: 600 m/s down to 10 m over 1800 m/s
        UpholeModel model = session.getUpholeModel();
        for (int hole = 0; hole < 2; hole++) {
            UpholeStation station = new UpholeStation("U" + hole, 500.0 * hole, 0, 100.0);
            for (double z = 2.0; z <= 40.0; z += 2.0)
                station.addPick(z, 1000.0 * (Math.min(z, 10.0) / 600.0 + Math.max(0.0, z - 10.0) / 1800.0));
            model.stations.add(station);
        }
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());

        SwingUtilities.invokeAndWait(item(frame[0].getJMenuBar(), "Uphole model")::doClick);
        UpholeModelPanel[] panel = new UpholeModelPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), UpholeModelPanel.class));
        assertNotNull(panel[0], "the project menu shows the uphole model");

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

        // the analysis opens beside it and runs the inversion on the project's uphole model
        UpholeAnalysisPanel[] analysis = new UpholeAnalysisPanel[1];
        int[] layers = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0].analysisButton.doClick();
            analysis[0] = find(frame[0].getContentPane(), UpholeAnalysisPanel.class);
            if (analysis[0] != null) {
                analysis[0].applyButton.doClick();
                layers[0] = analysis[0].resultPlot.getCanvas().getLayerCount();
            }
        });
        assertNotNull(analysis[0], "the uphole analysis opens");
        assertEquals(3, layers[0], "the inversion's grid, the overlay and the stations are drawn");
    }
}
