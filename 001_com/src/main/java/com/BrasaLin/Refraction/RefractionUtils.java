/*
 * Static helpers that read the shot and receiver tables held by the RefractionSession singleton
 * and derive values from their positions and columns: column name lists and ranges, the main
 * inline direction, bin-grid extents, gridded basemaps, inverse-distance delay times, map layers
 * and text exports. Most methods fetch session.shotTable() and session.receiverTable() on each
 * call and treat a null table as absent. Station x and y always come from STATION_COLUMNS[1] and
 * [2], and the station label from STATION_COLUMNS[0]. Helpers without a throws clause pass each
 * exception to ExceptionMonitor and go on with the next table; the others let exceptions reach the
 * caller. The bin-grid helpers share stationPositions for their input.
 */
package com.BrasaLin.Refraction;

/** Helpers of the refraction project code. */
public class RefractionUtils {

    /**
     * Makes a name usable as a table column name: surrounding blanks removed, every character that is not a
     * letter, digit or underscore replaced by an underscore, and a leading digit prefixed by an underscore.
     *
     * @param name      the name typed by the user
     * @param lowerCase true to give the name in lower case
     * @param upperCase true to give the name in upper case (ignored when lowerCase is true)
     */
    public static String normalize(String name, boolean lowerCase, boolean upperCase) {
        // A null name gives an empty string instead of an exception.
        if (name == null)
            return "";
        String trimmed = name.trim();
        // The extra slot of capacity leaves room for the underscore that may be inserted at the
        // front.
        StringBuilder out = new StringBuilder(trimmed.length() + 1);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Example: " 3d vel-x " trims to "3d vel-x" and becomes "3d_vel_x" here, then
            // "_3d_vel_x" after the digit check below; Character.isLetterOrDigit also keeps
            // non-ASCII letters.
            out.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        // The length check covers a blank name, which leaves the builder empty.
        if (out.length() > 0 && Character.isDigit(out.charAt(0)))
            out.insert(0, '_');
        String result = out.toString();
        // lowerCase wins when both flags are true.
        if (lowerCase)
            return result.toLowerCase();
        return upperCase ? result.toUpperCase() : result;
    }

    /**
     * The range of a column over the shot and/or the receiver table of the open project (not valid when no
     * chosen table has the column).
     */
    public static com.SoldeBex.Shared.Range_Double getRange(String column, boolean shots, boolean receivers) {
        com.SoldeBex.Shared.Range_Double range = new com.SoldeBex.Shared.Range_Double();
        RefractionSession session = RefractionSession.getInstance();
        // A table that is not chosen becomes a null entry, so one loop serves every flag
        // combination.
        com.SoldeBex.Data.Table_Abstract[] tables = { shots ? session.shotTable() : null,
                receivers ? session.receiverTable() : null };
        for (com.SoldeBex.Data.Table_Abstract table : tables) {
            try {
                // The check sits inside the try, so a table that fails is skipped and the other
                // table still counts.
                if (table == null || column == null || !table.column_exists(column))
                    continue;
                com.SoldeBex.Shared.Range_Double part = new com.SoldeBex.Shared.Range_Double();
                table.column_range(column, part);
                // Only a valid per-table range is merged, so a table whose column gives no usable
                // range cannot spoil the other's.
                if (part.rangeValid())
                    range.expandRange(part);
            } catch (Exception e) {
                com.SoldeBex.Shared.ExceptionMonitor.add(e);
            }
        }
        return range;
    }

    /**
     * The direction (radians from the x axis, in (-pi/2, pi/2]) along which the shot and receiver positions spread
     * most: the principal axis of their x/y covariance. A table may be null; a table without x or y column is left
     * out.
     */
    public static double computeInlineAngle(com.SoldeBex.Data.Table_Abstract shots,
            com.SoldeBex.Data.Table_Abstract receivers) {
        // Running sums over all positions, so the covariance needs only one pass.
        double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (double[] p : stationPositions(shots, receivers)) {
            n++;
            sx += p[0];
            sy += p[1];
            sxx += p[0] * p[0];
            syy += p[1] * p[1];
            sxy += p[0] * p[1];
        }
        // With fewer than two positions there is no direction, and 0 means along x.
        if (n < 2)
            return 0.0;
        // Population variances and covariance as E[xx] - E[x]E[x], and so on.
        double cxx = sxx / n - (sx / n) * (sx / n);
        double cyy = syy / n - (sy / n) * (sy / n);
        double cxy = sxy / n - (sx / n) * (sy / n);
        // Half the atan2 of the covariance terms is the principal-axis angle. Example: (0,0),
        // (1,1), (2,2) give cxx = cyy = cxy = 2/3, so atan2(4/3, 0) = pi/2 and the result is pi/4.
        // Identical points give atan2(0, 0) = 0.
        return 0.5 * Math.atan2(2.0 * cxy, cxx - cyy);
    }

