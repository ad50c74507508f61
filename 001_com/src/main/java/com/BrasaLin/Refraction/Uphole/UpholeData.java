/*
 * Reads uphole velocity functions from a delimited text file or from a table in the project's
 * uphole database, and turns them into velocity lookups. fromConfig parses the file with
 * loadTable, replaces any table of the same name and calls select. select reads the table back and
 * builds parallel lists of positions and depth-sorted velocity pairs through readFunctions.
 * initialize samples every function on a regular depth grid: fill and getVelocity need that grid,
 * and addTrace uses it when it exists. select, which applyColumns also ends with, discards the
 * grid, so initialize has to run again after either.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.JDBC.TextTableSource;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Uphole velocity functions of a project: a table in the project's uphole database (folder {@link #FOLDER}), one
 * row an uphole with its position ({@code x}, {@code y}, {@code elevation}) and pairs of columns
 * {@code depth_k}/{@code velocity_k} (k = 1, 2, …): from depth_k (metres below the surface) down, the velocity is
 * velocity_k. Velocities between the upholes are weighted by inverse squared distance.
 */
public class UpholeData {

    public static final String FOLDER = "uphole";
    public static final String DEPTH_PREFIX = "depth_";
    public static final String VELOCITY_PREFIX = "velocity_";
    public static final String TIME_PREFIX = "time_";

    protected DatabaseConnection connection;
    protected String databaseName;
    protected Table_Abstract points;
    /** per uphole: x, y; and its velocity function as {depth, velocity} pairs sorted by depth */
    protected final ArrayList<double[]> positions = new ArrayList<double[]>();
    protected final ArrayList<double[][]> functions = new ArrayList<double[][]>();
    /** velocities sampled every {@link #spacing} metres down to {@link #sampledDepth} (by {@link #initialize}) */
    protected float[][] sampled;
    protected double spacing, sampledDepth;

    //==============================================================================================================
    // Tables

    /**
     * Reads the text file of a column configuration: the first line names the columns (replaced by the
     * configuration's names where it has them), the other lines are the rows; fields are separated by tabs, commas,
     * semicolons or blanks. Every column is text (numbers are read from it).
     */
    public static Table_Abstract loadTable(ColumnConfig config) throws Exception {
        // The table is named after the file, extension included; fromConfig renames it.
        Table_Memory table = new Table_Memory(new File(config.filePath).getName());
        try (BufferedReader reader = new BufferedReader(new FileReader(config.filePath))) {
            String header = reader.readLine();
            // An empty file gives a table with no columns and no rows.
            if (header == null)
                return table;
            String[] names = split(header);
            int[] columns = new int[names.length];
            for (int c = 0; c < names.length; c++) {
                // Configured names replace header names by position; a null entry, or a header
                // column beyond the configured list, keeps the header's own name.
                String name = c < config.columnNames.size() && config.columnNames.get(c) != null ? config.columnNames.get(c) : names[c];
                columns[c] = table.column_append(name, DataType.Text);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so they add no empty rows.
                if (line.trim().isEmpty())
                    continue;
                String[] fields = split(line);
                int row = table.row_increment();
                // A short line leaves its trailing cells unset; fields beyond the header's count
                // are dropped.
                for (int c = 0; c < columns.length && c < fields.length; c++)
                    table.putString(row, columns[c], fields[c]);
            }
        }
        return table;
    }

