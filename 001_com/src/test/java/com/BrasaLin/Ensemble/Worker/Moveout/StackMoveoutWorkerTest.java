/*
 * Checks two paths of stack-based alignment. The first creates a project and gives its stack
 * library one location with a stacked trace sampled at 4 ms, then saves it. It runs
 * StackMoveoutWorker through an interactive sequence on a gather near that location, checks that
 * every trace peaks at the stacked trace's time, and rereads the library from its folder. The
 * second runs StackEngine directly with an empty StackLine and checks the shifts and their limit.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackEngine;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackLine;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The stack moveout worker lines the traces of a gather up with the stacked trace the project's stack holds at the
 * gather's position; the stacked traces are kept on file with the stack's locations.
 */
class StackMoveoutWorkerTest {

    static final float DT = 2f;
    static final int N = 300;

    /** a Ricker wavelet of 25 Hz peaking at peakMs */
    static float[] ricker(double peakMs) {
        float[] s = new float[N];
        double a = Math.PI * 25.0 / 1000.0;
        for (int i = 0; i < N; i++) {
            double t = i * DT - peakMs, u = a * a * t * t;
            s[i] = (float) ((1 - 2 * u) * Math.exp(-u));
        }
        return s;
    }

    /**
     * Returns the index of the largest sample, taking the first one on ties; at 2 ms, 200 ms is
     * index 100.
     */
    static int peak(float[] s) {
        int best = 0;
        for (int i = 1; i < s.length; i++)
            if (s[i] > s[best]) best = i;
        return best;
    }

    @Test
    void sequenceShiftsEachTraceOntoTheStackedTraceOfTheProjectStack() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("stackmoveout").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("stackline"));

        // the project's stack: one location with a stacked trace peaking at 200 ms (sampled at 4 ms)
        StackLibrary library = session.getStackLibrary();
        String name = library.getStackNames().get(0);
        StackLine line = library.get(name);
        line.add(5000.0, 7000.0);
        line.setSampling(0.0F, 4.0F, 150);
        float[] model = new float[150];
        // Taking every second 2 ms sample gives the 4 ms trace, which peaks at index 50, that is
        // 200 ms.
        for (int i = 0; i < 150; i++) model[i] = ricker(200.0)[2 * i];
        line.setTrace(0, model);
        library.save(name);

        // a gather at that location whose traces arrive 20 ms early .. 20 ms late
        double[] delays = { -20, -10, 0, 12, 20 };
        Ensemble gather = new Ensemble();
        int cmpX = gather.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpXName, DataType.Double);
        int cmpY = gather.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpYName, DataType.Double);
        for (double delay : delays) {
            EnsembleTrace t = gather.addTrace();
            t.data().insertArray(ricker(200.0 + delay), N);
            t.data().setSampleInterval(DT);
            // The gather's midpoint lies 10 from the stack location at 5000, 7000 in each
            // coordinate.
            t.header().putDouble(cmpX, 5010.0);
            t.header().putDouble(cmpY, 6990.0);
        }

        EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
        sequence.add(WorkerRegistry.getInstance().createWorker(StackMoveoutWorker.class.getName()));
        Ensemble out = sequence.work(gather);

        // The tolerance is one sample: 200 ms is index 100 at DT = 2, whatever the trace's delay
        // from −20 to +20 ms.
        for (int k = 0; k < delays.length; k++)
            assertEquals(100, peak(out.trace(k).data().cloneData()), 1, "trace " + k + " lines up at 200 ms");

        // the stacked trace is read back with the locations by a new library
        StackLine again = new StackLibrary(library.getFolder().getPath()).get(name);
        assertEquals(4.0F, again.getSampleInterval());
        // The library holds one location only, so a point 100 away in each coordinate still
        // returns its trace, equal down to the last bit.
        assertArrayEquals(model, again.traceAt(5100.0, 7100.0), 0f);
        session.closeProject();
    }

    @Test
    void withoutStackedTracesTheGatherIsAlignedOnItsOwnStackWithinTheLargestShift() throws Exception {
        Ensemble gather = new Ensemble();
        double[] delays = { -6, 0, 6, 60 };
        for (double delay : delays) {
            EnsembleTrace t = gather.addTrace();
            t.data().insertArray(ricker(300.0 + delay), N);
            t.data().setSampleInterval(DT);
        }
        StackEngine engine = new StackEngine();
        // The last argument caps the shift at 35 ms, so trace 3, which is 60 ms late, cannot be
        // brought fully in line.
        assertTrue(engine.apply(gather, new StackLine(), 0.0F, 35.0));
        double[] shifts = engine.getShifts();
        // A trace 6 ms early gets a shift of about +6 and one 6 ms late about −6, so a shift has
        // the opposite sign to the delay.
        assertEquals(6.0, shifts[0], 1.0);
        assertEquals(-6.0, shifts[2], 1.0);
        assertTrue(Math.abs(shifts[3]) <= 35.0, "no shift beyond the largest shift");
        // apply changes the gather's samples in place: afterwards traces 0 and 2 peak within one
        // sample of each other.
        assertEquals(peak(gather.trace(0).data().cloneData()), peak(gather.trace(2).data().cloneData()), 1);
    }
}
