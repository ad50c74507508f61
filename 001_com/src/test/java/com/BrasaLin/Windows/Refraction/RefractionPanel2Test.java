/*
 * Checks the trend panel end to end, and the model's fitting on its own. The first test points a
 * fresh project home at a temp directory and adds one shot and one receiver. On the event thread
 * it fills the panel's path recorder as a finished two-point path and hands it to the panel's
 * listener, then paints and reloads. It then reads back both the panel's model and the session's
 * saved model. The second test calls the static fit and the position list directly, with no
 * session or Swing.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Compact trend panel: a path drawn on the gather becomes branch velocities, drawn, kept in the project. */
class RefractionPanel2Test {

    @Test
    void drawnPathGivesBranchVelocitiesThatAreSavedWithTheProject() throws Exception {
        Path home = Files.createTempDirectory("trend_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("trend"));
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (1, 0, 0, 100)");
        session.getDatabase().executeUpdate("INSERT INTO receivers (station, x, y, elevation) VALUES (5, 4000, 0, 100)");
        session.refresh();

        // One-element arrays let the lambda that runs on the event thread hand the panel back to
        // the test thread.
        RefractionPanel2[] panel = new RefractionPanel2[1];
        BufferedImage image = new BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB);
        // invokeAndWait keeps all Swing work on the event thread and returns only after it ends,
        // so the asserts below see the finished state.
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new RefractionPanel2(true);
            RefractionPanel2 p = panel[0];
            // a map position is picked, then the path recorder finishes a two-branch path: 2000 m/s, then 3000 m/s
            p.model.setSelection(2000.0, 0.0, 100.0);
            // The recorder's count and snap arrays are set directly, as if two points had been
            // snapped; the listener call below then treats them as a finished path.
            p.mouseHandler.savedCount = 2;
            p.mouseHandler.snapX[0] = 1000f;
            p.mouseHandler.snapY[0] = 500f;
            p.mouseHandler.snapX[1] = 3000f;
            // The first point, 1000 m in 500 ms from the origin, gives 2000 m/s; this one adds
            // 2000 m in 2000/3 ms more, a slope of 3000 m/s.
            p.mouseHandler.snapY[1] = 500f + 2000f / 3f;
            p.handleGenericObjectListener(p.mouseHandler, null);
            p.setSize(1000, 700);
            p.doLayout();
            p.validate();
            p.paint(image.getGraphics());
            p.refreshModel();
        });

        RefractionModel model = panel[0].model;
        assertNotNull(model.selection.result);
        assertEquals(2000.0, model.selection.result.velocities[0], 1e-3);
        assertEquals(3000.0, model.selection.result.velocities[1], 1e-2);
        // The second branch passes through (1000, 500) with 1000/3000 ms per metre, so its
        // intercept is 500 - 333.33 = 166.67 ms.
        assertEquals(500.0 - 1000.0 * 1000.0 / 3000.0, model.selection.result.intercepts[1], 1e-2);

        // kept in the project: the session's model was reloaded from it, the grid view shows the velocities
        RefractionModel saved = session.getModel();
        assertEquals(1, saved.locations.size());
        assertEquals(2000.0, saved.locations.get(0).x, 1e-9);
        RefractionGridView grid = new RefractionGridView(saved, RefractionGridView.Quantity.Velocity);
        assertEquals(3000.0, grid.valueAt(saved.locations.get(0), 1), 1e-2);
        assertEquals(4, grid.table.getModel().getColumnCount());
        session.closeProject();
    }

    @Test
    void branchesAreFittedFromTheOriginAndPicksSelectOrAddPositions() {
        // From the origin, (600, 400) is 600 m in 0.4 s: 1500 m/s with zero intercept. On to
        // (1800, 800) is 1200 m in 0.4 s: 3000 m/s, with intercept 400 - 600/3 = 200 ms.
        RefractionModel.BranchFit fit = RefractionModel.fit(new float[] { 600f, 1800f }, new float[] { 400f, 800f });
        assertEquals(1500.0, fit.velocities[0], 1e-6);
        assertEquals(0.0, fit.intercepts[0], 1e-6);
        assertEquals(3000.0, fit.velocities[1], 1e-6);
        assertEquals(200.0, fit.intercepts[1], 1e-6);

        RefractionModel model = new RefractionModel();
        model.setSelection(10.0, 10.0, 5.0);
        model.setPath(2, new float[] { 600f, 1800f }, new float[] { 400f, 800f });
        // (12, 11) lies sqrt(4 + 1) ≈ 2.24 from (10, 10), inside the radius of 5, so no position
        // is added.
        model.setSelection(12.0, 11.0, 5.0);
        assertEquals(1, model.locations.size(), "a pick within the radius selects the position");
        // (100, 100) is far outside the radius of (10, 10), so a second position is created.
        model.setSelection(100.0, 100.0, 5.0);
        assertEquals(2, model.locations.size());
        assertEquals(2, model.selection.offsets.length, "a new position gets the last path");
        assertEquals(100.0, model.timeParameters.first, 1e-9);
        // Removing the selected position also clears the selection.
        model.removeAt(100.0, 100.0);
        assertEquals(1, model.locations.size());
        assertEquals(null, model.selection);
    }
}
