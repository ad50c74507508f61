/*
 * Builds a picking project once for the class in a new temporary home: shot and receiver tables in
 * the project database, and a trace table with offsets and first-break picks. The tests then run
 * the moveout trend, auto and manual picking in the shot-gather panel, the delay-time widget, pick
 * windows and QC, and selection by key. All share the singleton RefractionSession and its trace
 * table, so picks one test saves stay for the others. PickTableJobsTest builds the same project by
 * calling project().
 */
package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Action.QC.QCAction;
import com.BrasaLin.Action.TraceTable.PickWindowTraceAction;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePickWidget;
import com.BrasaLin.Windows.Shared.InputFormDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The picking menu on a small project: 3 shots with 5 receivers each, offsets 100 m apart.
 */
class PickingJobsTest {

    /**
     * As in the import test, constructing it sets the single layout and stores it in instance;
     * project() builds it before any session call.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /**
     * Sample interval in ms of the synthetic traces, and also the tolerance allowed on automatic
     * picks.
     */
    static final float DT = 4f;

    /** the first-break time (ms) of a trace at the offset: 400 m/s direct wave after 20 ms */
    static float firstBreak(double offset) {
        // 20 ms plus |offset| / 4, a 4000 m/s slope: offset 300 gives 95 ms, offset 1000 gives 270
        // ms.
        return (float) (20 + 1000 * Math.abs(offset) / 4000);
    }

