/*
 * Drives the older trend panel the same way: a two-point path is written into its point collector,
 * passed to the listener, painted and reloaded on the event thread. The test then checks the
 * fitted velocities, the model's first-arrival times and the project's reloaded copy.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Trend panel: a finished path becomes the selected position's branches; the model is kept in the project. */
class RefractionPanelTest {

    @Test
    void finishedPathIsFittedDrawnAndSaved() throws Exception {
        Path home = Files.createTempDirectory("trend_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("trend1"));
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (1, 0, 0, 100)");
        session.getDatabase().executeUpdate("INSERT INTO receivers (station, x, y, elevation) VALUES (5, 4000, 0, 100)");
        session.refresh();

        RefractionPanel[] panel = new RefractionPanel[1];
        BufferedImage image = new BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            RefractionPanel p = new RefractionPanel();
            panel[0] = p;
            p.refractionModel.setSelection(500.0, 0.0, 10.0);
            // the recorder finishes a path: direct wave 1000 m/s, refractor 3000 m/s below 100 m
            p.pointCollector.savedCount = 2;
            // 282.84 m in 282.84 ms is 1000 m/s; the second point adds 1000 m in 333.33 ms, which
            // is 3000 m/s.
            p.pointCollector.snapX[0] = 282.84f;
            p.pointCollector.snapY[0] = 282.84f;
            p.pointCollector.snapX[1] = 1282.84f;
            p.pointCollector.snapY[1] = 282.84f + 1000f / 3f;
            p.pointCollector.mouseMoved = false;
            p.handleGenericObjectListener(p.pointCollector, null);
            p.setSize(1000, 700);
            p.doLayout();
            p.validate();
            p.paint(image.getGraphics());
            p.refreshModel();
        });

        RefractionModel model = panel[0].refractionModel;
        assertEquals(1, model.pointCount(true));
        assertEquals(1000.0, model.selection.result.velocities[0], 0.5);
        assertEquals(3000.0, model.selection.result.velocities[1], 1.0);
        // first-arrival time of the model: direct wave before the crossover, refraction beyond it
        assertEquals(200.0, model.timeAt(500.0, 0.0, 200.0), 0.1);
        // The intercept is 282.84 - 282.84/3 = 188.56 ms, which equals 2·100·sqrt(1/1000² -
        // 1/3000²) s for a 100 m layer. At 2000 m the refraction takes 855.2 ms, well under the
        // direct 2000 ms; x = 188.56 + x/3 puts the crossover at 282.84 m, the first point.
        assertEquals(188.56 + 2000.0 / 3.0, model.timeAt(510.0, 5.0, 2000.0), 0.2);
        assertEquals(1, session.getModel().pointCount(true), "the project's model was saved and read again");
        session.closeProject();
    }
}
