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
        if (name == null)
            return "";
        String trimmed = name.trim();
        StringBuilder out = new StringBuilder(trimmed.length() + 1);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            out.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (out.length() > 0 && Character.isDigit(out.charAt(0)))
            out.insert(0, '_');
        String result = out.toString();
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
        com.SoldeBex.Data.Table_Abstract[] tables = { shots ? session.shotTable() : null,
                receivers ? session.receiverTable() : null };
        for (com.SoldeBex.Data.Table_Abstract table : tables) {
            try {
                if (table == null || column == null || !table.column_exists(column))
                    continue;
                com.SoldeBex.Shared.Range_Double part = new com.SoldeBex.Shared.Range_Double();
                table.column_range(column, part);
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
        double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (double[] p : stationPositions(shots, receivers)) {
            n++;
            sx += p[0];
            sy += p[1];
            sxx += p[0] * p[0];
            syy += p[1] * p[1];
            sxy += p[0] * p[1];
        }
        if (n < 2)
            return 0.0;
        double cxx = sxx / n - (sx / n) * (sx / n);
        double cyy = syy / n - (sy / n) * (sy / n);
        double cxy = sxy / n - (sx / n) * (sy / n);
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
        if (points.isEmpty())
            return;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
        }
        conversion.setOrigin(minX, minY);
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
                int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
                int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
                if (cx < 0 || cy < 0)
                    continue;
                for (int row = 0; row < table.row_count(); row++)
                    points.add(new double[] { table.getDouble(row, cx), table.getDouble(row, cy) });
            } catch (Exception e) {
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
        synchronized (session) {
            try {
                if (session.database == null)
                    return;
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
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<String>();
        try {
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
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
        return new java.util.ArrayList<String>(names);
    }

    /** the names of the columns of both station tables of the open project (see {@link #getStringList(String)}) */
    public static java.util.ArrayList<String> getSecondaryNames() {
        return getStringList(null);
    }


    /**
     * Predicate of EnsembleIterator (notes/names.md D): false, the value with which an iterator passes each ensemble
     * through all of its workers.
     */
    public static boolean isActive() {
        return false;
    }
}