    /**
     * Sets the extent of a bin grid to the shot and receiver positions of the open project: the origin at the
     * smallest x and y and the inline/crossline range so that each position with the margin around it falls
     * inside. Bin size and angle are the conversion's own.
     */
    public static void configureBins(com.SoldeBex.Math.Grid3D_Conversion conversion, double margin) {
        RefractionSession session = RefractionSession.getInstance();
        java.util.List<double[]> points = stationPositions(session.shotTable(), session.receiverTable());
        // Without stations, the conversion is left exactly as it was.
        if (points.isEmpty())
            return;
        // The origin is the smallest x and the smallest y, taken separately, so it need not be a
        // station.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
        }
        conversion.setOrigin(minX, minY);
        // Each position is passed together with the margin that must also fall inside the grid.
        for (double[] p : points)
            conversion.addToRangeFinder(p[0], p[1], margin);
    }

    /** the x/y positions of the rows of the tables (null tables and tables without x or y are skipped) */
    static java.util.List<double[]> stationPositions(com.SoldeBex.Data.Table_Abstract... tables) {
        java.util.List<double[]> points = new java.util.ArrayList<double[]>();
        for (com.SoldeBex.Data.Table_Abstract table : tables) {
            try {
                if (table == null)
                    continue;
                // Positions are looked up by column name in every table; an index below 0 means
                // the column is missing.
                int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
                int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
                if (cx < 0 || cy < 0)
                    continue;
                // One [x, y] pair per row, in table order and in the order the tables are given.
                for (int row = 0; row < table.row_count(); row++)
                    points.add(new double[] { table.getDouble(row, cx), table.getDouble(row, cy) });
            } catch (Exception e) {
                // Rows added before a table fails stay in the list.
                com.SoldeBex.Shared.ExceptionMonitor.add(e);
            }
        }
        return points;
    }


    /**
     * Reads the open project's shot and receiver tables again from its database, without telling the views, so that
     * the column lists an editor offers next are current. Nothing happens while no project is open.
     */
    public static void refresh() {
        RefractionSession session = RefractionSession.getInstance();
        // Both tables are replaced while holding the session's monitor, so code that synchronizes
        // on the session sees them change together.
        synchronized (session) {
            try {
                // A null database means no project is open.
                if (session.database == null)
                    return;
                // If this read throws, the receiver table is not read again and keeps its old
                // contents.
                session.shotTable = session.readTable(RefractionSession.SHOT_TABLE);
                session.receiverTable = session.readTable(RefractionSession.RECEIVER_TABLE);
            } catch (Exception e) {
                com.SoldeBex.Shared.ExceptionMonitor.add(e);
            }
        }
    }


    /**
     * The names of the columns kept per station in the open project: those of the shot table when tableName is its
     * name, those of the receiver table when it is that one's name, otherwise those of both tables (each name once,
     * shot columns first). Empty while no project is open.
     */
    public static java.util.ArrayList<String> getStringList(String tableName) {
        RefractionSession session = RefractionSession.getInstance();
        com.SoldeBex.Data.Table_Abstract shots = session.shotTable();
        com.SoldeBex.Data.Table_Abstract receivers = session.receiverTable();
        // The linked set keeps first-seen order and drops repeats, so a name in both tables stays
        // at its shot-table position; names that differ only in case are both kept.
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<String>();
        try {
            // The table name is matched ignoring case. A null name, or one that matches neither
            // table, keeps both tables.
            if (tableName != null && shots != null && tableName.equalsIgnoreCase(shots.name()))
                receivers = null;
            else if (tableName != null && receivers != null && tableName.equalsIgnoreCase(receivers.name()))
                shots = null;
            for (com.SoldeBex.Data.Table_Abstract table : new com.SoldeBex.Data.Table_Abstract[] { shots, receivers }) {
                if (table == null)
                    continue;
                for (int column = 0; column < table.column_count(); column++)
                    names.add(table.column_name(column));
            }
        } catch (Exception e) {
            // Names collected before a failure are still returned.
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
        return new java.util.ArrayList<String>(names);
    }

    /** the names of the columns of both station tables of the open project (see {@link #getStringList(String)}) */
    public static java.util.ArrayList<String> getSecondaryNames() {
        return getStringList(null);
    }


    /**
     * Predicate of EnsembleIterator: false, the value with which an iterator passes each ensemble
     * through all of its workers.
     */
    public static boolean isActive() {
        return false;
    }

    /**
     * Predicate of the table loaders (TableFileLoader, HeaderGeometryUpdater): false, the value
     * with which a loader reads the whole file into its table.
     */
    public static boolean isFastPath() {
        return false;
    }

    /** the inline direction (radians from the x axis) of the open project's shots and receivers */
    public static double getAngle() {
        RefractionSession session = RefractionSession.getInstance();
        // Recomputed from the tables on every call; nothing is cached.
        return computeInlineAngle(session.shotTable(), session.receiverTable());
    }

    /**
     * A table of the open project by name: the shot or receiver table when the name is theirs, else the table of
     * that name read from the project database (empty when it has none or no project is open).
     */
    public static com.SoldeBex.Data.Table_Abstract projectTable(String tableName) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        com.SoldeBex.Data.Table_Abstract shots = session.shotTable(), receivers = session.receiverTable();
        // The && binds tighter than ||, so a null name returns the shot table, which is itself
        // null when no project is open. Names are compared case-sensitively here.
        if (tableName == null || shots != null && tableName.equals(shots.name()))
            return shots;
        if (receivers != null && tableName.equals(receivers.name()))
            return receivers;
        // An unknown name gives a new empty Table_Memory rather than null, which is why
        // loadResource tests the row count.
        if (session.getDatabase() == null || !session.getDatabase().hasTable(tableName))
            return new com.SoldeBex.Data.Table_Memory(tableName);
        // The table name is quoted by SqlTableSource.quote before it is joined into the SELECT.
        com.SoldeBex.Data.Table_Abstract table = session.getDatabase().queryTable(tableName,
                "SELECT * FROM " + com.BrasaLin.JDBC.SqlTableSource.quote(tableName), 0);
        // The table read by the query takes the requested name.
        table.setName(tableName);
        return table;
    }

    /** a map layer of the stations (x, y columns) of a project table, labelled by station */
    public static com.BrasaLin.Windows.Java2D.Paintables.PointLayer createPointLayer(String tableName) throws Exception {
        return createPointLayer(tableName, com.BrasaLin.Windows.Java2D.Paintables.PointLayer.DEFAULT_X_COLUMN);
    }

    /** a map layer of the rows of a project table with the given x column (y: the column "y" of the table) */
    public static com.BrasaLin.Windows.Java2D.Paintables.PointLayer createPointLayer(String tableName, String xColumn)
            throws Exception {
        com.BrasaLin.Windows.Java2D.Paintables.PointLayer layer = new com.BrasaLin.Windows.Java2D.Paintables.PointLayer();
        layer.setTable(projectTable(tableName));
        // A null x column keeps the layer's own default.
        if (xColumn != null)
            layer.setXColumn(xColumn);
        layer.setLabelColumn(RefractionSession.STATION_COLUMNS[0]);
        // Labels are switched off; only the label column is set, so a caller can turn them on
        // later.
        layer.drawLabels = false;
        return layer;
    }

    /** a map layer of the stations of a project table drawn with symbols of the given size and colour */
    public static com.BrasaLin.Windows.Java2D.Paintables.PointLayer createLayer(String tableName, int symbolSize,
            java.awt.Color color) throws Exception {
        com.BrasaLin.Windows.Java2D.Paintables.PointLayer layer = createPointLayer(tableName);
        // These fields are set after createPointLayer, so they override whatever it left on the
        // layer.
        layer.symbolSize = symbolSize;
        layer.color = color;
        return layer;
    }

    /**
     * A basemap of a column of the shot and receiver tables (e.g. elevation): the stations' values gridded on the
     * project's bin grid with bins of the given size; {@code smooth} applies three smoothing passes. Null without
     * an open project or when the tables lack the column.
     */
    public static com.BrasaLin.Math.Guard createBasemap(double inlineBinSize, double crosslineBinSize,
            String column, boolean smooth) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // Only the shot table is required; a null receiver table is skipped in the loop below.
        if (session.shotTable() == null || column == null)
            return null;
        com.SoldeBex.Math.Grid3D_Conversion bins = new com.SoldeBex.Math.Grid3D_Conversion();
        bins.setBinSize(inlineBinSize, crosslineBinSize);
        // The angle is set before configureBins, which then fits the origin and range to the
        // stations.
        bins.setInlineAngle(computeInlineAngle(session.shotTable(), session.receiverTable()));
        // The margin is two bins of the larger size. Example: bins of 25 and 50 give a margin of
        // 100.
        configureBins(bins, 2 * Math.max(inlineBinSize, crosslineBinSize));
        com.BrasaLin.Math.Guard map = new com.BrasaLin.Math.Guard(bins);
        // Counts every row added from both tables; it decides whether any map is returned.
        int points = 0;
        for (com.SoldeBex.Data.Table_Abstract table : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
                session.receiverTable() }) {
            if (table == null)
                continue;
            int x = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int y = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            int v = table.column_indexOfColumn(column);
            if (x < 0 || y < 0 || v < 0)
                continue;
            // Every row is added with weight 1, including rows whose value is NO_VALUE; load
            // filters those out instead.
            for (int row = 0; row < table.row_count(); row++, points++)
                map.addPoint(table.getDouble(row, x), table.getDouble(row, y), (float) table.getDouble(row, v), 1f);
        }
        // Null when no table had x, y and the column together, or when those tables have no rows.
        if (points == 0)
            return null;
        if (smooth)
            map.setSmoothing(3);
        return map;
    }

    /**
     * Whether the column exists in the shot table (when shots is true) or in the receiver table (when receivers is
     * true) of the open project; names are compared without regard to case.
     */
    public static boolean columnExists(String column, boolean shots, boolean receivers) {
        if (column == null)
            return false;
        RefractionSession session = RefractionSession.getInstance();
        com.SoldeBex.Data.Table_Abstract[] tables = { shots ? session.shotTable() : null,
                receivers ? session.receiverTable() : null };
        for (com.SoldeBex.Data.Table_Abstract table : tables) {
            try {
                if (table == null)
                    continue;
                // The scan compares names ignoring case, so "Elev" matches a column named "ELEV".
                for (int c = 0; c < table.column_count(); c++)
                    if (column.equalsIgnoreCase(table.column_name(c)))
                        return true;
            } catch (Exception e) {
                // A table that fails is skipped, and the other chosen table is still searched.
                com.SoldeBex.Shared.ExceptionMonitor.add(e);
            }
        }
        return false;
    }

    /**
     * Limits every value of the floating-point columns of the table to [min, max] (values outside are set to the
     * nearer limit). A null table is left alone.
     */
    public static void limitValues(com.SoldeBex.Data.Table_Abstract table, double min, double max) throws Exception {
        if (table == null)
            return;
        for (int c = 0; c < table.column_count(); c++) {
            com.SoldeBex.Data.DataType type = table.column_type(c);
            // Only Float, Double and FloatIBM columns are touched; integer and text columns keep
            // their values.
            if (type != com.SoldeBex.Data.DataType.Float && type != com.SoldeBex.Data.DataType.Double
                    && type != com.SoldeBex.Data.DataType.FloatIBM)
                continue;
            for (int row = 0; row < table.row_count(); row++) {
                double v = table.getDouble(row, c);
                // Example with [0, 10]: -3 becomes 0, 12 becomes 10, 5 stays. A NaN fails both
                // tests and is left as it is.
                if (v < min)
                    table.putDouble(row, c, min);
                else if (v > max)
                    table.putDouble(row, c, max);
            }
        }
    }

    /** Predicate of the trend grids' loops: false, the loops run to their end. */
    public static boolean isStopped() {
        return false;
    }

    /** Predicate of the moveout-trend accumulation: true, the moveouts are collected. */
    public static boolean isDebugEnabled() {
        return true;
    }

    /**
     * Delay times at the points of a table (x in its first column, y in its second): for each point, the
     * inverse-distance weighted mean of the delay times ({@link com.SoldeBex.Shared.Pecos#getColNameDT}) of the shot
     * and receiver stations of the open project within radius of it, of refractor 1 when primary is true, else of
     * refractor 2. The values go to a new column of that name (DelayTimeCalculator.NO_VALUE where no station with a
     * delay time is near enough).
     */
    public static void computeDelayTimes(com.SoldeBex.Data.Table_Abstract table, double radius, boolean primary)
            throws Exception {
        // The same column name is used to read the stations and to write the target table.
        String name = com.SoldeBex.Shared.Pecos.getColNameDT(primary ? 1 : 2);
        java.util.ArrayList<double[]> stations = new java.util.ArrayList<double[]>();
        RefractionSession session = RefractionSession.getInstance();
        for (com.SoldeBex.Data.Table_Abstract t : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
                session.receiverTable() }) {
            if (t == null)
                continue;
            int cx = t.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int cy = t.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            int cd = t.column_indexOfColumn(name);
            if (cx < 0 || cy < 0 || cd < 0)
                continue;
            for (int row = 0; row < t.row_count(); row++) {
                double d = t.getDouble(row, cd);
                // Only values above NO_VALUE count as delay times; NO_VALUE itself and anything
                // below it mean the station has none.
                if (d > com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.NO_VALUE)
                    stations.add(new double[] { t.getDouble(row, cx), t.getDouble(row, cy), d });
            }
        }
        // An existing column is reused and its values are overwritten; otherwise a Double column
        // is appended.
        int column = table.column_exists(name) ? table.column_indexOfColumn(name)
                : table.column_append(name, com.SoldeBex.Data.DataType.Double);
        for (int row = 0; row < table.row_count(); row++) {
            // The point's x and y are taken from columns 0 and 1 by position, not by name.
            double x = table.getDouble(row, 0), y = table.getDouble(row, 1);
            double sum = 0, weights = 0;
            boolean exact = false;
            for (double[] s : stations) {
                double distance = Math.hypot(s[0] - x, s[1] - y);
                // Stations at exactly the radius are still used; only those farther away are
                // skipped.
                if (distance > radius)
                    continue;
                // A station at the point, within 1e-9, wins outright: the sum so far is discarded
                // and its value alone is used.
                if (distance < 1e-9) {
                    sum = s[2];
                    weights = 1;
                    exact = true;
                    break;
                }
                // Weight 1/distance. Example: delays 20 at distance 10 and 40 at distance 30 give
                // (2 + 1.333) / (0.1 + 0.0333) = 25.
                sum += s[2] / distance;
                weights += 1 / distance;
            }
            // With an exact hit, weights is 1, so the stored value is that station's delay; with
            // no station in range, NO_VALUE is stored.
            table.putDouble(row, column, weights > 0 || exact ? sum / weights
                    : com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.NO_VALUE);
        }
    }

    /**
     * Sets a column of the shot and receiver tables of the open project to the values of another column (source),
     * at the stations the usage chooses: all of them (NotUsed), or those inside or outside the project polygon. The
     * column is added when missing, and the changed columns are written to the project database.
     */
    public static void updateVelocity(String column, String source, com.SoldeBex.Shared.PolygonUsage usage)
            throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable polygon = session.getPolygonPaintable();
        // Filtering applies only for a usage other than NotUsed and a valid polygon; otherwise
        // every row is copied.
        boolean usePolygon = usage != null && usage != com.SoldeBex.Shared.PolygonUsage.NotUsed && polygon != null
                && polygon.isValid();
        for (com.SoldeBex.Data.Table_Abstract t : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
                session.receiverTable() }) {
            // A table without the source column is skipped completely, and the target column is
            // not added to it.
            if (t == null || !t.column_exists(source))
                continue;
            int from = t.column_indexOfColumn(source);
            // The database gets the column before the in-memory table does, and both before
            // updateTable writes it.
            if (session.getDatabase() != null)
                session.getDatabase().addColumnIfMissing(t.name(), column, com.SoldeBex.Data.DataType.Double);
            int to = t.column_exists(column) ? t.column_indexOfColumn(column)
                    : t.column_append(column, com.SoldeBex.Data.DataType.Double);
            int cx = t.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int cy = t.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            for (int row = 0; row < t.row_count(); row++) {
                // When the table has no x or y column, its rows are copied without the polygon
                // test.
                if (usePolygon && cx >= 0 && cy >= 0) {
                    boolean inside = polygon.containsPoint(t.getDouble(row, cx), t.getDouble(row, cy));
                    // With Inside, rows outside the polygon are skipped; with any other usage,
                    // rows inside are skipped.
                    if (inside != (usage == com.SoldeBex.Shared.PolygonUsage.Inside))
                        continue;
                }
                t.putDouble(row, to, t.getDouble(row, from));
            }
            if (session.getDatabase() != null)
                session.getDatabase().updateTable(t, column);
        }
    }


    /**
     * Fits the inline/crossline range of a bin grid to the shot and receiver positions of the open project (with one
     * bin of margin around each), keeping the grid's origin, angle and bin size; nothing without stations.
     */
    public static void applyBinGrid(com.SoldeBex.Math.Grid3D_Conversion grid) {
        RefractionSession session = RefractionSession.getInstance();
        java.util.List<double[]> points = stationPositions(session.shotTable(), session.receiverTable());
        // Without stations, the grid is left unchanged.
        if (points.isEmpty())
            return;
        // One bin of margin, using the larger of the two bin sizes.
        double margin = Math.max(grid.inlineBinSize(), grid.crosslineBinSize());
        // The range finder is prepared before the stations are fed in; origin, angle and bin size
        // are not touched.
        grid.prepareRangeFinder();
        for (double[] p : points)
            grid.addToRangeFinder(p[0], p[1], margin);
    }

    /**
     * A map layer of the stations of a project table whose symbols are coloured by the values of one of its columns
     * (the layer is named after the column).
     */
    public static com.BrasaLin.Windows.Java2D.Paintables.PointLayer createNamedLayer(String tableName, String column)
            throws Exception {
        com.BrasaLin.Windows.Java2D.Paintables.PointLayer layer = createPointLayer(tableName);
        // The value column drives the symbol colours; the layer carries the column's name.
        layer.setValueColumn(column);
        layer.setName(column);
        return layer;
    }

    /**
     * Predicate of HeaderGeometryUpdater's grid and averaging loops: true, the value with which
     * every trace of the ensemble gets its coordinates.
     */
    public static boolean isFastPathAlt() {
        return true;
    }

    /**
     * The names of the columns that both tables have (in the order of the first table): the values kept for shots
     * and receivers alike. Empty when a table is missing.
     */
    public static java.util.ArrayList<String> namesFromTables(com.SoldeBex.Data.Table_Abstract first,
            com.SoldeBex.Data.Table_Abstract second) {
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        try {
            if (first == null || second == null)
                return names;
            for (int column = 0; column < first.column_count(); column++) {
                String name = first.column_name(column);
                // Membership is decided by second.column_exists; the order comes from the first
                // table.
                if (second.column_exists(name))
                    names.add(name);
            }
        } catch (Exception e) {
            // Names collected before a failure are still returned.
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
        return names;
    }

    /** the names of the columns that both station tables of the open project have (see {@link #namesFromTables}) */
    public static java.util.ArrayList<String> availableNames() {
        RefractionSession session = RefractionSession.getInstance();
        return namesFromTables(session.shotTable(), session.receiverTable());
    }

    /**
     * Reached only from ModelInputPanel.validateAndApply, which nothing calls (predicate-holder setter):
     * it changes nothing that the getters of this class return.
     */
    public static void configureRange(int count, double lower, double upper) {
        // keeps nothing: the guards' values stay as they are
    }

    /** folder of the exported results in the project folder */
    public static final String EXPORT_FOLDER = "export";

    /**
     * A map layer of the open project by name: the stations of the project table of that name, or else the bin
     * grid file of that name in the project folder; null when neither exists.
     */
    public static com.BrasaLin.Windows.Java2D.Paintable loadResource(String name) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // Without a project path the result is null, even for the name of a station table.
        if (name == null || session.projectPath() == null)
            return null;
        // An unknown name gives an empty table, so the row-count test sends it on to the file
        // lookup below.
        com.SoldeBex.Data.Table_Abstract table = projectTable(name);
        if (table != null && table.row_count() > 0)
            return createPointLayer(name);
        java.io.File file = new java.io.File(session.projectPath(), name);
        // The file is looked up relative to the project folder, and the Guard is built from its
        // path.
        return file.isFile() ? new com.BrasaLin.Math.Guard(file.getPath()) : null;
    }

    /**
     * Writes a column of the shot and receiver tables to text files (station and value a line) named after the
     * column and the table in the project's export folder; returns the number of lines written.
     */
    public static int exportResults(String column) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        int lines = 0;
        if (column == null || session.projectPath() == null)
            return lines;
        // The file name below is joined directly to this string, with no separator added.
        String folder = session.getPath(EXPORT_FOLDER);
        for (com.SoldeBex.Data.Table_Abstract table : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
                session.receiverTable() }) {
            if (table == null || !table.column_exists(column))
                continue;
            // When there is no station column, the 1-based row number is written instead.
            int station = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
            int value = table.column_indexOfColumn(column);
            // Each file is closed even when writing fails. FileWriter replaces any existing file
            // with the same name.
            try (java.io.PrintWriter out = new java.io.PrintWriter(
                    new java.io.FileWriter(folder + column + "_" + table.name() + ".txt"))) {
                // The line count runs across both tables. Example: 120 shot rows and 480 receiver
                // rows return 600. A line reads like "101 12.5".
                for (int row = 0; row < table.row_count(); row++, lines++)
                    out.println((station >= 0 ? table.getInt(row, station) : row + 1) + " " + table.getDouble(row, value));
            }
        }
        return lines;
    }

    /**
     * Makes a table read by a query ready to be written as a database table: its name is made of letters, digits
     * and underscores only (lower case).
     */
    public static void prepareTable(com.SoldeBex.Data.Table_Abstract table) throws Exception {
        if (table != null)
            table.setName(normalize(table.name(), true, false));
    }

    /**
     * Extends a bin grid over the shot and receiver stations of the open project, with two bins of the session's
     * bin size ({@link RefractionSession#GUARD_BIN_SIZE}) of margin around them.
     */
    public static void prepare(com.SoldeBex.Math.Grid3D_Conversion conversion) {
        // The margin is twice GUARD_BIN_SIZE, set through configureBins, which also moves the
        // origin to the stations.
        configureBins(conversion, 2 * RefractionSession.GUARD_BIN_SIZE);
    }

    /**
     * Grids a column of the shot and receiver tables of the open project into a layer: the layer is cleared, each
     * station with a value adds it at its position, and the surface is solved with the given smoothing passes.
     * Stations whose value is DelayTimeCalculator.NO_VALUE are left out. Throws when no station has the column.
     */
    public static void load(com.BrasaLin.Math.Guard layer, String column, int smoothingPasses) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // The layer is prepared and cleared first, so points from an earlier load do not mix with
        // these.
        layer.prepare();
        layer.clear();
        int points = 0;
        for (com.SoldeBex.Data.Table_Abstract table : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
                session.receiverTable() }) {
            if (table == null || column == null)
                continue;
            int x = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int y = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            int v = table.column_indexOfColumn(column);
            if (x < 0 || y < 0 || v < 0)
                continue;
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, v);
                // Values at or below NO_VALUE mark stations without data and are skipped, unlike
                // in createBasemap.
                if (value <= com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.NO_VALUE)
                    continue;
                layer.addPoint(table.getDouble(row, x), table.getDouble(row, y), (float) value, 1f);
                points++;
            }
        }
        // When this throws, the layer has already been cleared and stays empty.
        if (points == 0)
            throw new Exception("No station has a value in column " + column);
        // The surface is solved only after every point has been added.
        layer.apply(smoothingPasses);
    }

    /** a map layer of the rows of a project table with the given y column (x: the column "x" of the table) */
    public static com.BrasaLin.Windows.Java2D.Paintables.PointLayer loadLayer(String tableName, String yColumn)
            throws Exception {
        com.BrasaLin.Windows.Java2D.Paintables.PointLayer layer = createPointLayer(tableName);
        // A null y column keeps the layer's own default.
        if (yColumn != null)
            layer.setYColumn(yColumn);
        return layer;
    }
}
