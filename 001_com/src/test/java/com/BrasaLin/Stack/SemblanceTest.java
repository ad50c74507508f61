/*
 * Builds a 30-trace gather of Ricker wavelets along a straight refracted arrival, stacks it
 * through TraceStack, and checks the stacks and the semblance of StackProcessor. The stack at the
 * true velocity peaks at the intercept with full amplitude, and a wrong velocity gives a weak
 * stack. The semblance and the HVA row peak at 2400 m/s and survive a write to and read from
 * SemblanceFile. A separate test checks the low-cut taper weights.
 */
package com.BrasaLin.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The numbers underneath: a gather with a refracted arrival of known velocity and intercept time
 * stacks to that arrival, and its semblance peaks at that velocity.
 */
class SemblanceTest {

    static final double VELOCITY = 2400.0, INTERCEPT = 40.0;
    static final float DT = 2f;
    static final int SAMPLES = 1000;

    /**
     * Zero-phase Ricker wavelet with t in ms and f in Hz. Its maximum of 1 falls at t = 0, so each
     * trace peaks exactly on its arrival.
     */
    static double ricker(double t, double f) {
        double a = Math.PI * f * t / 1000.0;
        return (1 - 2 * a * a) * Math.exp(-a * a);
    }

    /** 30 traces at offsets 100..3000 m with an arrival at INTERCEPT + 1000 x / VELOCITY ms */
    static Ensemble gather() throws Exception {
        Ensemble ensemble = new Ensemble();
        int offsetEntry = ensemble.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName, DataType.Double);
        for (int k = 0; k < 30; k++) {
            double x = 100.0 * (k + 1);
            float[] s = new float[SAMPLES];
            // The first trace, at 100 m, arrives at 40 + 41.7 ≈ 81.7 ms. The last, at 3000 m,
            // arrives at 40 + 1250 = 1290 ms, well inside the 2000 ms of 1000 samples at 2 ms.
            double arrival = INTERCEPT + 1000.0 * x / VELOCITY;
            for (int i = 0; i < SAMPLES; i++)
                s[i] = (float) ricker(i * DT - arrival, 25.0);
            EnsembleTrace trace = ensemble.addTrace();
            trace.data().insertArray(s, SAMPLES);
            trace.data().setSampleInterval(DT);
            trace.data().setFirstSampleCoord(0f);
            trace.header().putDouble(offsetEntry, x);
        }
        return ensemble;
    }

    @Test
    void aGatherStacksToItsArrivalAtTheRightVelocity() throws Exception {
        TraceStack stack = new TraceStack();
        // add returns the number of traces taken in, all 30 here.
        assertEquals(30, stack.add(gather(), true));
        // Shifting each trace by x / 2400 lines every peak up at 40 ms, sample 20. A stacked peak
        // near 1 means the stack is scaled to a single trace's amplitude.
        float[] stacked = stack.stack(VELOCITY, 0, 1e9);
        int peak = 0;
        for (int i = 0; i < stacked.length; i++)
            if (stacked[i] > stacked[peak])
                peak = i;
        assertEquals(INTERCEPT, peak * DT, DT);
        assertEquals(1.0, stacked[peak], 0.02);
        // at a wrong velocity the arrivals don't line up and the stack is weak
        float[] wrong = stack.stack(VELOCITY * 1.5, 0, 1e9);
        float wrongMax = 0f;
        for (float v : wrong)
            wrongMax = Math.max(wrongMax, v);
        assertTrue(wrongMax < 0.5f, "stack at a wrong velocity " + wrongMax);
    }

    @Test
    void theSemblancePeaksAtTheArrivalsVelocity() throws Exception {
        TraceStack stack = new TraceStack();
        stack.add(gather(), true);
        StackProcessor processor = new StackProcessor(stack);
        processor.setLowCutRange(1000, 5000);
        processor.setTaperWidth(50);
        processor.setOffsetRange(0, 5000);
        processor.setSmoothing(1);
        processor.setGain(25);
        Path file = Files.createTempDirectory("statics_semblance").resolve("semblance.bin");
        SemblanceFile semblanceFile = new SemblanceFile(file.toString());
        // The file is set up with 3 rows, matching getRowCount on the copy read back.
        processor.initialize(3, semblanceFile);
        // The first argument gives 81 velocities. Each row therefore holds 81 · SAMPLES values,
        // one SAMPLES-long trace per velocity.
        processor.compute(81, 4);

        assertEquals(2400.0, processor.peakVelocity(), 50.0);
        float[] hva = new float[processor.outputSize()];
        // The HVA row is filled at 125, which becomes the first value of firstAxis.
        processor.fillHva(125.0, hva);
        int best = 0;
        for (int v = 0; v < hva.length; v++)
            if (hva[v] > hva[best])
                best = v;
        assertEquals(2400.0, processor.secondAxis()[best], 50.0);
        assertTrue(hva[best] > 0.9f);
        assertEquals(125.0, processor.firstAxis()[0]);

        // Only row 1 is written. Row 2 must read back as zeros.
        processor.write(1, semblanceFile);
        semblanceFile.flush();
        SemblanceFile back = new SemblanceFile(file.toString());
        assertEquals(3, back.getRowCount());
        assertEquals(81 * SAMPLES, back.getRowLength());
        int t0 = (int) (INTERCEPT / DT);
        // The row is laid out velocity by velocity, so the best velocity's value at the intercept
        // sample t0 = 20 is found at best · SAMPLES + t0.
        assertEquals(processor.getSemblance()[best][t0], back.readRow(1)[best * SAMPLES + t0], 1e-6);
        assertEquals(0f, back.readRow(2)[best * SAMPLES + t0]);
    }

    @Test
    void theLowCutTaperFallsSmoothlyOutsideItsRange() {
        StackProcessor processor = new StackProcessor(new TraceStack());
        processor.setLowCutRange(1000, 5000);
        processor.setTaperWidth(100);
        assertEquals(1.0, processor.lowCutWeight(3000));
        // The 100-wide taper below 1000 starts at 900. At 950, halfway through, the weight is 0.5;
        // at 5100, at the taper's far end above 5000, it is 0.
        assertEquals(0.5, processor.lowCutWeight(950), 1e-9);
        assertEquals(0.0, processor.lowCutWeight(5100));
    }
}
