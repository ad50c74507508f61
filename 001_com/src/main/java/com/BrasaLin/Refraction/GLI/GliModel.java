/*
 * Builds a layered refraction model and station statics for one location, and draws it on a
 * time-offset or velocity-depth display. Branches come from addBranch, which keeps them sorted
 * slowest first, or are replaced by solve. solve bins the picks by exact offset, splits the bins
 * into ranges of neighbouring offsets by dynamic programming, and fits a line to each range. It
 * then splits the refractor residuals into shot and receiver delays. solveStation turns a
 * station's delay into a static and caches it in statics, and timeShift adds the statics of two
 * stations, solving on demand. Adding a pick or a branch clears solved, so the next static starts
 * a fresh solve, while setStation drops only that station's cached static.
 */
package com.BrasaLin.Refraction.GLI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.TreeMap;

import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;

/**
 * A layered refraction model (GLI: generalized linear inversion of first breaks) at one location.
 * <p>
 * The model is a list of travel-time branches {@code t = intercept + offset / velocity}, one per layer, the first
 * the direct wave. Branches come from a sweep drawn on the time-offset display ({@link #addBranch}) or from the
 * picks ({@link #solve()}: the pick offsets are split into as many offset ranges as there are layers, each fitted by
 * least squares). From the branches follow the layer thicknesses (intercept-time formula).
 * <p>
 * With picks per shot and receiver station ({@link #addPick}) and station elevations ({@link #setStation}) the
 * model also gives statics: {@link #solveStation(int)} splits the residuals of the refractor branch into shot and
 * receiver delay times, scales the weathering layers of each station to its delay and computes the time from the
 * surface down to the datum {@link #datum} (weathering layers at their velocities, the rest at the replacement
 * velocity); {@link #timeShift(int, int)} is that time for a shot and a receiver, in seconds, by which the traces are
 * moved earlier. Times are in milliseconds, distances in metres (or feet) unless noted.
 */
public class GliModel implements Paintable {

    /** a travel-time branch: intercept (ms), velocity, and the offset range it was drawn or fitted over */
    public static class Branch {
        public double intercept;
        public double velocity;
        public double startOffset;
        public double endOffset;

        public Branch(double intercept, double velocity, double startOffset, double endOffset) {
            this.intercept = intercept;
            this.velocity = velocity;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public double timeAt(double offset) {
            // Offset over velocity is in seconds when the units match, hence the factor 1000 to
            // get ms. Example: intercept 20 ms, velocity 2000 and offset 400 give 220 ms.
            return intercept + 1000.0 * offset / velocity;
        }
    }

    /** location of the model */
    public double x, y;
    /** the weighted value of the location when it was chosen */
    public double value;
    /** display: branches are drawn reduced by {@link #shiftVelocity} when true */
    public boolean shiftEnabled;
    /**
     * Reduction velocity of the display; a value of 0 or below turns the reduction off even when
     * shiftEnabled is true.
     */
    public double shiftVelocity = 2000.0;
    public Color color = Color.BLUE;
    /** number of layers {@link #solve()} fits when no branches were drawn */
    public int layerCount = 2;
    /** datum elevation of the statics */
    public double datum = 0.0;
    /** velocity below the weathering down to the datum; 0: the refractor velocity */
    public double replacementVelocity = 0.0;

    protected final ArrayList<Branch> branches = new ArrayList<>();
    protected boolean sweepActive;
    protected boolean solved;

    /**
     * pickStations and pickValues are parallel lists with one entry per addPick call, indexed
     * together in splitDelays.
     */
    protected final ArrayList<int[]> pickStations = new ArrayList<>();
    protected final ArrayList<double[]> pickValues = new ArrayList<>();
    protected final TreeMap<Integer, Double> elevations = new TreeMap<>();
    protected final TreeMap<Integer, Double> shotDelays = new TreeMap<>();
    protected final TreeMap<Integer, Double> receiverDelays = new TreeMap<>();
    /**
     * Cached statics in seconds by station. solveStation fills it, solve and reset clear it, and
     * setStation clears the entry of its own station.
     */
    protected final TreeMap<Integer, Double> statics = new TreeMap<>();
    /**
     * Sorted station numbers in TreeMap order, rebuilt on every setStation call; stationNumber
     * maps indices 1 to n into it.
     */
    protected Integer[] stationList = new Integer[0];

