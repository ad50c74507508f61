/*
 * Sets up and runs the eikonal tomography from the project's trace table. refreshColumns puts the
 * trace-table column names into all three combo boxes, and the Run button reads the settings and
 * calls runTomography. That method keeps each positive pick whose shot and receiver stations are
 * in the session's index maps and lie within the maximum horizontal offset. It looks up their
 * coordinates in the shot and receiver tables, configures the session solver over the box of all
 * kept points, inverts, and saves the model. describe turns the returned RMS array into the report
 * text.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

/**
 * Eikonal tomography set-up and run (Tomography menu, first item): the picks of the project's trace table (columns
 * chosen here: shot station, receiver station, first-break time) with the station coordinates of the shot and
 * receiver tables are fitted by the session's {@link TomographySolver}; the window reports the RMS residual of each
 * iteration and the surface-consistent delays that remain.
 */
@SuppressWarnings("serial")
public class ModelListener extends JPanel implements ApplicationFrame, ActionListener {

    /**
     * The constructor reads these by index, so the order must match the rows it builds: three
     * columns, then the six numeric settings.
     */
    private static final String[] LABELS = { "Shot station column", "Receiver station column", "Pick column",
            "Maximum offset (m)", "Cell size (m)", "Model depth (m)", "Surface velocity (m/s)",
            "Velocity gradient (1/s)", "Iterations" };

    /** Name under which a run saves its model for the eikonal time-shift worker. */
    public static final String MODEL_NAME = "tomography";

    /** The names of the settings of the tomography run (also the guard of TraceDelayUpdater: never null). */
    public static String[] getLabels() {
        // Returns a clone so callers cannot change the shared array.
        return LABELS.clone();
    }

    protected final JComboBox<String> shotColumn = new JComboBox<>();
    protected final JComboBox<String> receiverColumn = new JComboBox<>();
    protected final JComboBox<String> pickColumn = new JComboBox<>();
    /**
     * The initial texts are the same numbers actionPerformed passes first to Tools_Widget for each
     * field.
     */
    protected final JTextField offsetField = new JTextField("2000");
    protected final JTextField cellField = new JTextField("25");
    protected final JTextField depthField = new JTextField("300");
    protected final JTextField velocityField = new JTextField("800");
    protected final JTextField gradientField = new JTextField("2.0");
    protected final JTextField iterationField = new JTextField("5");
    protected final JTextArea report = new JTextArea(12, 40);
    /**
     * Set in the constructor by the button row; actionPerformed tells the buttons apart by
     * comparing the event source with these.
     */
    protected JButton runButton;
    protected JButton refreshButton;

