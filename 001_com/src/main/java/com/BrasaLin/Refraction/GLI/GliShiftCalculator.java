/*
 * Holds a named GliModelSet and grids its valid models into per-layer velocity surfaces and
 * layer-top elevation surfaces, built from Guard objects supplied by the session. From these
 * surfaces it derives a static for each station. load and setModels fill the set and then call
 * build; until build has produced surfaces, stationStatic returns 0. computeStatics walks the shot
 * and receiver tables, writes the static column and pushes it to the database. start runs
 * computeStatics on a daemon thread, stop sets a volatile flag that is checked between rows, and
 * join waits for the run and returns its count.
 */
package com.BrasaLin.Refraction.GLI;

import java.io.File;
import java.util.ArrayList;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * A named GLI statics model of the project: the GLI models of its control locations (kept in a folder of the
 * project's GLI directory), gridded into surfaces over the project's bin grid — per layer its velocity
 * ({@link #getValueSurfaces()}) and the elevation of its top ({@link #getDepthSurfaces()}; surface 0 is the ground,
 * from the station elevations). {@link #start()} computes the static of every shot and receiver station from the
 * surfaces in the background and writes it (ms) into the column {@link #STATIC_COLUMN} of the station tables and
 * the project database; {@link #stop()} ends such a run.
 */
public class GliShiftCalculator {

    public static final String STATIC_COLUMN = "gli_static";

    /** datum elevation of the statics */
    public double datum = 0.0;
    /** velocity from the base of the weathering to the datum; 0: the refractor velocity */
    public double replacementVelocity = 0.0;

    protected String name = "";
    protected final GliModelSet models = new GliModelSet();
    protected final ArrayList<Guard> valueSurfaces = new ArrayList<>();
    protected final ArrayList<Guard> depthSurfaces = new ArrayList<>();
    protected int seriesCount = 0;
    /**
     * Volatile so that a stop set on another thread is seen by the worker's loops.
     */
    protected volatile boolean stopRequested;
    protected volatile Thread worker;
    /**
     * Written by the worker at the end of a run and read by join after Thread.join, which makes
     * the write visible; a run that throws leaves the previous count.
     */
    protected int lastCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null becomes the empty string, so folder() never contains the text "null".
        this.name = name == null ? "" : name;
    }

    public GliModelSet getModels() {
        return models;
    }

    /** the folder of this model in the project's GLI directory */
    public String folder() {
        // The directory string is joined to the name without adding a separator; the trailing
        // separator is added only after the name.
        return RefractionSession.getInstance().getGliDirectory() + name + File.separator;
    }

    /** Reads the model called {@code name} from the project's GLI directory and grids it. */
    public void load(String name) throws Exception {
        setName(name);
        models.load(folder());
        build();
    }

    /** Takes the models of a set (copies of their branches) and grids them. */
    public void setModels(GliModelSet set) throws Exception {
        models.clear();
        for (GliModel m : set.getModels()) {
            // Models and branches are copied field by field, so later edits to the source set do
            // not reach this model's branches.
            GliModel copy = new GliModel(m.x, m.y, m.value);
            for (GliModel.Branch b : m.getBranches())
                copy.getBranches().add(new GliModel.Branch(b.intercept, b.velocity, b.startOffset, b.endOffset));
            models.add(copy);
        }
        build();
    }

    /** Writes the models into this model's folder. */
    public void save() throws Exception {
        models.save(folder());
    }

    /** number of refractors (layers below the first) of the gridded model */
    public int getSeriesCount() {
        return seriesCount;
    }

    /** velocity of layer 0 .. {@link #getSeriesCount()} */
    public ArrayList<Guard> getValueSurfaces() {
        return valueSurfaces;
    }

    /** elevation of the top of layer 0 (the ground) .. {@link #getSeriesCount()} */
    public ArrayList<Guard> getDepthSurfaces() {
        return depthSurfaces;
    }

    /** Grids the valid models: as many layers as the model with the fewest branches has. */
    public void build() throws Exception {
        valueSurfaces.clear();
        depthSurfaces.clear();
        seriesCount = 0;
        ArrayList<GliModel> valid = models.validModels();
        if (valid.isEmpty())
            return;
        // The layer count is the smallest branch count, so every model supplies every gridded
        // layer: models with 3, 2 and 4 branches give 2 layers.
        int layers = Integer.MAX_VALUE;
        for (GliModel m : valid)
            layers = Math.min(layers, m.getBranches().size());
        RefractionSession session = RefractionSession.getInstance();
        Guard ground = session.createGuard();
        for (Table_Abstract table : new Table_Abstract[] { session.shotTable(), session.receiverTable() }) {
            if (table == null)
                continue;
            int[] c = columns(table);
            // A table lacking any of the x, y or elevation columns adds no ground points.
            if (c[0] < 0 || c[1] < 0 || c[2] < 0)
                continue;
            for (int row = 0; row < table.row_count(); row++)
                ground.addPoint(table.getDouble(row, c[0]), table.getDouble(row, c[1]),
                        (float) table.getDouble(row, c[2]), 1.0f);
        }
        // The ground is depth surface 0, filled from the station elevations of both tables.
        depthSurfaces.add(ground);
        for (int j = 0; j < layers; j++)
            valueSurfaces.add(session.createGuard());
        // Depth surfaces 1 .. layers-1 join the ground, so depthSurfaces ends up the same size as
        // valueSurfaces.
        for (int j = 1; j < layers; j++)
            depthSurfaces.add(session.createGuard());
        for (GliModel m : valid) {
            double[] v = m.velocities();
            double[] h = m.thicknesses();
            // The first layer top is the gridded ground at the model's location, not the model's
            // own value.
            double top = ground.interpolate(m.x, m.y);
            for (int j = 0; j < layers; j++) {
                valueSurfaces.get(j).addPoint(m.x, m.y, (float) v[j], 1.0f);
                if (j > 0) {
                    // Each top is the previous top less the thickness of the layer above. With a
                    // ground of 100, h[0] = 5 and h[1] = 12, layer 1's top is 95 and layer 2's is
                    // 83.
                    top -= h[j - 1];
                    depthSurfaces.get(j).addPoint(m.x, m.y, (float) top, 1.0f);
                }
            }
        }
        // The deepest layer is the refractor, so 3 layers give 2 series.
        seriesCount = layers - 1;
    }

    /** shot/receiver table columns x, y, elevation */
    protected static int[] columns(Table_Abstract table) throws Exception {
        // Entries 1 to 3 of the station column names are taken as x, y and elevation; a negative
        // index marks a missing column.
        String[] names = RefractionSession.STATION_COLUMNS;
        return new int[] { table.column_indexOfColumn(names[1]), table.column_indexOfColumn(names[2]),
                table.column_indexOfColumn(names[3]) };
    }

    /**
     * The static (ms) of a station: vertical time through the layers above the deepest refractor, and on from
     * the refractor to the datum at the replacement velocity. The layer tops come from the depth surfaces, shifted
     * with the station's own elevation.
     */
    public double stationStatic(double x, double y, double elevation) {
        if (valueSurfaces.isEmpty())
            return 0.0;
        // The deepest velocity surface is the refractor, which the loop does not cross.
        int last = valueSurfaces.size() - 1;
        double groundGrid = depthSurfaces.get(0).interpolate(x, y);
        double time = 0.0, depth = 0.0;
        for (int j = 0; j < last; j++) {
            double top = j == 0 ? groundGrid : depthSurfaces.get(j).interpolate(x, y);
            double bottom = depthSurfaces.get(j + 1).interpolate(x, y);
            // The thickness is clamped at 0 where the gridded tops cross.
            double h = Math.max(0.0, top - bottom);
            time += h / valueSurfaces.get(j).interpolate(x, y);
            depth += h;
        }
        double vr = replacementVelocity > 0.0 ? replacementVelocity : valueSurfaces.get(last).interpolate(x, y);
        // The rest of the way from the station elevation, less the summed thickness, down to the
        // datum is covered at vr. With an elevation of 100, one 10 thick layer at 500 and vr 2000
        // over datum 0, the time is 0.02 + 90/2000 = 0.065 s, giving a result of 65 ms.
        time += (elevation - depth - datum) / vr;
        return 1000.0 * time;
    }

    /**
     * Writes the static of every station of the shot and receiver tables; returns the number of stations done
     * (fewer when stopped).
     */
    public int computeStatics() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        DatabaseConnection database = session.getDatabase();
        int done = 0;
        String[] names = { RefractionSession.SHOT_TABLE, RefractionSession.RECEIVER_TABLE };
        Table_Abstract[] tables = { session.shotTable(), session.receiverTable() };
        for (int t = 0; t < 2 && !stopRequested; t++) {
            Table_Abstract table = tables[t];
            if (table == null)
                continue;
            int[] c = columns(table);
            // The static column is appended to the table when it is missing.
            int column = table.column_indexOfColumn(STATIC_COLUMN);
            if (column < 0) {
                table.column_append(STATIC_COLUMN, DataType.Double);
                column = table.column_indexOfColumn(STATIC_COLUMN);
            }
            for (int row = 0; row < table.row_count() && !stopRequested; row++) {
                double x = table.getDouble(row, c[0]), y = table.getDouble(row, c[1]);
                table.putDouble(row, column, stationStatic(x, y, table.getDouble(row, c[2])));
                done++;
            }
            // The database update runs for every table that is entered, including one whose rows
            // were cut short by a stop.
            if (database != null) {
                database.ensureColumn(names[t], STATIC_COLUMN, DataType.Double);
                database.updateTable(table, STATIC_COLUMN);
            }
        }
        lastCount = done;
        return done;
    }

    /** Starts computing the statics in the background (nothing when a run is going on). */
    public synchronized void start() {
        // Being synchronized keeps two concurrent start calls from both creating a worker.
        if (worker != null && worker.isAlive())
            return;
        // The flag is reset before each run so that an earlier stop does not end the new one at
        // once.
        stopRequested = false;
        worker = new Thread(() -> {
            try {
                computeStatics();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }, "GLI statics " + name);
        // Being a daemon, the worker does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    /** Asks a running computation to stop. */
    public void stop() {
        stopRequested = true;
    }

    /** waits for the background run to end; the number of stations it did */
    public int join() throws InterruptedException {
        // The volatile field is copied to a local so that the same thread is checked and joined.
        Thread t = worker;
        if (t != null)
            t.join();
        return lastCount;
    }
}