    public GliModel() {
    }

    public GliModel(double x, double y, double value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }

    // ----------------------------------------------------------------------------------------------------------
    // branches

    /**
     * Adds the branch through two points of the time-offset display (times as displayed: reduced by the shift
     * velocity when {@link #shiftEnabled}); the branches stay sorted by velocity.
     */
    public void addBranch(double offset1, double time1, double offset2, double time2) {
        if (shiftEnabled && shiftVelocity > 0.0) {
            // Undoes the display reduction so the branch is stored in true times. Example: with
            // shift velocity 2000, a displayed 100 ms at offset 400 becomes 300 ms.
            time1 += 1000.0 * Math.abs(offset1) / shiftVelocity;
            time2 += 1000.0 * Math.abs(offset2) / shiftVelocity;
        }
        // Offsets are taken as absolute values, so both sides of a spread give the same branch;
        // two points at the same distance give no branch.
        double dx = Math.abs(offset2) - Math.abs(offset1);
        double dt = time2 - time1;
        if (dx == 0.0)
            return;
        double slowness = dt / dx;
        // A flat or falling line has no positive velocity and is ignored.
        if (slowness <= 0.0)
            return;
        double velocity = 1000.0 / slowness;
        // Example: the points (100, 50 ms) and (500, 250 ms) give slowness 0.5 ms per unit,
        // velocity 2000 and intercept 0.
        double intercept = time1 - Math.abs(offset1) * slowness;
        // A negative intercept is stored as 0.
        branches.add(new Branch(Math.max(0.0, intercept), velocity, Math.min(Math.abs(offset1), Math.abs(offset2)),
                Math.max(Math.abs(offset1), Math.abs(offset2))));
        // Sorting by velocity keeps the slowest branch first, and thicknesses treats the first
        // branch as the top layer.
        branches.sort((a, b) -> Double.compare(a.velocity, b.velocity));
        solved = false;
    }

    public ArrayList<Branch> getBranches() {
        return branches;
    }

    public void setSweepActive(boolean active) {
        sweepActive = active;
    }

    /** true when the model has branches with velocities growing with depth */
    public boolean isValid() {
        if (branches.isEmpty())
            return false;
        // Equal velocities fail this test as well as decreasing ones.
        for (int k = 1; k < branches.size(); k++)
            if (branches.get(k).velocity <= branches.get(k - 1).velocity)
                return false;
        return true;
    }

    public double[] velocities() {
        double[] v = new double[branches.size()];
        for (int k = 0; k < v.length; k++)
            v[k] = branches.get(k).velocity;
        return v;
    }

    /**
     * Layer thicknesses from the intercepts: {@code ti_k = 2 Σ_{j<k} h_j sqrt(1/v_j² − 1/v_k²)}; one value per layer
     * above the last (the last layer is the half-space).
     */
    public double[] thicknesses() {
        int n = branches.size();
        double[] h = new double[Math.max(0, n - 1)];
        // Works layer by layer: each intercept, once the share of the shallower layers is taken
        // off, gives the thickness of the layer just above that branch's refractor.
        for (int k = 1; k < n; k++) {
            double vk = branches.get(k).velocity;
            double sum = 0.0;
            // j stops at k − 2 because h[k − 1] is the unknown; the thicknesses of the layers
            // above it are already final.
            for (int j = 0; j < k - 1; j++)
                sum += 2.0 * h[j] * cosTerm(branches.get(j).velocity, vk);
            // Converts the intercept to seconds. Example: v0 1000, v1 2000 and intercept 34.64 ms
            // give term 2 × sqrt(1e-6 − 0.25e-6) ≈ 0.001732, so h0 ≈ 20.
            double ti = 0.001 * branches.get(k).intercept;
            double term = 2.0 * cosTerm(branches.get(k - 1).velocity, vk);
            // A term of 0 (velocity not increasing) or a negative result gives thickness 0.
            h[k - 1] = term > 0.0 ? Math.max(0.0, (ti - sum) / term) : 0.0;
        }
        return h;
    }

