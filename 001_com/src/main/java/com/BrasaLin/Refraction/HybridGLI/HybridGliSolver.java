/*
 * Computes a time shift for each trace from a GliModel and writes it into the traces of an
 * ensemble. For both the shot and the receiver station, the shift combines a cached model static
 * and a residual delay. apply finds the header words that hold station numbers, solves the model
 * when needed, and calls traceShift for every trace; traceShift in turn calls modelStatic and
 * residualDelay. Model statics are memoised by station number in a map that is never cleared.
 */
package com.BrasaLin.Refraction.HybridGLI;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModel;

/**
 * Hybrid GLI / delay-time statics: the static of a station is split into the part the layered GLI model explains
 * (its weathering layers at the model's velocities down to the datum, {@link GliModel#solveStation(int)}) and the
 * rest of the station's delay time that the model leaves ({@link GliModel#delayTime(int)} minus the model's own
 * delay). The four parts — shot model static, receiver model static, shot residual delay, receiver residual delay —
 * are applied to the traces of an ensemble each with its own sign: a part flagged "inverse" is removed (the trace
 * moves earlier by it), else it is put back (the trace moves later).
 */
public class HybridGliSolver {

    protected final GliModel model;
    /** model statics (seconds) of the stations asked for so far */
    protected final java.util.HashMap<Integer, Double> statics = new java.util.HashMap<>();

    public HybridGliSolver(GliModel model) {
        this.model = model;
    }

    public GliModel getModel() {
        return model;
    }

    /** the model static (seconds) of a station */
    public double modelStatic(int station) {
        Double known = statics.get(station);
        if (known != null)
            return known;
        double value = 0.0;
        // Stations are indexed from 1 to stationCount; a station number that is not found gets 0,
        // which is cached as well.
        for (int k = 1; k <= model.stationCount(); k++)
            if (model.stationNumber(k) == station) {
                value = model.solveStation(k);
                break;
            }
        statics.put(station, value);
        return value;
    }

    /**
     * The residual delay (seconds) of a station: its delay time less the delay time that the model's mean
     * weathering (the layers' intercept delay) gives.
     */
    public double residualDelay(int station) {
        double[] v = model.velocities();
        double[] h = model.thicknesses();
        if (v.length < 2)
            return 0.0;
        // Each weathering layer adds h * sqrt(1/v² - 1/vr²), with vr the deepest velocity; layers
        // at or above vr add nothing. With h = 10, v = 500 and vr = 2000, this gives 10 *
        // sqrt(3.75e-6), about 0.0194 s.
        double vr = v[v.length - 1], delay = 0.0;
        for (int j = 0; j < h.length; j++) {
            double d = 1.0 / (v[j] * v[j]) - 1.0 / (vr * vr);
            delay += d > 0.0 ? h[j] * Math.sqrt(d) : 0.0;
        }
        // The station delay is scaled by 0.001 to match the seconds of the model delay.
        return 0.001 * model.delayTime(station) - delay;
    }

    /**
     * The shift (ms, positive = later) the four parts give a trace of the shot and receiver station, each part
     * removed when its flag is set and put back when not.
     */
    public double traceShift(int shotStation, int receiverStation, boolean shotInverse, boolean receiverInverse,
            boolean shotDelayInverse, boolean receiverDelayInverse) {
        double shift = 0.0;
        // With model statics of 0.010 and 0.020 s and residuals of 0.002 and 0.001 s, where only
        // the shot static is inverse, the sum is -0.010 + 0.020 + 0.002 + 0.001 = 0.013 s,
        // returned as 13 ms.
        shift += (shotInverse ? -1.0 : 1.0) * modelStatic(shotStation);
        shift += (receiverInverse ? -1.0 : 1.0) * modelStatic(receiverStation);
        shift += (shotDelayInverse ? -1.0 : 1.0) * residualDelay(shotStation);
        shift += (receiverDelayInverse ? -1.0 : 1.0) * residualDelay(receiverStation);
        return 1000.0 * shift;
    }

    /**
     * Shifts each trace of the ensemble by {@link #traceShift} of its shot and receiver station (header words of
     * {@link RefractionSession#stationEntries}); returns the number of traces shifted (0 when the ensemble lacks
     * those words).
     */
    public int apply(Ensemble ensemble, boolean shotInverse, boolean receiverInverse, boolean shotDelayInverse,
            boolean receiverDelayInverse) throws Exception {
        if (model == null || ensemble == null)
            return 0;
        int[] entries = RefractionSession.getInstance().stationEntries(ensemble);
        if (entries == null)
            return 0;
        // Entry 0 holds the shot station word and entry 1 the receiver station word.
        int shotEntry = entries[0], receiverEntry = entries[1];
        // The model is solved before any shift is computed, because modelStatic reads
        // solveStation.
        if (!model.isSolved())
            model.solve();
        for (int i = 0; i < ensemble.traceCount(); i++) {
            EnsembleTrace trace = ensemble.trace(i);
            int shot = trace.header().getInt(shotEntry);
            int receiver = trace.header().getInt(receiverEntry);
            double shift = traceShift(shot, receiver, shotInverse, receiverInverse, shotDelayInverse,
                    receiverDelayInverse);
            // The shift is added to the trace's first-sample coordinate as a float, in ms.
            trace.data().addShiftToFirstSampleCoord((float) shift);
        }
        return ensemble.traceCount();
    }
}
