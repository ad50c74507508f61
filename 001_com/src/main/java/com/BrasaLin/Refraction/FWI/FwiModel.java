package com.BrasaLin.Refraction.FWI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import com.SoldeBex.Data.History;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * A near-surface velocity model of the FWI set-up, kept in a folder of the project's FWI directory
 * ({@link RefractionSession#getDirectory()}): velocity functions at the shot and receiver stations, sampled at
 * {@link #getSampleCount()} depths from {@link #getStart()} every {@link #getStep()}, and a reading (weight) for each
 * station. The file {@link #FILE_NAME} holds, line by line, {@code depths start step count}, then
 * {@code shot|receiver station x y weight v1 .. vn}. The depth slices are gridded as maps on the project's bins.
 */
public class FwiModel {

    public static final String FILE_NAME = "fwi_model.txt";
    public static final String HISTORY_FILE = "history.txt";

    /** the reading of a station: its weight (mean misfit of its traces, ms) */
    public static class Reading {
        public final int station;
        public double weight;

        public Reading(int station, double weight) {
            this.station = station;
            this.weight = weight;
        }
    }

    /** a velocity function at a station */
    public static class Node {
        public final boolean shot;
        public final int station;
        public final double x, y;
        public final float[] velocity;

        public Node(boolean shot, int station, double x, double y, float[] velocity) {
            this.shot = shot;
            this.station = station;
            this.x = x;
            this.y = y;
            this.velocity = velocity;
        }
    }

    public final HashMap_Integers<Reading> shotReadings = new HashMap_Integers<>();
    public final HashMap_Integers<Reading> receiverReadings = new HashMap_Integers<>();
    protected final ArrayList<Node> nodes = new ArrayList<>();
    protected final String title;
    protected double start = 0.0, step = 10.0;
    protected int sampleCount = 0;
    protected History history;
    /** the time (ms) of the last {@link #computeTime} */
    public double total;

    /** the model of that name from the project's FWI directory (empty when it has no model file yet) */
    public FwiModel(String title) {
        this.title = title;
        try {
            File file = new File(folder(), FILE_NAME);
            if (file.isFile())
                read(file);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public String folder() {
        return RefractionSession.getInstance().getDirectory() + title + File.separator;
    }

    /** the name the model list selects for this model */
    public String isBest() {
        return title;
    }

    public double getStart() {
        return start;
    }

    public double getStep() {
        return step;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getShotCount() {
        return shotReadings.size();
    }

    public int getReceiverCount() {
        return receiverReadings.size();
    }

    /** the smallest velocity of the model (0 when it has none) */
    public double getMinValue() {
        double min = Double.MAX_VALUE;
        for (Node n : nodes)
            for (float v : n.velocity)
                min = Math.min(min, v);
        return nodes.isEmpty() ? 0.0 : min;
    }

    /** the largest velocity of the model (0 when it has none) */
    public double getMaxValue() {
        double max = -Double.MAX_VALUE;
        for (Node n : nodes)
            for (float v : n.velocity)
                max = Math.max(max, v);
        return nodes.isEmpty() ? 0.0 : max;
    }

    /** sets the depth sampling (clears the nodes and readings) */
    public void setDepths(double start, double step, int count) {
        this.start = start;
        this.step = step > 0.0 ? step : 1.0;
        this.sampleCount = Math.max(0, count);
        nodes.clear();
        shotReadings.clear();
        receiverReadings.clear();
    }

    /** adds the velocity function and reading of a station ({@link #getSampleCount()} velocities) */
    public void addNode(boolean shot, int station, double x, double y, float[] velocity, double weight) {
        nodes.add(new Node(shot, station, x, y, velocity.clone()));
        (shot ? shotReadings : receiverReadings).put(new Reading(station, weight), station);
    }

    /** the model's history file in its folder */
    public History getHistory() {
        if (history == null)
            history = new History(folder() + HISTORY_FILE);
        return history;
    }

    /**
     * Limits the change of velocity from one depth to the next to {@code range} percent of the velocity above;
     * with {@code force} the functions are also made not to decrease with depth. The model is saved.
     */
    public void applyBounds(float range, boolean force) throws IOException {
        double fraction = range / 100.0;
        for (Node n : nodes)
            for (int k = 1; k < n.velocity.length; k++) {
                double above = n.velocity[k - 1];
                double v = n.velocity[k];
                v = Math.max(above * (1.0 - fraction), Math.min(above * (1.0 + fraction), v));
                if (force)
                    v = Math.max(v, above);
                n.velocity[k] = (float) v;
            }
        save();
    }

    /** inverse-distance weighted velocity function at (x, y) from the nodes of the chosen kinds */
    public double[] functionAt(double x, double y, boolean shots, boolean receivers) {
        double[] sum = new double[sampleCount];
        double weights = 0.0;
        for (Node n : nodes) {
            if (n.shot ? !shots : !receivers)
                continue;
            double d2 = (n.x - x) * (n.x - x) + (n.y - y) * (n.y - y);
            double w = 1.0 / Math.max(d2, 1e-6);
            for (int k = 0; k < sampleCount; k++)
                sum[k] += w / n.velocity[k];
            weights += w;
        }
        double[] v = new double[sampleCount];
        for (int k = 0; k < sampleCount; k++)
            v[k] = weights > 0.0 ? weights / sum[k] : 0.0;
        return v;
    }

    /**
     * The vertical time (ms) through the velocity function at (x, y) from depth {@code from} to depth
     * {@code to}, both kept within [{@code minimum}, {@code maximum}]; left in {@link #total}.
     */
    public double computeTime(double x, double y, double to, double from, double minimum, double maximum) {
        total = 0.0;
        if (sampleCount == 0)
            return total;
        double top = Math.max(minimum, Math.min(maximum, Math.min(from, to)));
        double bottom = Math.max(minimum, Math.min(maximum, Math.max(from, to)));
        double[] v = functionAt(x, y, true, true);
        double time = 0.0;
        for (int k = 0; k < sampleCount; k++) {
            double z0 = start + k * step, z1 = k + 1 < sampleCount ? z0 + step : Double.MAX_VALUE;
            if (k == 0)
                z0 = Math.min(z0, top);
            double a = Math.max(z0, top), b = Math.min(z1, bottom);
            if (b > a && v[k] > 0.0)
                time += (b - a) / v[k];
        }
        total = 1000.0 * time;
        return total;
    }

    /** the map of the velocity at the first depth */
    public Guard getGuard() {
        return slice(0, true, true);
    }

    /** the map of the velocity at a depth (the sample at or above it) */
    public Guard getGuard(float depth) {
        int k = (int) Math.floor((depth - start) / step);
        return slice(Math.max(0, Math.min(sampleCount - 1, k)), true, true);
    }

    /** the map of the velocity of depth sample {@code index} at the shots */
    public Guard getShotGuard(int index) {
        return slice(index, true, false);
    }

    /** the map of the velocity of depth sample {@code index} at the receivers */
    public Guard getReceiverGuard(int index) {
        return slice(index, false, true);
    }

    protected Guard slice(int index, boolean shots, boolean receivers) {
        if (index < 0 || index >= sampleCount)
            return null;
        Guard map = RefractionSession.getInstance().createGuard();
        for (Node n : nodes)
            if (n.shot ? shots : receivers)
                map.addPoint(n.x, n.y, n.velocity[index], 1f);
        return map;
    }

    public void save() throws IOException {
        File dir = new File(folder());
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, FILE_NAME)))) {
            out.println("depths " + start + " " + step + " " + sampleCount);
            for (Node n : nodes) {
                Reading r = (n.shot ? shotReadings : receiverReadings).get(n.station);
                StringBuilder line = new StringBuilder(n.shot ? "shot " : "receiver ");
                line.append(n.station).append(' ').append(n.x).append(' ').append(n.y).append(' ')
                        .append(r == null ? 0.0 : r.weight);
                for (float v : n.velocity)
                    line.append(' ').append(v);
                out.println(line);
            }
        }
    }

    protected void read(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("depths") && w.length >= 4) {
                    setDepths(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Integer.parseInt(w[3]));
                } else if ((w[0].equals("shot") || w[0].equals("receiver")) && w.length >= 5 + sampleCount) {
                    float[] v = new float[sampleCount];
                    for (int k = 0; k < sampleCount; k++)
                        v[k] = Float.parseFloat(w[5 + k]);
                    addNode(w[0].equals("shot"), Integer.parseInt(w[1]), Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]), v, Double.parseDouble(w[4]));
                }
            }
        }
    }
}