    /** sqrt(1/v_j² − 1/v_k²) (s per unit length) */
    protected static double cosTerm(double vj, double vk) {
        double d = 1.0 / (vj * vj) - 1.0 / (vk * vk);
        // Returns 0 when v_j is not slower than v_k, instead of a NaN.
        return d > 0.0 ? Math.sqrt(d) : 0.0;
    }

    // ----------------------------------------------------------------------------------------------------------
    // picks and inversion

    /** a first break: shot and receiver station, source-receiver offset, time (ms) */
    public void addPick(int shotStation, int receiverStation, double offset, double time) {
        pickStations.add(new int[] { shotStation, receiverStation });
        // Only the absolute offset is kept, to match the branches.
        pickValues.add(new double[] { Math.abs(offset), time });
        solved = false;
    }

    /** elevation of a station (shots and receivers share the station numbering) */
    public void setStation(int station, double elevation) {
        elevations.put(station, elevation);
        // A changed elevation invalidates only this station's cached static.
        statics.remove(station);
        stationList = elevations.keySet().toArray(new Integer[0]);
    }

    public boolean isSolved() {
        return solved;
    }

    /**
     * Fits the branches to the picks: the offsets (in bins of equal offset) are split into {@link #layerCount}
     * (or, when branches were drawn, as many) consecutive ranges so that the straight-line fits have the least
     * squared misfit; each range gives one branch.
     */
    public void solve() {
        // Drawn branches fix the layer count; otherwise layerCount is used, with at least 1 layer.
        int layers = branches.isEmpty() ? Math.max(1, layerCount) : branches.size();
        TreeMap<Double, double[]> bins = new TreeMap<>();
        for (double[] p : pickValues) {
            // Bins are exact offset values. Picks at the same offset are summed and later
            // averaged, and their count becomes the bin's weight.
            double[] b = bins.computeIfAbsent(p[0], k -> new double[3]);
            b[0] += 1.0;
            b[1] += p[1];
        }
        int m = bins.size();
        // Each range needs two bins so that a line is defined. With too few bins the drawn
        // branches stay as the solution, and without any branches the model stays unsolved.
        if (m < 2 * layers) {
            solved = !branches.isEmpty();
            statics.clear();
            return;
        }
        double[] xs = new double[m], ts = new double[m], ws = new double[m];
        int i = 0;
        for (java.util.Map.Entry<Double, double[]> e : bins.entrySet()) {
            xs[i] = e.getKey();
            ws[i] = e.getValue()[0];
            ts[i] = e.getValue()[1] / ws[i];
            i++;
        }
        // cost[a][b]: weighted least-squares misfit of bins a..b-1 by one line
        double[][] best = new double[layers + 1][m + 1];
        // best[k][b] is the least total misfit of the first b bins split into k ranges, and
        // cut[k][b] is where the last of those ranges starts; infinity marks splits not yet
        // reached.
        int[][] cut = new int[layers + 1][m + 1];
        for (double[] row : best)
            java.util.Arrays.fill(row, Double.POSITIVE_INFINITY);
        best[0][0] = 0.0;
        for (int k = 1; k <= layers; k++)
            for (int b = 2 * k; b <= m; b++)
                for (int a = 2 * (k - 1); a <= b - 2; a++) {
                    if (Double.isInfinite(best[k - 1][a]))
                        continue;
                    double c = best[k - 1][a] + lineFit(xs, ts, ws, a, b)[2];
                    if (c < best[k][b]) {
                        best[k][b] = c;
                        cut[k][b] = a;
                    }
                }
        ArrayList<Branch> fitted = new ArrayList<>();
        int b = m;
        // Walks the cuts back from the last bin so the ranges come out in offset order, nearest
        // first.
        for (int k = layers; k >= 1; k--) {
            int a = cut[k][b];
            double[] line = lineFit(xs, ts, ws, a, b);
            // A fit whose slope is not positive has no finite velocity and is stored as
            // Double.MAX_VALUE.
            double velocity = line[1] > 0.0 ? 1000.0 / line[1] : Double.MAX_VALUE;
            fitted.add(0, new Branch(Math.max(0.0, line[0]), velocity, xs[a], xs[b - 1]));
            b = a;
        }
        branches.clear();
        branches.addAll(fitted);
        // The nearest range is taken as the direct wave and forced through intercept 0.
        branches.get(0).intercept = 0.0;
        statics.clear();
        // The delays depend on the new refractor, so they are recomputed before solved is set.
        splitDelays();
        solved = true;
    }