    public ModelListener() {
        super(new BorderLayout());
        try {
            LinearLayoutWidget vert = LinearLayoutWidget.vert(4, null);
            GridLayoutWidget grid = vert.createGridLayoutWidget(4, "Picks and model", 0);
            int y = 0;
            grid.addSimple(y++, new JLabel(LABELS[0]), shotColumn);
            grid.addSimple(y++, new JLabel(LABELS[1]), receiverColumn);
            grid.addSimple(y++, new JLabel(LABELS[2]), pickColumn);
            grid.addSimple(y++, new JLabel(LABELS[3]), offsetField);
            grid.addSimple(y++, new JLabel(LABELS[4]), cellField);
            grid.addSimple(y++, new JLabel(LABELS[5]), depthField);
            grid.addSimple(y++, new JLabel(LABELS[6]), velocityField);
            grid.addSimple(y++, new JLabel(LABELS[7]), gradientField);
            grid.addSimple(y++, new JLabel(LABELS[8]), iterationField);
            LinearLayoutWidget buttons = vert.createHorizontal(4, null, 0);
            refreshButton = buttons.createButton("Refresh columns", this, 0);
            runButton = buttons.createButton("Run tomography", this, 0);
            report.setEditable(false);
            vert.addComponent(new JScrollPane(report), 10);
            add(vert, BorderLayout.CENTER);
            // With no trace data the combo boxes stay empty, and Run then reports that there are
            // no columns.
            refreshColumns();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** Fills the column choices from the trace table of the open project. */
    public void refreshColumns() {
        try {
            // Cleared first so that repeated refreshes do not add the names twice.
            shotColumn.removeAllItems();
            receiverColumn.removeAllItems();
            pickColumn.removeAllItems();
            ITraceTable_Wrapper data = RefractionSession.getInstance().getTraceData();
            if (data == null)
                return;
            // All three roles offer every column; which column plays which role is left to the
            // user.
            for (String name : data.traceTable().columns()) {
                shotColumn.addItem(name);
                receiverColumn.addItem(name);
                pickColumn.addItem(name);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Runs the tomography on the picks of the given trace-table columns.
     *
     * @return the RMS residuals (see {@link TomographySolver#invert}), or null when there are no usable picks
     */
    public double[] runTomography(String shotName, String receiverName, String pickName, double maxOffset,
                                  double cellSize, double depth, double velocity, double gradient, int iterations)
            throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        ITraceTable traces = session.getTraceData().traceTable();
        Table_Abstract shots = session.shotTable(), receivers = session.receiverTable();
        HashMap_Integer shotRows = session.getShotIndexMap(), receiverRows = session.getReceiverIndexMap();
        // A negative index means the trace table has no such column.
        int sc = traces.column_indexOfColumn(shotName), rc = traces.column_indexOfColumn(receiverName);
        int pc = traces.column_indexOfColumn(pickName);
        if (sc < 0 || rc < 0 || pc < 0)
            throw new Exception("the trace table has no column " + (sc < 0 ? shotName : rc < 0 ? receiverName : pickName));
        // Missing coordinate columns give -1 here, and coordinates then reads them as 0.
        int[] shotXyz = coordinateColumns(shots), receiverXyz = coordinateColumns(receivers);

        // Parallel lists: entry i of s, r, ids and picks all describe the same pick.
        ArrayList<double[]> s = new ArrayList<>(), r = new ArrayList<>();
        ArrayList<int[]> ids = new ArrayList<>();
        ArrayList<Double> picks = new ArrayList<>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (long row = 0; row < traces.rowCount(); row++) {
            double pick = traces.getDouble(row, pc);
            if (pick <= 0.0) // no pick (the pickers mark missing picks with a negative time)
                continue;
            // Picks are matched to stations by these integer station numbers.
            int shot = traces.getInt(row, sc), receiver = traces.getInt(row, rc);
            // A pick with a station missing from either index map has no coordinates and is
            // dropped.
            if (!shotRows.containsKey(shot) || !receiverRows.containsKey(receiver))
                continue;
            double[] a = coordinates(shots, shotRows.get(shot), shotXyz);
            double[] b = coordinates(receivers, receiverRows.get(receiver), receiverXyz);
            // Only horizontal distance counts; a shot at (0,0) and a receiver at (1500,2000) are
            // 2500 m apart and are dropped at the default 2000 m.
            if (Math.hypot(a[0] - b[0], a[1] - b[1]) > maxOffset)
                continue;
            s.add(a);
            r.add(b);
            ids.add(new int[] { shot, receiver });
            picks.add(pick);
            // The box covers both ends of every kept pick, including their elevations.
            for (double[] p : new double[][] { a, b }) {
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
                minZ = Math.min(minZ, p[2]); maxZ = Math.max(maxZ, p[2]);
            }
        }
        // null only when every row was filtered out; describe reports this case.
        if (picks.isEmpty())
            return null;
        int n = picks.size();
        int[] shotIds = new int[n], receiverIds = new int[n];
        double[] times = new double[n];
        for (int i = 0; i < n; i++) {
            shotIds[i] = ids.get(i)[0];
            receiverIds[i] = ids.get(i)[1];
            times[i] = picks.get(i);
        }
        TomographySolver solver = session.getSolver();
        // The top is the highest station and the bottom the lowest minus depth; elevations 80 to
        // 120 with depth 300 give -220 to 120. Unlike EikonalModelTask, no horizontal margin is
        // added.
        solver.configure(minX, maxX, minY, maxY, minZ - depth, maxZ, cellSize, velocity, gradient);
        // Coordinates, station ids and times go in the order they were collected, one index per
        // pick.
        double[] rms = solver.invert(s.toArray(new double[0][]), r.toArray(new double[0][]), shotIds, receiverIds,
                times, iterations);
        // kept for the eikonal time-shift worker
        solver.save(session.getPath(com.BrasaLin.Refraction.Eikonal2D.EikonalTraveltimes.MODEL_FOLDER) + MODEL_NAME);
        return rms;
    }

    protected static int[] coordinateColumns(Table_Abstract table) throws Exception {
        // Indices 1 to 3 of STATION_COLUMNS are read as x, y and elevation; index 0 (the station
        // number) is not used here.
        String[] names = RefractionSession.STATION_COLUMNS;
        return new int[] { table.column_indexOfColumn(names[1]), table.column_indexOfColumn(names[2]),
                table.column_indexOfColumn(names[3]) };
    }

    protected static double[] coordinates(Table_Abstract table, int row, int[] columns) throws Exception {
        double[] p = new double[3];
        for (int i = 0; i < 3; i++)
            p[i] = columns[i] < 0 ? 0.0 : table.getDouble(row, columns[i]);
        return p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == refreshButton) {
                refreshColumns();
            } else if (event.getSource() == runButton) {
                // An empty combo box has no selection, which means there were no trace-table
                // columns at the last refresh.
                if (shotColumn.getSelectedItem() == null) {
                    report.setText("The project has no trace table columns to read picks from.\n");
                    return;
                }
                int iterations = Tools_Widget.extractInteger(iterationField, 5, 1, 100);
                double[] rms = runTomography((String) shotColumn.getSelectedItem(),
                        (String) receiverColumn.getSelectedItem(), (String) pickColumn.getSelectedItem(),
                        Tools_Widget.extractDouble(offsetField, 2000.0, 1.0, 1.0e6),
                        Tools_Widget.extractDouble(cellField, 25.0, 0.5, 1000.0),
                        Tools_Widget.extractDouble(depthField, 300.0, 1.0, 1.0e5),
                        Tools_Widget.extractDouble(velocityField, 800.0, 10.0, 10000.0),
                        Tools_Widget.extractDouble(gradientField, 2.0, 0.0, 100.0), iterations);
                // Each run replaces the previous report.
                report.setText(describe(rms));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** The report of a run: RMS residual before and after each iteration and after the delay split. */
    public static String describe(double[] rms) {
        if (rms == null)
            return "No picks within the maximum offset.\n";
        StringBuilder text = new StringBuilder();
        // rms[0] is the start model, the middle entries are iterations and the last entry follows
        // the delay split; a 7-element array gives start, iterations 1 to 5 and delays. With one
        // element, that value is printed both as start and as after delays.
        text.append(String.format("start model: RMS residual %.2f ms%n", rms[0]));
        for (int i = 1; i < rms.length - 1; i++)
            text.append(String.format("iteration %d: RMS residual %.2f ms%n", i, rms[i]));
        text.append(String.format("after shot and receiver delays: %.2f ms%n", rms[rms.length - 1]));
        return text.toString();
    }

    @Override
    public String getTitle() {
        return "Eikonal tomography";
    }

    @Override
    public String getSubtitle() {
        return "Velocity grid fitted to first-break picks";
    }

    @Override
    public String getDescription() {
        return "Fits a velocity grid to the project's first-break picks by eikonal travel times and SIRT, then "
                + "splits the remaining residuals into shot and receiver delays.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
