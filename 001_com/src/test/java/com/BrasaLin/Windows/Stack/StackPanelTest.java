/*
 * Checks the stack panel on a gather with a known linear moveout. The panel is built by reflection
 * from its class name, its text fields are filled as a user would fill them, and
 * runWorkflow(false) runs directly on the test thread. The stacked ensemble is then scanned for
 * its largest sample. That sample's trace must carry 2000 m/s in its velocity header, and its time
 * must be the 40 ms intercept.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The stack panel (opened by class name from the stack menu's run item) stacks a gather whose first
 * arrival has a known linear moveout; the stacked trace of that velocity peaks at the intercept time.
 */
class StackPanelTest {

    static final double VELOCITY = 2000.0, INTERCEPT = 40.0;

    @Test
    void gatherWithKnownMoveoutStacksAtItsVelocity() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("stack_home").toString());
        assertTrue(RefractionSession.getInstance().createProject("stack35"));

        // Built through the no-argument constructor found by class name, so the panel must keep
        // such a constructor.
        StackPanel panel = (StackPanel) Class.forName(StackPanel.class.getName()).getDeclaredConstructor().newInstance();
        assertNotNull(panel.plotPanel);

        // a gather of 24 traces, offsets 100 .. 2400 m, 1 ms samples, an arrival at t = 40 + 1000 x / 2000 ms
        Ensemble gather = new Ensemble();
        int offsetEntry = gather.dictionary().addEntry(Tools_Ensemble.traceTableName, Tools_Ensemble.offsetName, DataType.Double);
        for (int k = 1; k <= 24; k++) {
            double x = 100.0 * k;
            float[] samples = new float[1500];
            // At 1 ms sampling the arrival sample is 40 + x / 2. For example x = 100 gives 90 and
            // x = 2400 gives 1240, both inside the 1500 samples. The -0.5 on the next sample makes
            // a short two-sample pulse.
            int arrival = (int) Math.round(INTERCEPT + 1000.0 * x / VELOCITY);
            samples[arrival] = 1f;
            samples[arrival + 1] = -0.5f;
            EnsembleTrace trace = gather.addTrace();
            trace.data().insertArray(samples, samples.length);
            trace.data().setSampleInterval(1f);
            trace.data().setFirstSampleCoord(0f);
            trace.header().putDouble(offsetEntry, x);
        }
        panel.gatherEnsemble = gather;
        panel.minVelocityField.setText("1000");
        panel.maxVelocityField.setText("3000");
        // The exact velocity check below needs 2000 m/s to be one of the 21 scanned velocities.
        // Spaced evenly from 1000 to 3000 m/s, the step would be 100 m/s.
        panel.traceCountField.setText("21");
        panel.minOffsetField.setText("100");
        panel.maxOffsetField.setText("2400");
        panel.sequenceWorker.clear();

        panel.runWorkflow(false);

        Ensemble stack = panel.plotPanel.getStackEnsemble();
        assertEquals(21, stack.traceCount());
        int velocityEntry = stack.dictionary().getEntryIndex(ModelGrid.STACK_TABLE, ModelGrid.VELOCITY_COLUMN);
        int bestTrace = -1, bestSample = -1;
        // Starts at -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
        float best = -Float.MAX_VALUE;
        for (int t = 0; t < stack.traceCount(); t++)
            for (int i = 0; i < stack.trace(t).data().length(); i++)
                if (stack.trace(t).data().get(i) > best) {
                    best = stack.trace(t).data().get(i);
                    bestTrace = t;
                    bestSample = i;
                }
        assertEquals(VELOCITY, stack.trace(bestTrace).header().getDouble(velocityEntry), 1e-6);
        // Sample index times sample interval gives the time in ms, which must be within 1 ms of
        // the intercept.
        assertEquals(INTERCEPT, bestSample * stack.trace(bestTrace).data().getSampleInterval(), 1.0);
        // With 24 unit arrivals, the expected peak of 1.0 means the stacked value is scaled by the
        // trace count rather than being a plain sum.
        assertEquals(1.0, best, 1e-3, "every trace adds its arrival at the right velocity");
    }
}