    /** weighted line t = c0 + c1 x over bins a..b-1; returns {c0, c1, misfit} */
    protected static double[] lineFit(double[] xs, double[] ts, double[] ws, int a, int b) {
        double sw = 0, sx = 0, st = 0, sxx = 0, sxt = 0;
        for (int i = a; i < b; i++) {
            sw += ws[i];
            sx += ws[i] * xs[i];
            st += ws[i] * ts[i];
            sxx += ws[i] * xs[i] * xs[i];
            sxt += ws[i] * xs[i] * ts[i];
        }
        double det = sw * sxx - sx * sx;
        // Bins that all share one offset give det 0, so the slope is 0 and c0 is the weighted mean
        // time.
        double c1 = det != 0.0 ? (sw * sxt - sx * st) / det : 0.0;
        double c0 = (st - c1 * sx) / sw;
        double misfit = 0.0;
        for (int i = a; i < b; i++) {
            double r = ts[i] - c0 - c1 * xs[i];
            misfit += ws[i] * r * r;
        }
        return new double[] { c0, c1, misfit };
    }

    /** surface-consistent shot and receiver delay times (ms) from the picks on the refractor (last) branch */
    protected void splitDelays() {
        shotDelays.clear();
        receiverDelays.clear();
        if (branches.size() < 2)
            return;
        Branch refractor = branches.get(branches.size() - 1);
        ArrayList<int[]> stations = new ArrayList<>();
        ArrayList<Double> residuals = new ArrayList<>();
        for (int p = 0; p < pickValues.size(); p++) {
            double[] v = pickValues.get(p);
            // Only picks at or beyond the start of the refractor branch are used; the residual is
            // the time left after travel at the refractor velocity.
            if (v[0] < refractor.startOffset)
                continue;
            stations.add(pickStations.get(p));
            residuals.add(v[1] - 1000.0 * v[0] / refractor.velocity);
        }
        for (int[] s : stations) {
            // Each delay starts at half the refractor intercept, since the intercept is the sum of
            // a shot delay and a receiver delay.
            shotDelays.put(s[0], 0.5 * refractor.intercept);
            receiverDelays.put(s[1], 0.5 * refractor.intercept);
        }
        // Alternates 30 passes of averaging. Each shot delay becomes the mean residual of its
        // picks less their receiver delays, then each receiver delay likewise with the new shot
        // delays. Example: one pick with residual 20 ms and receiver delay 10 gives shot delay 10,
        // and the receiver delay stays 10.
        for (int pass = 0; pass < 30; pass++) {
            TreeMap<Integer, double[]> sums = new TreeMap<>();
            for (int p = 0; p < stations.size(); p++) {
                int[] s = stations.get(p);
                double[] a = sums.computeIfAbsent(s[0], k -> new double[2]);
                a[0] += residuals.get(p) - receiverDelays.get(s[1]);
                a[1] += 1.0;
            }
            for (java.util.Map.Entry<Integer, double[]> e : sums.entrySet())
                shotDelays.put(e.getKey(), e.getValue()[0] / e.getValue()[1]);
            sums.clear();
            for (int p = 0; p < stations.size(); p++) {
                int[] s = stations.get(p);
                double[] a = sums.computeIfAbsent(s[1], k -> new double[2]);
                a[0] += residuals.get(p) - shotDelays.get(s[0]);
                a[1] += 1.0;
            }
            for (java.util.Map.Entry<Integer, double[]> e : sums.entrySet())
                receiverDelays.put(e.getKey(), e.getValue()[0] / e.getValue()[1]);
        }
        // the split leaves a constant free (shot delays + c, receiver delays − c): stations that are both shot and
        // receiver have one delay, which fixes c
        double c = 0.0;
        int shared = 0;
        // Example: shot delay 12 and receiver delay 8 at the same station give c = 2, which moves
        // both to 10.
        for (Integer station : shotDelays.keySet())
            if (receiverDelays.containsKey(station)) {
                c += 0.5 * (shotDelays.get(station) - receiverDelays.get(station));
                shared++;
            }
        if (shared > 0) {
            c /= shared;
            for (Integer station : shotDelays.keySet().toArray(new Integer[0]))
                shotDelays.put(station, shotDelays.get(station) - c);
            for (Integer station : receiverDelays.keySet().toArray(new Integer[0]))
                receiverDelays.put(station, receiverDelays.get(station) + c);
        }
        // Stations whose two delays still differ, which can happen when several stations are
        // shared, get the mean of the two, so each station ends with a single delay.
        for (Integer station : shotDelays.keySet().toArray(new Integer[0]))
            if (receiverDelays.containsKey(station)) {
                double mean = 0.5 * (shotDelays.get(station) + receiverDelays.get(station));
                shotDelays.put(station, mean);
                receiverDelays.put(station, mean);
            }
    }

