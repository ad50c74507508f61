/*
 * Reads the project's velocity functions from the database into a volume model. The session
 * supplies the database, and the static reader queries and groups the rows. The instance method
 * turns any failure into a logged exception and an empty model. Rows come back sorted by x, y and
 * level, so each location's rows are contiguous with rising levels, and each run of equal x and y
 * becomes one control point.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.Stack.VolumeModel;

/**
 * The velocity model of the open project, kept as velocity functions in the project database: table
 * {@link #VELOCITY_TABLE}, one row per level of a function, columns {@link #X_COLUMN}, {@link #Y_COLUMN} (location),
 * {@link #LEVEL_COLUMN} (time in ms, rising within a function) and {@link #VELOCITY_COLUMN}. The rows of one location
 * form one control point of a {@link VolumeModel}; between locations the model interpolates.
 */
public class ModelManager {

    public static final String VELOCITY_TABLE = "velocity_functions";
    public static final String X_COLUMN = "x";
    public static final String Y_COLUMN = "y";
    public static final String LEVEL_COLUMN = "level";
    public static final String VELOCITY_COLUMN = "velocity";

    /**
     * May be null; getVelocityModel then gets a null database and returns an empty model.
     */
    protected final RefractionSession session;

    public ModelManager(RefractionSession session) {
        this.session = session;
    }

    /**
     * the velocity model read from the project database as it is now; an empty model (no control points) when no
     * project is open or the database holds no velocity functions
     */
    public VolumeModel getVelocityModel() {
        try {
            DatabaseConnection database = session == null ? null : session.getDatabase();
            return readVelocityModel(database);
        } catch (Exception e) {
            // Failures are logged rather than thrown, so callers always receive a model.
            ExceptionMonitor.add(e);
            return new VolumeModel();
        }
    }

    /** the velocity functions of a database as a model (empty without the table) */
    public static VolumeModel readVelocityModel(DatabaseConnection database) throws Exception {
        VolumeModel model = new VolumeModel();
        // Checking for the table first lets a project without velocity functions yield an empty
        // model instead of a query error.
        if (database == null || !database.hasTable(VELOCITY_TABLE))
            return model;
        String sql = "SELECT " + SqlTableSource.quote(X_COLUMN) + ", " + SqlTableSource.quote(Y_COLUMN) + ", "
                + SqlTableSource.quote(LEVEL_COLUMN) + ", " + SqlTableSource.quote(VELOCITY_COLUMN) + " FROM "
                + SqlTableSource.quote(VELOCITY_TABLE) + " ORDER BY 1, 2, 3";
        Table_Abstract rows = database.queryTable(VELOCITY_TABLE, sql, 0);
        int n = rows.row_count();
        int first = 0;
        while (first < n) {
            double x = rows.getDouble(first, 0), y = rows.getDouble(first, 1);
            int last = first;
            // Groups by exact double equality: rows at (100, 200) three times, then (100, 250),
            // end the first group at its third row.
            while (last + 1 < n && rows.getDouble(last + 1, 0) == x && rows.getDouble(last + 1, 1) == y)
                last++;
            // one function: its levels rising, a repeated level keeps the first value
            double[] levels = new double[last - first + 1], values = new double[last - first + 1];
            int count = 0;
            for (int r = first; r <= last; r++) {
                double level = rows.getDouble(r, 2);
                // The negated test also drops NaN levels. Levels 0, 100, 100, 300 keep 0, 100,
                // 300.
                if (count > 0 && !(level > levels[count - 1]))
                    continue;
                levels[count] = level;
                values[count] = rows.getDouble(r, 3);
                count++;
            }
            // The arrays are trimmed to the levels actually kept before being handed to the model.
            model.add(x, y, java.util.Arrays.copyOf(levels, count), java.util.Arrays.copyOf(values, count));
            first = last + 1;
        }
        return model;
    }
}
