package com.BrasaLin.Windows.Refraction.FWI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.GLI.GliStaticsTest;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;

/**
 * As the main frame joins it, on a line of 21 stations (50 m apart, 100 m high) whose GLI model is 800 m/s
 * over 2400 m/s below 30 m: the FWI menu opens the set-up; its run makes a starting model at every station from
 * the near-surface model; the model gives the vertical times through the layers, and its bounds limit the velocity
 * step with depth.
 */
public class FwiSetupJobTest {

    static final double V0 = 800.0, V1 = 2400.0, H = 30.0;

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

    @Test
    public void fwiMenuOpensTheSetUpWhichMakesAModel() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("fwi_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("fwi_line"));
        GliStaticsTest.stationLine(session, 21, 0.0, 50.0, 100.0);
        GliModel gli = session.getGliModels().selectAt(500.0, 0.0, 0.0, 100.0);
        double intercept = 2000.0 * H * Math.sqrt(1.0 / (V0 * V0) - 1.0 / (V1 * V1));
        gli.getBranches().add(new GliModel.Branch(0.0, V0, 0.0, 100.0));
        gli.getBranches().add(new GliModel.Branch(intercept, V1, 100.0, 1000.0));

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();
        JMenuItem setupItem = null;
        for (int i = 0; i < bar.getMenuCount() && setupItem == null; i++)
            for (Component item : bar.getMenu(i).getMenuComponents())
                if (item instanceof JMenuItem && setupItem == null)
                    for (ActionListener l : ((JMenuItem) item).getActionListeners())
                        if (l instanceof FwiMenu)
                            setupItem = (JMenuItem) item;   // the first item: the set-up panel
        assertNotNull(setupItem, "the main frame has the FWI menu");
        SwingUtilities.invokeAndWait(setupItem::doClick);
        FwiSetupPanel[] panel = new FwiSetupPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), FwiSetupPanel.class));
        assertNotNull(panel[0], "the FWI set-up is shown");

        SwingUtilities.invokeAndWait(() -> panel[0].runTomography());
        assertTrue(panel[0].tomographyEngine.ready);
        FwiModel model = session.getFwi();
        assertNotNull(model);
        assertEquals(21, model.getShotCount());
        assertEquals(21, model.getReceiverCount());
        assertEquals(V0, model.getMinValue(), 1.0);
        SwingUtilities.invokeAndWait(() -> panel[0].refreshStats());
        assertEquals(V1, Double.parseDouble(panel[0].maxVelocityLabel.getText()), 1.0, "the statistics show the largest velocity");
        // vertical time from the surface to 50 m: 30 m at 800 m/s, 20 m at 2400 m/s
        assertEquals(1000.0 * (H / V0 + 20.0 / V1), model.computeTime(500.0, 0.0, 50.0, 0.0, 0.0, 1000.0), 0.2);
        assertEquals(V1, model.getGuard(40.0f).interpolate(500.0, 0.0), 1.0);

        // the model is kept in its folder: read again it gives the same times
        FwiModel again = new FwiModel(model.isBest());
        assertEquals(model.computeTime(300.0, 0.0, 50.0, 0.0, 0.0, 1000.0),
                again.computeTime(300.0, 0.0, 50.0, 0.0, 0.0, 1000.0), 1e-6);

        // bounds: at most 50 % more velocity from one depth to the next
        again.applyBounds(50.0f, true);
        assertEquals(1.5 * V0, again.getGuard(30.0f).interpolate(500.0, 0.0), 1.0);
        assertEquals(V1, again.getGuard(40.0f).interpolate(500.0, 0.0), 1.0);
    }
}