    /** number of stations with an elevation */
    public int stationCount() {
        return stationList.length;
    }

    /** the station number of index 1 .. {@link #stationCount()} */
    public int stationNumber(int index) {
        // The index is 1-based; 0, or a value above stationCount, throws.
        return stationList[index - 1];
    }

    /** delay time (ms) of a station: the mean of its shot and receiver delays, or the model's half intercept */
    public double delayTime(int station) {
        Double s = shotDelays.get(station), r = receiverDelays.get(station);
        if (s != null && r != null)
            return 0.5 * (s + r);
        if (s != null)
            return s;
        if (r != null)
            return r;
        // Stations without picks on the refractor fall back to half the refractor intercept, or to
        // 0 for a model with one branch.
        return branches.size() < 2 ? 0.0 : 0.5 * branches.get(branches.size() - 1).intercept;
    }

    /**
     * Computes the static (seconds) of the station of index 1 .. {@link #stationCount()}: the weathering layers of
     * the model scaled to the station's delay time, their vertical times, and the rest down to the datum at the
     * replacement velocity.
     */
    public double solveStation(int index) {
        // Solving on demand means the first static after a new pick or branch starts a full solve.
        if (!solved)
            solve();
        int station = stationNumber(index);
        // The station must have an elevation; stationNumber only returns stations added by
        // setStation.
        double elevation = elevations.get(station);
        double shift;
        if (branches.size() < 2) {
            // With a single branch, the whole height above the datum is taken at the direct-wave
            // velocity.
            shift = branches.isEmpty() ? 0.0 : (elevation - datum) / branches.get(0).velocity;
        } else {
            double[] h = thicknesses();
            double vr = branches.get(branches.size() - 1).velocity;
            double modelDelay = 0.0;
            for (int j = 0; j < h.length; j++)
                modelDelay += h[j] * cosTerm(branches.get(j).velocity, vr);
            // modelDelay is the model's one-way delay in seconds, and scale stretches all
            // weathering layers so that this delay equals the station's. Example: a model delay of
            // 10 ms and a station delay of 15 ms give scale 1.5.
            double scale = modelDelay > 0.0 ? 0.001 * delayTime(station) / modelDelay : 0.0;
            double replacement = replacementVelocity > 0.0 ? replacementVelocity : vr;
            double time = 0.0, depth = 0.0;
            for (int j = 0; j < h.length; j++) {
                time += scale * h[j] / branches.get(j).velocity;
                depth += scale * h[j];
            }
            // Below the scaled weathering, the rest of the height to the datum is at the
            // replacement velocity; this part is negative when the datum lies above the weathering
            // base.
            shift = time + (elevation - depth - datum) / replacement;
        }
        // Cached for stationStatic, in seconds rather than ms.
        statics.put(station, shift);
        return shift;
    }

    /** weathering thickness (all layers above the refractor) at a station, after {@link #solveStation(int)} */
    public double weatheringThickness(int station) {
        double[] h = thicknesses();
        if (h.length == 0)
            return 0.0;
        double vr = branches.get(branches.size() - 1).velocity, modelDelay = 0.0, total = 0.0;
        for (int j = 0; j < h.length; j++) {
            modelDelay += h[j] * cosTerm(branches.get(j).velocity, vr);
            total += h[j];
        }
        // Uses the delay time directly, so it needs no prior solveStation and does not start a
        // solve. An unsolved model therefore uses its drawn branches and half its intercept.
        return modelDelay > 0.0 ? total * 0.001 * delayTime(station) / modelDelay : 0.0;
    }

