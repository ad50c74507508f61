/*
 * Averages trace positions per (line, station) pair. The call order is prepare, then add once per
 * trace, then finish, and only then getStations or save. During adding, a hash map keyed by the
 * packed pair holds running sums. finish turns the map into a sorted list, and getStations and
 * save read that list. Traces added after finish reach the list only when finish runs again.
 */
package com.BrasaLin.Geometry;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Collects the positions of the traces of a post-stack data set by line and station (CDP) number: each
 * (line, station) pair gets the mean x and y of its traces. After {@link #finish()} the stations are in line and
 * station order and can be saved as a text file with one station a line: line, station, x, y, trace count.
 */
public class GeometryAccumulator {

    /** one (line, station) pair with the sums of its trace positions */
    public static class StationSum implements Comparable<StationSum> {
        public final int line, station;
        public double sumX, sumY;
        public int count;

        public StationSum(int line, int station) {
            this.line = line;
            this.station = station;
        }

        public double x() {
            // A count of 0 gives 0.0 instead of dividing by zero. Sums made by add always have a
            // count of at least 1.
            return count > 0 ? sumX / count : 0.0;
        }

        public double y() {
            return count > 0 ? sumY / count : 0.0;
        }

        @Override
        public int compareTo(StationSum other) {
            // Integer.compare instead of subtraction, so extreme line or station numbers can't
            // overflow the comparison.
            return line != other.line ? Integer.compare(line, other.line) : Integer.compare(station, other.station);
        }
    }

    protected HashMap<Long, StationSum> byKey = new HashMap<Long, StationSum>();
    protected ArrayList<StationSum> stations = new ArrayList<StationSum>();
    protected long expectedTraces;
    protected long addedTraces;

    /** starts a new accumulation for about the given number of traces */
    public void prepare(long traceCount) {
        // A negative count is taken as 0. The count only sizes the map; adding more traces than
        // expected is allowed.
        expectedTraces = Math.max(0, traceCount);
        addedTraces = 0;
        // The initial map capacity is a quarter of the expected traces, kept between 16 and 2^20.
        // For example, 1,000,000 traces give 250,000, and 10,000,000 are capped at 1,048,576.
        byKey = new HashMap<Long, StationSum>((int) Math.min(1 << 20, Math.max(16, expectedTraces / 4)));
        stations = new ArrayList<StationSum>();
    }

    /** adds the position of one trace of the given line and station */
    public void add(int line, int station, double x, double y) {
        long key = ((long) line << 32) | (station & 0xffffffffL);
        StationSum sum = byKey.get(key);
        if (sum == null) {
            sum = new StationSum(line, station);
            byKey.put(key, sum);
        }
        sum.sumX += x;
        sum.sumY += y;
        sum.count++;
        addedTraces++;
    }

    /** ends the accumulation: the stations are sorted by line and station */
    public void finish() {
        // A fresh list built from the map, so a repeated finish reflects every trace added so far.
        stations = new ArrayList<StationSum>(byKey.values());
        Collections.sort(stations);
    }

    /** the stations of the last {@link #finish()}, in line and station order */
    public ArrayList<StationSum> getStations() {
        return new ArrayList<StationSum>(stations);
    }

    public long traceCount() {
        return addedTraces;
    }

    /** writes the stations, one a line: line, station, x, y, number of traces (tab separated, with a heading) */
    public void save(String fileName) throws Exception {
        // Sorts automatically only when finish was never called but traces were added. An empty
        // accumulation writes just the heading.
        if (stations.isEmpty() && !byKey.isEmpty())
            finish();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write("line\tstation\tx\ty\ttraces");
            writer.newLine();
            for (StationSum sum : stations) {
                // x and y are the means, printed with Double's default text form.
                writer.write(sum.line + "\t" + sum.station + "\t" + sum.x() + "\t" + sum.y() + "\t" + sum.count);
                writer.newLine();
            }
        }
    }
}