    /** the column names of a text file (its first line) */
    public static ArrayList<String> readColumnNames(String path) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String header = reader.readLine();
            if (header != null)
                for (String name : split(header))
                    names.add(name);
        }
        return names;
    }

    /**
     * The delimiter is chosen for each line separately, in the order tab, comma, semicolon, then
     * any whitespace, so a line holding both commas and semicolons is split on commas. Whitespace
     * around the delimiter is removed, e.g. "a , b" gives "a" and "b".
     */
    protected static String[] split(String line) {
        String trimmed = line.trim();
        if (trimmed.contains("\t"))
            return trimmed.split("\\s*\\t\\s*");
        if (trimmed.contains(","))
            return trimmed.split("\\s*,\\s*");
        if (trimmed.contains(";"))
            return trimmed.split("\\s*;\\s*");
        return trimmed.split("\\s+");
    }

    /**
     * Imports the file of a column configuration into the project's uphole database (as a table named after the
     * file) and gives the data of that table.
     */
    public static UpholeData fromConfig(ColumnConfig config) throws Exception {
        UpholeData data = new UpholeData();
        Table_Abstract table = loadTable(config);
        String name = new File(config.filePath).getName().replaceAll("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_]", "_");
        if (name.isEmpty())
            name = FOLDER;
        table.setName(name);
        DatabaseConnection db = data.getConnection();
        // A table of that name is dropped first, so importing the same file again replaces its
        // data.
        if (db.hasTable(name))
            db.dropTable(name);
        db.createTable(table);
        data.select(name);
        return data;
    }

    /** the project's uphole database (opened when first asked for) */
    public DatabaseConnection getConnection() {
        try {
            // A closed connection is reopened as well; with no project path the result is null,
            // and an exception is recorded while the previous connection, possibly null, is
            // returned.
            if (connection == null || connection.isClosed()) {
                String path = RefractionSession.getInstance().projectPath();
                if (path == null)
                    return null;
                // The folder is created on first use.
                File folder = new File(path + FOLDER);
                if (!folder.isDirectory())
                    folder.mkdirs();
                connection = new TextTableSource(false, folder.getPath());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return connection;
    }

    /** the name of the uphole table in use (null before one was selected) */
    public String getDatabaseName() {
        return databaseName;
    }

    /** reads the uphole table of that name from the uphole database */
    public void select(String name) {
        databaseName = name;
        // All derived state is cleared first, so a missing table or a failed read leaves the
        // object unloaded, with no functions and no samples.
        points = null;
        positions.clear();
        functions.clear();
        sampled = null;
        try {
            DatabaseConnection db = getConnection();
            if (name == null || db == null || !db.hasTable(name))
                return;
            points = db.queryTable(name, "SELECT * FROM " + SqlTableSource.quote(name), 0);
            points.setName(name);
            readFunctions();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public boolean isLoaded() {
        return points != null;
    }

    /** the uphole table (positions and functions), null before a table was read */
    public Table_Abstract getPoints() {
        return points;
    }

    /** the velocity functions of the table's rows (rows without position or without any pair are left out) */
    protected void readFunctions() throws Exception {
        positions.clear();
        functions.clear();
        if (points == null)
            return;
        // Positions come from the x and y entries of the session's station column names; rows
        // without numeric values there are left out below.
        int cx = points.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
        int cy = points.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
        if (cx < 0 || cy < 0)
            return;
        ArrayList<int[]> pairs = new ArrayList<int[]>();
        // Pairs are looked up from k = 1 upward and the search ends at the first k missing either
        // column, so depth_3 is never read if depth_2 is absent.
        for (int k = 1;; k++) {
            int cd = points.column_indexOfColumn(DEPTH_PREFIX + k);
            int cv = points.column_indexOfColumn(VELOCITY_PREFIX + k);
            if (cd < 0 || cv < 0)
                break;
            pairs.add(new int[] { cd, cv });
        }
        for (int row = 0; row < points.row_count(); row++) {
            ArrayList<double[]> function = new ArrayList<double[]>();
            for (int[] pair : pairs) {
                // A non-numeric pair is skipped without ending the row's function; a negative
                // depth or a non-positive velocity is also dropped.
                if (!points.canConvertToDouble(row, pair[0]) || !points.canConvertToDouble(row, pair[1]))
                    continue;
                double depth = points.getDouble(row, pair[0]), velocity = points.getDouble(row, pair[1]);
                if (velocity > 0 && depth >= 0)
                    function.add(new double[] { depth, velocity });
            }
            if (function.isEmpty() || !points.canConvertToDouble(row, cx) || !points.canConvertToDouble(row, cy))
                continue;
            // Sorting by depth lets velocityAt and getMaxDepth rely on order, whatever order the
            // columns had.
            function.sort((a, b) -> Double.compare(a[0], b[0]));
            positions.add(new double[] { points.getDouble(row, cx), points.getDouble(row, cy) });
            functions.add(function.toArray(new double[0][]));
        }
    }

    /** the deepest depth of any velocity function (0 without functions) */
    public double getMaxDepth() {
        double max = 0.0;
        // After the sort the last pair is the deepest.
        for (double[][] f : functions)
            max = Math.max(max, f[f.length - 1][0]);
        return max;
    }

    /** the velocity of one function at a depth (the first velocity above its first depth) */
    protected static double velocityAt(double[][] function, double depth) {
        // Takes the last pair whose depth is at or above the given depth: {{0, 500}, {4, 1200},
        // {10, 2500}} gives 500 at depth 3, 1200 at 4 and 2500 at 12.
        double v = function[0][1];
        for (double[] pair : function)
            if (depth >= pair[0])
                v = pair[1];
        return v;
    }

    /**
     * Samples every function every spacing metres down to maxDepth, so that {@link #addTrace} reads them fast; the
     * mean sampled velocity is then {@link #getVelocity()}.
     */
    public void initialize(double spacing, double maxDepth) {
        // The floor on spacing keeps the sample count finite and the divisions non-zero; for
        // spacing 0.5 and maxDepth 10 there are 21 samples at 0, 0.5 … 10.
        this.spacing = Math.max(1e-3, spacing);
        this.sampledDepth = Math.max(0.0, maxDepth);
        int n = 1 + (int) Math.ceil(sampledDepth / this.spacing);
        sampled = new float[functions.size()][n];
        for (int u = 0; u < functions.size(); u++)
            for (int i = 0; i < n; i++)
                sampled[u][i] = (float) velocityAt(functions.get(u), i * this.spacing);
    }

    /** the mean velocity of the sampled functions; 0 before {@link #initialize} or without functions */
    public double getVelocity() {
        if (sampled == null || sampled.length == 0)
            return 0.0;
        // Every sample of every uphole counts equally, whatever its depth or position.
        double sum = 0.0;
        int n = 0;
        for (float[] column : sampled)
            for (float v : column) {
                sum += v;
                n++;
            }
        return n > 0 ? sum / n : 0.0;
    }

    /**
     * The velocities at a point for a list of depths below the surface: the functions' velocities at each depth,
     * weighted by 1 / (squared distance + 1 m²).
     *
     * @param elevation  the surface elevation at the point (the functions are below the surface)
     * @param velocities receives one velocity a depth (as many as fit)
     */
    public void addTrace(double x, double y, double elevation, float[] depths, float[] velocities) {
        // With no functions the output array is left as it was.
        int n = Math.min(depths.length, velocities.length);
        if (functions.isEmpty())
            return;
        double[] weights = new double[functions.size()];
        double total = 0.0;
        for (int u = 0; u < weights.length; u++) {
            double dx = positions.get(u)[0] - x, dy = positions.get(u)[1] - y;
            // The added 1 keeps the weight finite on top of an uphole: distance 0 gives 1 and
            // distance 3 gives 0.1.
            weights[u] = 1.0 / (dx * dx + dy * dy + 1.0);
            total += weights[u];
        }
        for (int i = 0; i < n; i++) {
            double sum = 0.0;
            for (int u = 0; u < weights.length; u++)
                sum += weights[u] * sampledVelocity(u, depths[i]);
            velocities[i] = (float) (sum / total);
        }
    }

    protected double sampledVelocity(int u, double depth) {
        // Within the sampled range the nearest sample is read, e.g. spacing 0.5 and depth 1.3 give
        // index 3, depth 1.5; outside it, or before initialize, the function is evaluated exactly.
        if (sampled != null && depth >= 0 && depth <= sampledDepth)
            return sampled[u][(int) Math.round(depth / spacing)];
        return velocityAt(functions.get(u), depth);
    }

    /**
     * Makes the pairs of the table from the columns chosen in the rows of the column dialog (its rows carry the
     * combos firstCombo, secondCombo and thirdCombo): row k's first column becomes depth_k, its second velocity_k
     * and, when the third column is in use, its third time_k. The table is written back to the uphole database and
     * read again. (The rows are taken by their combos so that this model does not depend on the dialog.)
     */
    public void applyColumns(java.util.List<?> rows, boolean useThird) throws Exception {
        if (points == null)
            return;
        // k counts only the accepted rows, so the new columns are numbered without gaps, which
        // readFunctions needs because it stops at the first missing k.
        int k = 0;
        for (Object row : rows) {
            String depth = chosen(row, "firstCombo"), velocity = chosen(row, "secondCombo");
            if (depth == null || depth.trim().isEmpty() || velocity == null || velocity.trim().isEmpty())
                continue;
            k++;
            copyColumn(depth, DEPTH_PREFIX + k);
            copyColumn(velocity, VELOCITY_PREFIX + k);
            String time = chosen(row, "thirdCombo");
            if (useThird && time != null && !time.trim().isEmpty())
                copyColumn(time, TIME_PREFIX + k);
        }
        // The table is rewritten and read again through select, which also drops the sampled grid.
        DatabaseConnection db = getConnection();
        if (db.hasTable(databaseName))
            db.dropTable(databaseName);
        db.createTable(points);
        select(databaseName);
    }

    /** the column chosen in a row's combo (the public field of that name), or null */
    protected static String chosen(Object row, String combo) {
        try {
            // Reflection reads the public field named by the combo; a value that is not a
            // ComboStringListWrapper gives null, and a missing field is recorded and gives null.
            Object value = row.getClass().getField(combo).get(row);
            return value instanceof ComboStringListWrapper ? ((ComboStringListWrapper) value).getSelectedString() : null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void copyColumn(String from, String to) throws Exception {
        int source = points.column_indexOfColumn(from);
        if (source < 0)
            throw new Exception("No column " + from + " in the uphole table");
        // Non-numeric cells become 0.0; readFunctions accepts that as a depth but drops a velocity
        // of 0.
        int target = points.column_append(to, DataType.Double);
        for (int row = 0; row < points.row_count(); row++)
            points.putDouble(row, target, points.canConvertToDouble(row, source) ? points.getDouble(row, source) : 0.0);
    }

    /** the depth down to which the functions were sampled by {@link #initialize} (0 before) */
    public double getPosition() {
        return sampled == null ? 0.0 : sampledDepth;
    }

    /** true when no velocity function has been sampled (none read, or {@link #initialize} not called) */
    public boolean isInvalid() {
        return sampled == null || sampled.length == 0;
    }

    /** the thickness between two elevations (top above bottom), at most the sampled depth; 0 when inverted */
    public double computeSpan(double top, double bottom) {
        // Top 120, bottom 100 and a sampled depth of 15 give 15; a bottom above the top gives 0.
        return Math.max(0.0, Math.min(top - bottom, sampledDepth));
    }

    /**
     * The mean sampled velocity of the functions for a list of depths below the top of a layer whose top is at
     * elevation top under a surface at elevation surface; below the layer's bottom the velocity at the bottom is
     * kept.
     *
     * @param depths depths below the layer top (read)
     * @param values receives one velocity a depth (as many as fit)
     */
    public void fill(double top, double bottom, double surface, float[] depths, float[] values) {
        if (isInvalid())
            return;
        int n = Math.min(depths.length, values.length);
        // Elevations become depths below the surface, with the bottom never above the top: surface
        // 100, top 95, bottom 80 and depths {0, 10, 20} read at depths 5, 15 and 20, the last
        // capped at the bottom.
        double topDepth = Math.max(0.0, surface - top);
        double bottomDepth = Math.max(topDepth, surface - bottom);
        for (int i = 0; i < n; i++) {
            double depth = Math.min(topDepth + depths[i], bottomDepth);
            // The index is held within the grid, so depths past the sampled depth read the last
            // sample; the velocity is a plain mean over the upholes, not weighted by distance.
            int sample = Math.min(sampled[0].length - 1, Math.max(0, (int) Math.round(depth / spacing)));
            double sum = 0.0;
            for (float[] column : sampled)
                sum += column[sample];
            values[i] = (float) (sum / sampled.length);
        }
    }
}