    /** shot static plus receiver static (seconds); the traces are moved earlier by it */
    public double timeShift(int shotStation, int receiverStation) {
        return stationStatic(shotStation) + stationStatic(receiverStation);
    }

    protected double stationStatic(int station) {
        // Cached statics count only while the model is solved; otherwise the station is solved
        // afresh, which solves the model first.
        Double s = solved ? statics.get(station) : null;
        if (s != null)
            return s;
        int index = java.util.Arrays.asList(stationList).indexOf(station);
        // A station without an elevation has static 0.
        if (index < 0)
            return 0.0;
        return solveStation(index + 1);
    }

    // ----------------------------------------------------------------------------------------------------------
    // painting: layer numbers below 2000 draw the branches on a time-offset display, 2000 and above the
    // velocity-depth profile

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
    }

    @Override
    public void paint(DrawContext context, int layer) {
        Graphics2D g = context.graphics;
        if (g == null || context.transform == null || branches.isEmpty())
            return;
        g.setColor(sweepActive ? color.darker() : color);
        g.setStroke(new BasicStroke(sweepActive ? 3f : 2f));
        // For layers 2000 and above, draws a step profile: one vertical segment per branch at its
        // velocity, joined by a horizontal step at each layer base.
        if (layer >= 2000) {
            double[] h = thicknesses();
            double top = 0.0;
            for (int k = 0; k < branches.size(); k++) {
                // The half-space has no thickness, so it is drawn 10 units deep or half the depth
                // above it, whichever is more.
                double bottom = k < h.length ? top + h[k] : top + Math.max(10.0, 0.5 * top);
                int px = context.transform.toPixelX(branches.get(k).velocity);
                g.drawLine(px, context.transform.toPixelY(top), px, context.transform.toPixelY(bottom));
                if (k + 1 < branches.size())
                    g.drawLine(px, context.transform.toPixelY(bottom),
                            context.transform.toPixelX(branches.get(k + 1).velocity), context.transform.toPixelY(bottom));
                top = bottom;
            }
            return;
        }
        for (Branch b : branches) {
            // Branches are drawn at least one unit long so that a zero-length range still shows.
            double x1 = b.startOffset, x2 = Math.max(b.endOffset, b.startOffset + 1.0);
            g.drawLine(context.transform.toPixelX(x1), context.transform.toPixelY(displayTime(b, x1)),
                    context.transform.toPixelX(x2), context.transform.toPixelY(displayTime(b, x2)));
        }
    }

    /** branch time at an offset as displayed (reduced when {@link #shiftEnabled}) */
    protected double displayTime(Branch b, double offset) {
        double t = b.timeAt(offset);
        // This is the same reduction that addBranch undoes, so a branch drawn through two points
        // is shown through them again.
        if (shiftEnabled && shiftVelocity > 0.0)
            t -= 1000.0 * offset / shiftVelocity;
        return t;
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        if (branches.isEmpty())
            return;
        if (layer >= 2000) {
            double depth = 0.0;
            for (double h : thicknesses())
                depth += h;
            for (Branch b : branches)
                xRange.expandRange(b.velocity);
            yRange.expandRange(0.0);
            // Extends the depth axis to 1.5 times the total thickness plus 10, leaving room for
            // the half-space drawn below it.
            yRange.expandRange(1.5 * depth + 10.0);
            return;
        }
        for (Branch b : branches) {
            xRange.expandRange(b.startOffset);
            xRange.expandRange(b.endOffset);
            yRange.expandRange(displayTime(b, b.startOffset));
            yRange.expandRange(displayTime(b, b.endOffset));
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        for (Branch b : branches)
            range.expandRange(b.velocity);
    }

    /** false for a scratch model that is not one of a set's models (the preview of a sweep in the GLI window) */
    public boolean active = true;

    /**
     * Forgets the branches and the solution (delays and statics), so that the next {@link #solve()} fits
     * {@link #layerCount} layers to the picks anew; picks and station elevations stay.
     */
    public void reset() {
        // Picks, elevations and stationList stay, so the next solve uses the same data with
        // layerCount layers.
        branches.clear();
        shotDelays.clear();
        receiverDelays.clear();
        statics.clear();
        solved = false;
    }
}
