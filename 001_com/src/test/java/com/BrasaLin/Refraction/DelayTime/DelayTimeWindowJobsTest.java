/*
 * Drives the delay-time window end to end on a generated two-layer project, then checks delay
 * times interpolated at points from the stations. makeTwoLayerProject writes the station tables to
 * the project database, a trace table of first-break picks, and a one-layer delay-time list into
 * the saved settings. Both tests build their own named project from it but share the
 * RefractionSession singleton. The window test joins a component host and a menu bar as the main
 * frame would. It then reaches private menu items, buttons and rows through the reflective field
 * helper and the component search in find.
 */
package com.BrasaLin.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePanel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the delay-time window (DelayTimeMenu's delayTimePanelItem opens DelayTimePanel in the component host): on
 * the two-layer project of {@link DelayTimeJobsTest}, a row's apply button runs the delay-time action with the row's
 * cut-off; the delay times and refractor velocity of the model come back, and the row's histogram counts the
 * stations. Then the rule of the orphan delay-time tools: delay times at arbitrary points from the stations.
 */
class DelayTimeWindowJobsTest {

    /**
     * Runs once before both tests and gives the shared application data a fresh temporary home
     * folder.
     */
    @BeforeAll
    static void homeFolder() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("delay_window_home").toString());
    }

    /**
     * Rebuilds the project's inputs from scratch: station tables, picks written with the trace
     * table writer, and the delay-time list stored with the session's settings.
     */
    static void makeTwoLayerProject(String name) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject(name));
        Table_Memory receivers = DelayTimeJobsTest.stationTable(RefractionSession.RECEIVER_TABLE, 1, 41, 1);
        Table_Memory shots = DelayTimeJobsTest.stationTable(RefractionSession.SHOT_TABLE, 1, 41, 5);
        DatabaseConnection database = session.getDatabase();
        // Dropping before creating replaces an existing table of that name, and exportRows then
        // copies the rows starting at row 0.
        for (Table_Memory table : new Table_Memory[] { receivers, shots }) {
            database.dropTable(table.name());
            database.createTable(table);
            database.exportRows(table, 0);
        }
        session.refresh();
        Table_Memory picks = new Table_Memory();
        picks.column_append(DelayTimeSettings.DEFAULT_SHOT_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        picks.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        // Nine shots (1, 6, ..., 41) each record all 41 receivers, 369 picks in all.
        for (int shot = 1; shot <= 41; shot += 5)
            for (int receiver = 1; receiver <= 41; receiver++) {
                // The offset is signed, so shot 6 to receiver 1 gives -5 spacings, but both travel
                // times use its absolute value.
                double offset = (receiver - shot) * DelayTimeJobsTest.SPACING;
                double direct = 1000.0 * Math.abs(offset) / DelayTimeJobsTest.WEATHERING_VELOCITY;
                double refracted = DelayTimeJobsTest.delay(shot) + DelayTimeJobsTest.delay(receiver)
                        + 1000.0 * Math.abs(offset) / DelayTimeJobsTest.REFRACTOR_VELOCITY;
                int row = picks.row_increment();
                picks.putInt(row, 0, shot);
                picks.putInt(row, 1, receiver);
                picks.putFloat(row, 2, (float) offset);
                // The pick is the earlier arrival: the direct wave through the weathering near the
                // shot, the refracted wave plus both station delays farther out. Each time is 1000
                // times distance over velocity.
                picks.putFloat(row, 3, (float) Math.min(direct, refracted));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        // The trace folder must exist before the writer puts its files in it.
        new java.io.File(folder).mkdirs();
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();
        DelayTimeList layers = new DelayTimeList();
        layers.addLayer(200, 2000, 2000);
        RefractionSession.getDelayTimeSettings().setDelayTimeList(layers);
        RefractionSession.getDelayTimeSettings().save();
    }

    /**
     * getDeclaredField sees only a class's own fields, so the search climbs the superclasses until
     * one declares the name. The match nearest the object's class wins, and NoSuchFieldException
     * is thrown when no class declares it.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Depth-first search: returns the root itself when it matches, otherwise the first match among
     * its children in component order, or null when there is none.
     */
    static <T> T find(java.awt.Component root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof java.awt.Container)
            for (java.awt.Component child : ((java.awt.Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    void theDelayTimeWindowComputesTheModelsDelayTimes() throws Exception {
        // The closer presses Close on each finished progress dialog while the steps run.
        // try-with-resources stops its polling even when an assertion fails.
        try (com.BrasaLin.Windows.Action.TaskDialogCloser closer = new com.BrasaLin.Windows.Action.TaskDialogCloser()) {
            computeDelayTimesInTheWindow();
        }
    }

    /**
     * Static, so these steps can run apart from the test above. It sets the session's pick plane
     * to Shot when it is done.
     */
    static void computeDelayTimesInTheWindow() throws Exception {
        makeTwoLayerProject("delay_window");
        RefractionSession session = RefractionSession.getInstance();
        // no picking window is open: no pick plane, so the apply button asks no picking mode (modal) first
        session.pickPlane = null;

        // as the main frame joins it: its component host, the delay-time menu in its menu bar, the window item
        com.BrasaLin.Windows.ApplicationFrames.ComponentHost host = new com.BrasaLin.Windows.ApplicationFrames.ComponentHost(
                SharedApplicationData.layoutSingle);
        // The menu item opens its panel through the registered component manager, so the host must
        // be set before the click. find then looks for the panel in the host's view.
        SharedApplicationData.singleton().setComponentManager(host);
        javax.swing.JMenuBar bar = new javax.swing.JMenuBar();
        com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMenu menu = new com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMenu(bar);
        assertEquals(1, bar.getMenuCount(), "the delay-time menu adds itself to the menu bar");
        ((javax.swing.JMenuItem) field(menu, "delayTimePanelItem")).doClick();
        DelayTimePanel panel = find(host.view(), DelayTimePanel.class);
        assertNotNull(panel, "the delay-time window opens in the component host");
        // first the add button computes the delay times with the default choices, then a row applies its cut-off
        ((javax.swing.JButton) field(panel, "addButton")).doClick();
        // After the add button, the receiver table holds the error column of layer 1.
        assertTrue(session.receiverTable().column_exists(Pecos.getColNameError(1)));
        List<?> rows = (List<?>) field(panel, "rows");
        assertEquals(2, rows.size());
        Object row = rows.get(0);
        ((javax.swing.JComboBox<?>) field(row, "optionCombo")).setSelectedItem(RefractionModel.OPTION_MISFIT);
        ((javax.swing.JTextField) field(row, "valueField")).setText("5");
        ((javax.swing.JButton) field(row, "applyButton")).doClick();

        // With the misfit cut-off of 5 applied, the refractor velocity must match the model within
        // 0.5. Each receiver's delay time must match delay(station) within 0.05.
        assertEquals(DelayTimeJobsTest.REFRACTOR_VELOCITY, DelayTimeCalculator.getInstance().getLayer(1).velocity, 0.5);
        Table_Abstract receivers = session.receiverTable();
        int station = receivers.column_indexOfColumn("station");
        int dt = receivers.column_indexOfColumn(Pecos.getColNameDT(1));
        for (int r = 0; r < receivers.row_count(); r++)
            assertEquals(DelayTimeJobsTest.delay(receivers.getInt(r, station)), receivers.getDouble(r, dt), 0.05);

        // the row's histogram (receiver side: the secondary choice is preselected) counts every station once
        RefractionModel.Result histogram = (RefractionModel.Result) field(field(row, "graph"), "data");
        assertNotNull(histogram);
        int total = 0;
        // The counts summed over all bins must equal the 41 receivers, so no station is left out
        // or counted twice.
        for (int c : histogram.counts)
            total += c;
        assertEquals(41, total);
        assertEquals(RefractionModel.OPTION_MISFIT, histogram.option);
        // Puts back the pick plane that was cleared at the start.
        session.pickPlane = com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Shot;
    }

    @Test
    void delayTimesBetweenStationsAreWeightedByDistance() throws Exception {
        makeTwoLayerProject("delay_points");
        // The delay times are computed and the session refreshed first, so the station tables hold
        // them before any point is interpolated.
        assertTrue(DelayTimeCalculator.getInstance().calculate(2, 1));
        RefractionSession.getInstance().refresh();
        Table_Memory points = new Table_Memory();
        points.column_append("x", DataType.Double);
        points.column_append("y", DataType.Double);
        // Three points on y = 0: one at station 10's x, one half way to station 11, and one at
        // 5000. The last assertion expects no station within the 30.0 radius of that third point.
        double[] xs = { 10 * DelayTimeJobsTest.SPACING, 10.5 * DelayTimeJobsTest.SPACING, 5000 };
        for (double x : xs) {
            int r = points.row_increment();
            points.putDouble(r, 0, x);
            points.putDouble(r, 1, 0);
        }
        // The layer-1 delay-time column is looked up by name in the points table afterwards.
        RefractionUtils.computeDelayTimes(points, 30.0, true);
        int column = points.column_indexOfColumn(Pecos.getColNameDT(1));
        assertEquals(DelayTimeJobsTest.delay(10), points.getDouble(0, column), 0.05, "on a station: its delay time");
        double between = points.getDouble(1, column);
        double a = DelayTimeJobsTest.delay(10), b = DelayTimeJobsTest.delay(11);
        // A distance-weighted mean can only lie between the values it averages, so the midpoint is
        // bounded by its two neighbours, widened by the tolerance.
        assertTrue(between > Math.min(a, b) - 0.05 && between < Math.max(a, b) + 0.05, "between its neighbours");
        assertEquals(DelayTimeCalculator.NO_VALUE, points.getDouble(2, column), "no station within the radius");
    }
}