    @BeforeAll
    static void project() throws Exception {
        // The home path is set before the session creates the project.
        new Data().setHomePath(Files.createTempDirectory("picking_projects").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("picks"));
        // shots west of the spread (shot s at x = -1000 (s - 1)), receivers r at x = 100 (r - 1), all on y = 0
        Table_Memory shots = stations(RefractionSession.SHOT_TABLE);
        for (int shot = 1; shot <= 3; shot++)
            station(shots, shot, -1000.0 * (shot - 1));
        Table_Memory receivers = stations(RefractionSession.RECEIVER_TABLE);
        for (int receiver = 1; receiver <= 5; receiver++)
            station(receivers, receiver, 100.0 * (receiver - 1));
        DatabaseConnection database = session.getDatabase();
        // Each table is dropped and recreated before its rows are exported, so the database holds
        // exactly these rows whatever createProject left there.
        for (Table_Memory table : new Table_Memory[] { shots, receivers }) {
            database.dropTable(table.name());
            database.createTable(table);
            database.exportRows(table, 0);
        }
        // Refresh follows the database writes.
        session.refresh();

        Table_Memory traces = new Table_Memory();
        traces.column_append(RefractionSession.TRACE_SHOT_COLUMN, DataType.Int);
        traces.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        traces.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        traces.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        // Rows go shot by shot: rows 0–4 are shot 1 at offsets 0–400, rows 5–9 shot 2 at
        // 1000–1400, and rows 10–14 shot 3 at 2000–2400. Each shot adds 1000 because shot s stands
        // 1000 (s − 1) m west of receiver 1.
        for (int shot = 1; shot <= 3; shot++)
            for (int receiver = 1; receiver <= 5; receiver++) {
                int row = traces.row_increment();
                double offset = 100.0 * (receiver - 1) + 1000 * (shot - 1);
                // Indexes 0–3 follow the append order of the four columns above.
                traces.putInt(row, 0, shot);
                traces.putInt(row, 1, receiver);
                traces.putFloat(row, 2, (float) offset);
                // Row 14 (shot 3, receiver 5, offset 2400) gets 620 + 300 = 920 ms, the one late
                // pick the QC test expects flagged.
                traces.putFloat(row, 3, firstBreak(offset) + (shot == 3 && receiver == 5 ? 300 : 0));
            }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        // appendTable then finishedAppending writes the trace table into the project's trace
        // folder.
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, traces, 8);
        writer.appendTable(traces);
        writer.finishedAppending(null);
        session.clearOutputs();
        // the picking columns of the project: the shot column as the SEG-Y import names it
        RefractionSession.getDelayTimeSettings().setColumns(RefractionSession.TRACE_SHOT_COLUMN, null, null, null);
    }

    static Table_Memory stations(String name) throws Exception {
        Table_Memory table = new Table_Memory(name);
        // Three station columns in the order station() fills them: index 0 int, 1 and 2 double.
        table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
        table.column_append(RefractionSession.STATION_COLUMNS[1], DataType.Double);
        table.column_append(RefractionSession.STATION_COLUMNS[2], DataType.Double);
        return table;
    }

    /**
     * Appends one row at y 0.
     */
    static void station(Table_Memory table, int station, double x) throws Exception {
        int row = table.row_increment();
        table.putInt(row, 0, station);
        table.putDouble(row, 1, x);
        table.putDouble(row, 2, 0.0);
    }

    @Test
    void moveoutTrendOfThePicksGivesTheVelocityOfTheFirstBreaks() throws Exception {
        // the trend the moveout workers apply: picks by midpoint cell and offset; near offsets (< 1000 m) hold the
        // picks of shot 1, made by a 4000 m/s arrival
        com.SoldeBex.Refraction.IMoveoutTrendData trend = RefractionSession.getInstance().getMoveoutTrend();
        // At offset 300, in shot 1's range: velocity 4000 within 40, and time firstBreak(300) = 95
        // ms within 0.5 ms.
        assertEquals(4000.0, trend.getVelocity(100, 0, 300f), 40.0);
        assertEquals(firstBreak(300), trend.getTime(100, 0, 300f, true), 0.5);
    }

    @Test
    void shotGatherIsAutoPickedWithinASampleAndAManualPickIsSavedToTheTraceTable() throws Exception {
        // the picking menu opens the shot-gather window by class name (IComponentManager.showComponent)
        ComponentBPanel[] panel = new ComponentBPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Built reflectively from the class name, on the event thread, as the menu does.
                panel[0] = (ComponentBPanel) Class.forName(ComponentBPanel.class.getName()).getDeclaredConstructor()
                        .newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // One entry per shot station, three in all.
        assertEquals(3, panel[0].stations.size(), "the shot stations are listed");
        // the gather of shot 2 (trace-table rows 5..9): its headers as the trace table holds them, its samples
        // silence and then a wavelet from the trace's first break. (The session's own gather loading names the
        // header group by the trace table's name, which is hidden text here, so the test fills the ensemble.)
        ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
        int offsetColumn = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_OFFSET_COLUMN);
        com.SoldeBex.Ensemble.Ensemble gather = panel[0].getEnsemble();
        // Cleared first, so the gather holds just these five traces. Rows 5–9 have offsets
        // 1000–1400, so expected is 270, 295, 320, 345 and 370 ms.
        gather.clearTraces(true);
        int offsetEntry = gather.dictionary().addEntry(com.SoldeBex.Ensemble.Tools_Ensemble.traceTableName,
                DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        float[] expected = new float[5];
        for (int k = 0; k < 5; k++) {
            EnsembleTrace trace = gather.addTrace();
            trace.traceTableRow = 5 + k;
            double offset = table.getDouble(5 + k, offsetColumn);
            trace.header().putFloat(offsetEntry, (float) offset);
            expected[k] = firstBreak(offset);
            // 200 samples of 4 ms span 800 ms, past the latest break of 370 ms and the 700 ms
            // passed to autoPick.
            float[] samples = new float[200];
            for (int s = 0; s < samples.length; s++) {
                double t = s * DT - expected[k];
                // Zero before the break, then a sine of 40 ms period decaying over 80 ms. It
                // starts at zero and rises, so the first nonzero sample lies within one sample
                // after the break.
                samples[s] = t < 0 ? 0f : (float) (Math.sin(2 * Math.PI * t / 40.0) * Math.exp(-t / 80.0));
            }
            trace.data().insertArray(samples, samples.length);
            trace.data().setSampleInterval(DT);
            trace.data().setFirstSampleCoord(0f);
        }
        SwingUtilities.invokeAndWait(() -> panel[0].ensembleLoaded());
        // Returns the number of traces picked, all five; each pick must lie within one sample, DT,
        // of its break.
        assertEquals(5, panel[0].autoPick(0.1f, 0f, 700f));
        int pickEntry = EnsemblePicks.pickEntry(panel[0].getEnsemble(), panel[0].pickColumn());
        for (int k = 0; k < 5; k++)
            assertEquals(expected[k], panel[0].getEnsemble().trace(k).header().getFloat(pickEntry), DT,
                    "automatic pick of trace " + k);

        // Trace 0 (row 5) gets a manual 123.5 ms. savePicks writes all five traces' picks to their
        // traceTableRow and returns 5, so rows 5–9 now hold these picks for later tests.
        panel[0].setPick(0, 123.5f);
        assertEquals(5, panel[0].savePicks());
        int pick = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_PICK_COLUMN);
        long row = panel[0].getEnsemble().trace(0).traceTableRow;
        assertEquals(123.5f, table.getFloat(row, pick), 1e-3f, "the manual pick is in the trace table");
        // Trace 1 (row 6) keeps its automatic pick near 295 ms.
        assertEquals(expected[1], table.getFloat(panel[0].getEnsemble().trace(1).traceTableRow, pick), DT);
    }

    @Test
    void theDelayTimePickWidgetUnderTheMapShowsTheGatherOfTheShotWindow() throws Exception {
        ComponentBPanel[] panel = new ComponentBPanel[1];
        // Built directly, not through the class name.
        SwingUtilities.invokeAndWait(() -> panel[0] = new ComponentBPanel());
        // the gather of shot 2 (loading it from the list stops at hidden text: the test fills it)
        com.SoldeBex.Ensemble.Ensemble gather = panel[0].getEnsemble();
        gather.clearTraces(true);
        // A station entry in the shot-table group, set to 2 on all five traces.
        int station = gather.dictionary().addEntry(com.SoldeBex.Ensemble.Tools_Ensemble.shotTableName,
                com.SoldeBex.Ensemble.Tools_Ensemble.stationName, DataType.Int);
        for (int k = 0; k < 5; k++)
            gather.addTrace().header().putInt(station, 2);
        SwingUtilities.invokeAndWait(() -> panel[0].ensembleLoaded());
        DelayTimePickWidget widget = panel[0].delayTimeWidget;
        assertTrue(SwingUtilities.isDescendingFrom(widget, panel[0]), "the widget is in the shot window");
        // Reflection reads the widget's private ensemble, and == checks it is the very gather
        // object, not an equal copy.
        java.lang.reflect.Field shown = DelayTimePickWidget.class.getDeclaredField("ensemble");
        shown.setAccessible(true);
        assertTrue(shown.get(widget) == gather, "the widget shows the gather of the window");
    }

    @Test
    void pickWindowsAndQualityControlOfThePicks() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // what the picking menu's pick-window item runs after its input form
        session.setPickWindow(100, 2500, 1000);
        PickWindowTraceAction windows = new PickWindowTraceAction();
        assertTrue(windows.execute(null));
        ITraceTable table = session.getTraceData().traceTable();
        int offset = table.column_indexOfColumn(DelayTimeSettings.DEFAULT_OFFSET_COLUMN);
        int window = table.column_indexOfColumn(PickWindowTraceAction.WINDOW_COLUMN);
        for (long row = 0; row < table.rowCount(); row++) {
            double o = table.getDouble(row, offset);
            int expected = o < 100 || o > 2500 ? -1 : (int) Math.min(2, Math.floor((o - 100) / 1000));
            assertEquals(expected, table.getInt(row, window), "window of offset " + o);
        }

        // the QC the settings dialog submits: the one pick 300 ms late in its offset bin is flagged
        QCAction qc = new QCAction();
        // A 1000 m bin width puts rows 10–14 (offsets 2000–2400) together. Row 14's pick is 300 ms
        // above the 620 ms its offset follows, more than the 150 set as option value.
        qc.parameters.double_put(QCAction.KEY_BIN_WIDTH, 1000);
        qc.optionEnabled = true;
        qc.optionValue = 150;
        assertTrue(qc.execute(null));
        int flag = table.column_indexOfColumn(QCAction.QC_COLUMN);
        assertEquals(1, table.getInt(14, flag), "the late pick of shot 3 is flagged");
        for (long row = 0; row < 5; row++)
            assertEquals(0, table.getInt(row, flag), "the picks of shot 1 pass");
    }

    @Test
    void aShotSelectedByKeyIsChosenInTheOpenShotWindow() throws Exception {
        ComponentBPanel[] panel = new ComponentBPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ComponentBPanel());
        // what the picking menu's "by coordinates" runs (the menu itself stops at its hidden view setting before
        // it adds that item): the key typed in names shot 2 (x = -1000, y = 0)
        SwingUtilities.invokeLater(() -> new PickSelectionDialog(false, PickSelectionDialog.Mode.Coords, true)
                .showDialog());
        InputFormDialog form = null;
        // Polls for the form every 50 ms, for about ten seconds at most.
        for (int i = 0; i < 200 && form == null; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof InputFormDialog)
                    form = (InputFormDialog) w;
            Thread.sleep(50);
        }
        InputFormDialog shown = form;
        assertTrue(shown != null, "the key is asked for");
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Fields 0 and 1 take x and y; (−1000, 0) is shot 2's station position.
                shown.setFieldText(0, "-1000");
                shown.setFieldText(1, "0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The Select button is searched two levels below the content pane and clicked in the
            // same event-thread task that set the fields.
            for (Component c : ((JComponent) shown.getContentPane()).getComponents())
                for (Component b : ((JComponent) c).getComponents())
                    if (b instanceof JButton && "Select".equals(((JButton) b).getText()))
                        ((JButton) b).doClick();
        });
        // The selection may arrive through later events, so the test polls for up to about five
        // seconds.
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(panel[0].stationList.getSelectedValue()); i++)
            Thread.sleep(50);
        assertEquals(Integer.valueOf(2), panel[0].stationList.getSelectedValue(), "the shot window chose shot 2");
    }

    @Test
    void qcRuleFlagsRobustOutliersPerOffsetBin() {
        // The offsets form two groups, 10–50 and 510–530, which 500 separates. In the first, 60
        // stands far from 10, 11, 12 and 11 (median 11) and is flagged. In the second, 100, 101
        // and −999 raise no flag.
        double[] offsets = { 10, 20, 30, 40, 50, 510, 520, 530 };
        double[] times = { 10, 11, 12, 11, 60, 100, 101, -999 };
        boolean[] bad = QCAction.flagPicks(offsets, times, 500, true, 5, false, 0);
        assertTrue(bad[4]);
        for (int i : new int[] { 0, 1, 2, 3, 5, 6, 7 })
            assertFalse(bad[i], "pick " + i);
        // 50 lies below 100, so −1. −480 counts by magnitude: floor((480 − 100) / 100) = 3. 500
        // gives floor(4) = 4, held at the last window 3, as min(2, …) does in the window test
        // above.
        assertEquals(-1, PickWindowTraceAction.windowOf(50, 100, 500, 100));
        assertEquals(3, PickWindowTraceAction.windowOf(-480, 100, 500, 100));
        assertEquals(3, PickWindowTraceAction.windowOf(500, 100, 500, 100));
    }
}
