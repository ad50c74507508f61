package com.BrasaLin.Refraction.DelayTime;

import java.util.HashMap;

/**
 * Results of an analysis kept per station: for a table (shot or receiver side) and a column, a value per station
 * number, and the value a station without its own result has ({@link #setDefault}, 0 until set).
 */
public class StationResults {

    protected final HashMap<String, HashMap<Integer, Double>> values = new HashMap<>();
    protected final HashMap<String, Double> defaults = new HashMap<>();

    protected static String key(String table, String column) {
        return String.valueOf(table).toUpperCase() + '\u0000' + String.valueOf(column).toUpperCase();
    }

    /** value of stations of the table and column that have no result of their own */
    public synchronized void setDefault(String table, String column, double value) {
        defaults.put(key(table, column), value);
    }

    /** the result of one station */
    public synchronized void set(String table, String column, int station, double value) {
        values.computeIfAbsent(key(table, column), k -> new HashMap<>()).put(station, value);
    }

    /** the result of a station, the column's default when it has none */
    public synchronized double get(String table, String column, int station) {
        HashMap<Integer, Double> column_values = values.get(key(table, column));
        Double v = column_values == null ? null : column_values.get(station);
        if (v != null)
            return v;
        Double d = defaults.get(key(table, column));
        return d == null ? 0.0 : d;
    }
}
