/*
 * Fills the shot and receiver tables of a new project with stations on a rotated grid, whose value
 * column is an exact plane. One test then repeats the analysis steps by hand: a bin grid at the
 * spread's inline angle, a Guard surface fitted to all the points, and the RMS of what that
 * surface leaves compared with the RMS of the trend. Other tests check that RefractionAnalysisMenu
 * adds one menu with one item to a bar and listens to that item itself, and that the main frame's
 * bar contains it. All tests share the project made once in BeforeAll.
 */
package com.BrasaLin.Windows.Extra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Removal of a fitted grid trend from a shot or receiver column: the steps of
 * {@link RefractionAnalysisMenu#runAnalysis()} (bin grid along the spread, surface fitted on it, trend subtracted)
 * on a project whose column holds a planar trend; and the menu in the main frame's menu bar.
 */
class GridTrendRemovalTest {

    /**
     * Single-tab layout; the constructor stores itself in instance, making it the current
     * application data.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Direction of the lines, 30 degrees in radians; it is also the expected inline angle.
     */
    static final double ANGLE = Math.toRadians(30.0);
    static final String COLUMN = "value";

    /**
     * A plane; at (1000, 5000) it gives 4 - 35 + 12 = -19.
     */
    static double trend(double x, double y) {
        return 0.004 * x - 0.007 * y + 12.0;
    }

    /** stations on lines 250 m apart, 50 m along each line, the lines running at 30 degrees */
    static void fill(Table_Abstract table, double lineOffset) throws Exception {
        int cx = table.column_indexOfColumn("x"), cy = table.column_indexOfColumn("y");
        int cv = table.column_append(COLUMN, DataType.Double);
        for (double across = lineOffset; across <= 2000.0; across += 250.0)
            for (double along = 0.0; along <= 4000.0; along += 50.0) {
                // Rotates the (along, across) position by ANGLE about the origin (1000, 5000); for
                // example along 100, across 0 gives about (1086.6, 5050).
                double x = 1000.0 + along * Math.cos(ANGLE) - across * Math.sin(ANGLE);
                double y = 5000.0 + along * Math.sin(ANGLE) + across * Math.cos(ANGLE);
                int row = table.row_increment();
                table.putDouble(row, cx, x);
                table.putDouble(row, cy, y);
                table.putDouble(row, cv, trend(x, y));
            }
    }

    @BeforeAll
    static void project() throws Exception {
        Path home = Files.createTempDirectory("trend_projects");
        new Data().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("trend"));
        fill(session.shotTable(), 0.0);
        // Receiver lines sit 125 across, halfway between the shot lines.
        fill(session.receiverTable(), 125.0);
    }

    @Test
    void menuJoinsTheMenuBar() throws Exception {
        JMenuBar bar = new JMenuBar();
        RefractionAnalysisMenu[] menu = new RefractionAnalysisMenu[1];
        SwingUtilities.invokeAndWait(() -> menu[0] = new RefractionAnalysisMenu(bar));
        assertEquals(1, bar.getMenuCount());
        JMenu added = bar.getMenu(0);
        assertEquals(1, added.getItemCount());
        // The menu object itself is the first action listener of its item.
        assertEquals(menu[0], added.getItem(0).getActionListeners()[0]);
    }

    @Test
    void mainFrameHasTheMenu() throws Exception {
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();
        boolean found = false;
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            // getMenu returns null for a bar entry that is not a JMenu, and getItem returns null
            // for a separator; both are skipped.
            for (int i = 0; menu != null && i < menu.getItemCount(); i++)
                if (menu.getItem(i) != null)
                    for (java.awt.event.ActionListener l : menu.getItem(i).getActionListeners())
                        found |= l instanceof RefractionAnalysisMenu;
        }
        // The frame is disposed before the assertion, so a failure does not leave it open.
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        assertTrue(found);
    }

    @Test
    void inlineAngleFollowsTheSpread() {
        RefractionSession session = RefractionSession.getInstance();
        // The tolerance of 0.02 rad is about 1.1 degrees.
        assertEquals(ANGLE, RefractionUtils.computeInlineAngle(session.shotTable(), session.receiverTable()), 0.02);
    }

    @Test
    void planarTrendLeavesSmallResidual() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        double binSize = 500.0;
        Grid3D_Conversion bins = new Grid3D_Conversion();
        bins.setBinSize(binSize, binSize);
        bins.setInlineAngle(RefractionUtils.computeInlineAngle(session.shotTable(), session.receiverTable()));
        // Bins are 500 by 500 along the computed angle, and configureBins is passed twice the bin
        // size.
        RefractionUtils.configureBins(bins, 2 * binSize);

        Guard guard = new Guard(bins);
        guard.setMode(0);
        Table_Abstract[] tables = { session.shotTable(), session.receiverTable() };
        // Every shot and receiver point goes in with weight 1, its value narrowed to float.
        for (Table_Abstract t : tables)
            for (int row = 0; row < t.row_count(); row++)
                guard.addPoint(t.getDouble(row, t.column_indexOfColumn("x")), t.getDouble(row, t.column_indexOfColumn("y")),
                        (float) t.getDouble(row, t.column_indexOfColumn(COLUMN)), 1);
        guard.configure(1, false);
        guard.apply(1);

        // The spread of the trend is taken about 12, the plane's constant term, not about the
        // sample mean.
        double residual = 0, spread = 0, mean = 12.0;
        int n = 0;
        for (Table_Abstract t : tables)
            for (int row = 0; row < t.row_count(); row++) {
                double x = t.getDouble(row, t.column_indexOfColumn("x")), y = t.getDouble(row, t.column_indexOfColumn("y"));
                double left = t.getDouble(row, t.column_indexOfColumn(COLUMN)) - guard.interpolate(x, y);
                residual += left * left;
                spread += (trend(x, y) - mean) * (trend(x, y) - mean);
                n++;
            }
        double rmsResidual = Math.sqrt(residual / n), rmsTrend = Math.sqrt(spread / n);
        // The fit passes when the residual RMS is under 5 percent of the trend's RMS.
        assertTrue(rmsResidual < 0.05 * rmsTrend, "residual " + rmsResidual + " of trend " + rmsTrend);
    }
}
