/*
 * Checks ensemble worker sequences from several sides, all on small synthetic gathers. One gather
 * has a 20 Hz sine, a 150 Hz sine and an all-zero trace, sampled every 2 ms for 500 samples. A
 * batch sequence fed by an import source runs scale, gain, band-pass and QC over two gathers. Its
 * output is compared sample by sample with the same band-pass applied to the expected gained
 * signal. Further tests check how a failing or switched-off worker affects a run, a save and
 * reload of worker parameters through XML, the registry's categories together with the change
 * flags a sequence announces, and peak detection on a hand-made trace.
 */
package com.BrasaLin.Ensemble.Worker;

import com.BrasaLin.Action.Sequence.SequenceAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeGainWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeScaleWorker;
import com.BrasaLin.Ensemble.Worker.Filter.BandpassFilterWorker;
import com.BrasaLin.Ensemble.Worker.Filter.PeakDetectWorker;
import com.BrasaLin.Ensemble.Worker.Import.ImportSupport;
import com.BrasaLin.Ensemble.Worker.Moveout.NormalMoveoutWorker;
import com.BrasaLin.Ensemble.Worker.QC.QcWorker;
import com.BrasaLin.Math.Filter.ButterworthFilter;
import com.BrasaLin.Math.Filter.FilterDesigner;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence.SequenceType;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

/** Processing sequences of ensemble workers. */
class ProcessingSequenceTest {

    /**
     * Sample i lies at i * DT / 1000 seconds, so 500 samples at 2 ms cover 1 s, with a Nyquist
     * frequency of 250 Hz.
     */
    static final float DT = 2f;      // ms
    static final int N = 500;        // 1 s

    /** Traces: a 20 Hz sine, a 150 Hz sine and a dead (all-zero) trace. */
    static Ensemble gather() {
        Ensemble e = new Ensemble();
        // A frequency of 0 makes every sample sin(0) = 0, which gives the dead trace. 150 Hz is
        // below Nyquist but far above the 45 Hz band edge.
        double[] frequencies = { 20, 150, 0 };
        for (double f : frequencies) {
            EnsembleTrace t = e.addTrace();
            float[] s = new float[N];
            for (int i = 0; i < N; i++) s[i] = (float) Math.sin(2 * Math.PI * f * i * DT / 1000.0);
            t.data().insertArray(s, N);
            t.data().setSampleInterval(DT);
        }
        return e;
    }

    /**
     * Root mean square over samples from..to-1; callers pass to > from.
     */
    static double rms(float[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += s[i] * s[i];
        return Math.sqrt(sum / (to - from));
    }

    @Test
    void sequenceActionRunsSourceScaleGainBandpassAndQc() {
        // Both gathers are handed to the source before the sequence runs. The assertions below
        // read first and second afterwards, so the workers change these same objects in place.
        ImportSupport source = new ImportSupport();
        source.setMode(ImportSupport.ImportMode.Sequential);
        Ensemble first = gather(), second = gather();
        assertDoesNotThrow(() -> { source.performWork(first); source.performWork(second); });

        AmplitudeScaleWorker scale = new AmplitudeScaleWorker();
        // Scale 2 and gain power 1 give the expected signal 2 * x * t. For example, sample 3 at t
        // = 0.006 s has x = sin(0.754) ≈ 0.685, which expects 2 * 0.685 * 0.006 ≈ 0.0082 before
        // filtering.
        scale.setScale(2.0);
        AmplitudeGainWorker gain = new AmplitudeGainWorker();
        gain.setPower(1.0);
        BandpassFilterWorker bandpass = new BandpassFilterWorker();   // 5-10-35-45 Hz, 21 points
        QcWorker qc = new QcWorker();

        // A Processing sequence is the batch kind that SequenceAction executes, with the source
        // first.
        EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(SequenceType.Processing);
        for (EnsembleWorker_Base w : new EnsembleWorker_Base[] { source, scale, gain, bandpass, qc }) sequence.add(w);

        SequenceAction action = new SequenceAction();
        action.workerSequence = sequence;
        // Starting at -1 proves the monitor was actually called; an array lets the anonymous
        // monitor write the value.
        double[] percent = { -1 };
        IProgressMonitor monitor = new IProgressMonitor() {
            public void setPercentDone(double p) { percent[0] = p; }
            public void setDescription(String text) { }
            public void setMessage_Level1(String text) { }
            public void setMessage_Level2(String text) { }
        };
        assertTrue(action.execute(monitor), action.failureReason);
        assertFalse(action.failed);
        assertEquals(100.0, percent[0], 1e-9);
        assertTrue(action.sharedData.active);

        // expected samples of the 20 Hz trace: 2 x, times t (s), through the same band-pass kernel
        ButterworthFilter reference = new ButterworthFilter();
        FilterDesigner corners = new FilterDesigner();
        corners.setCorners(5, 10, 35, 45);
        reference.setDesigner(corners);
        reference.setLength(21);
        reference.setSampleInterval(DT);
        for (Ensemble e : new Ensemble[] { first, second }) {
            float[] expected = new float[N];
            for (int i = 0; i < N; i++)
                expected[i] = (float) (2 * Math.sin(2 * Math.PI * 20 * i * DT / 1000.0) * (i * DT / 1000.0));
            // The reference filters the expected samples in place; it has to treat the trace edges
            // the same way as the worker, or the per-sample check fails.
            reference.apply(expected, N);
            float[] got = e.trace(0).data().cloneData();
            for (int i = 0; i < N; i++) assertEquals(expected[i], got[i], 1e-4, "sample " + i);
            // the 150 Hz trace is rejected by the band-pass, the 20 Hz trace is not
            float[] high = e.trace(1).data().cloneData();
            // Samples 50..449 skip 100 ms at each end, away from the filter's edge effects.
            assertTrue(rms(high, 50, 450) < 0.01 * rms(got, 50, 450));
            // Samples 200 to 299 lie at 0.4 to 0.6 s, where the gained 20 Hz sine peaks near 2 *
            // 0.5 = 1, well inside the passband.
            assertTrue(rms(got, 200, 300) > 0.3);
            // the QC at the end flagged the zero trace
            assertTrue(e.trace(2).dead);
            assertFalse(e.trace(0).dead);
        }
        // Both gathers had one dead trace each, yet the count is 1 and the message reads "1 of 3".
        // The count describes one gather of three traces, not a total over both.
        assertEquals(1, qc.deadTraceCount);
        assertTrue(qc.statusMessage.startsWith("1 of 3"));
    }

    @Test
    void failingWorkerStopsTheSequenceWithItsMessage() {
        AmplitudeScaleWorker before = new AmplitudeScaleWorker();
        before.setScale(3.0);
        NormalMoveoutWorker moveout = new NormalMoveoutWorker();   // no velocity set: it fails
        AmplitudeScaleWorker after = new AmplitudeScaleWorker();
        after.setScale(5.0);

        // An Interactive sequence with no source; work is called on a gather directly.
        EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(SequenceType.Interactive);
        sequence.add(before);
        sequence.add(moveout);
        sequence.add(after);
        Ensemble e = gather();
        // Taken before the run, so the later checks can measure the factor applied to this sample.
        float original = e.trace(0).data().get(10);
        Exception failure = assertThrows(Exception.class, () -> sequence.work(e));
        assertEquals(moveout.statusMessage, failure.getMessage());
        assertFalse(moveout.workSucceeded);
        assertFalse(moveout.running);          // the list shows it stopped
        // Only the scale by 3 before the failing worker was applied; the worker after it left both
        // the sample and its output untouched.
        assertEquals(3 * original, e.trace(0).data().get(10), 1e-6);   // the worker after it did not run
        assertFalse(after.outputValid(0));

        // a switched-off worker is passed over
        moveout.enabled = false;
        // The same gather runs again: it already carries ×3, and now gets ×3 and ×5, which makes
        // 45 times the original.
        assertDoesNotThrow(() -> sequence.work(e));
        assertEquals(3 * 3 * 5 * original, e.trace(0).data().get(10), 1e-4);

        // in batch the action fails with the worker's message
        moveout.enabled = true;
        // The source holds one gather, so the failing moveout worker has input to fail on.
        ImportSupport source = new ImportSupport();
        assertDoesNotThrow(() -> source.performWork(gather()));
        EnsembleWorker_Sequence batch = new EnsembleWorker_Sequence(SequenceType.Processing);
        batch.add(source);
        batch.add(new NormalMoveoutWorker());
        SequenceAction action = new SequenceAction();
        action.workerSequence = batch;
        assertFalse(action.execute(new IProgressMonitor() {
            public void setPercentDone(double p) { }
            public void setDescription(String text) { }
            public void setMessage_Level1(String text) { }
            public void setMessage_Level2(String text) { }
        }));
        assertTrue(action.failed);
        // The action's failureReason carries the failing worker's statusMessage unchanged.
        assertEquals(batch.worker(1).statusMessage, action.failureReason);
    }

    @Test
    void savedAndLoadedSequenceHasTheSameWorkersAndParameters() throws Exception {
        // Values other than the defaults, so the reload check proves they were read back rather
        // than defaulted.
        AmplitudeGainWorker gain = new AmplitudeGainWorker();
        gain.setPower(1.75);
        AmplitudeScaleWorker scale = new AmplitudeScaleWorker();
        scale.setScale(0.5);
        QcWorker qc = new QcWorker();
        qc.parameters.double_put(QcWorker.THRESHOLD_KEY, 0.25);
        EnsembleWorker_Sequence saved = new EnsembleWorker_Sequence(SequenceType.Interactive);
        saved.add(gain);
        saved.add(scale);
        saved.add(qc);

        // what WorkerSequenceIO stores per worker: class name and parameters
        Document doc = Tools_XML.createDocument();
        Element root = doc.createElement("sequence");
        doc.appendChild(root);
        for (int i = 0; i < saved.size(); i++) {
            Element node = doc.createElement("worker");
            node.setAttribute("class", saved.worker(i).getClass().getName());
            saved.worker(i).saveParametersInXmlNode(node);
            root.appendChild(node);
        }
        // Written to the system temporary folder and deleted at the end, but only when every check
        // before that passes.
        String path = System.getProperty("java.io.tmpdir") + "/i8_sequence_" + ProcessingSequenceTest.class.hashCode() + ".xml";
        // (Tools_XML.writeDocumentToFile sets output properties under hidden names; a plain transform writes the file)
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(new java.io.File(path)));

        // The first child is taken to be the root "sequence" element, since the transform writes
        // no node before it.
        Element read = (Element) Tools_XML.readDocument(path).getFirstChild();
        EnsembleWorker_Sequence loaded = new EnsembleWorker_Sequence(SequenceType.Interactive);
        loaded.loading = true;
        for (Element node : Tools_XML.getChildListWithTagName(read, "worker")) {
            // Each worker is rebuilt from its stored class name through the registry and then
            // given its stored parameters.
            EnsembleWorker_Base worker = WorkerRegistry.getInstance().createWorker(node.getAttribute("class"));
            worker.readParametersFromXmlNode(node);
            loaded.add(worker);
        }
        loaded.loading = false;

        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.worker(i).getClass(), loaded.worker(i).getClass());
            // Key lists and every value are compared as strings; the line after also checks that
            // the power reads back as the number 1.75.
            assertEquals(saved.worker(i).parameters.string_keyList(), loaded.worker(i).parameters.string_keyList());
            for (String key : saved.worker(i).parameters.string_keyList())
                assertEquals(saved.worker(i).parameters.string_get(key), loaded.worker(i).parameters.string_get(key));
        }
        assertEquals(1.75, loaded.worker(0).parameters.double_get(AmplitudeGainWorker.POWER_KEY, 0), 0);
        new java.io.File(path).delete();
    }

    @Test
    void registryOffersWorkersByCategoryAndSequenceEditsAnnounceThemselves() {
        WorkerRegistry registry = WorkerRegistry.getInstance();
        ArrayList<String> categories = registry.getCategories(true, SequenceType.Interactive);
        // Only these three categories are asserted; the registry may offer more.
        assertTrue(categories.contains("Amplitude") && categories.contains("Filter") && categories.contains("QC"));
        ArrayList<EnsembleWorker_Base> amplitude = registry.getWorkers("Amplitude");
        assertTrue(amplitude.stream().anyMatch(w -> w instanceof AmplitudeGainWorker));
        // A class name that is not a worker yields null instead of an exception.
        assertNull(registry.createWorker("java.lang.String"));
        assertEquals(69, WorkerRegistry.registeredClassNames().size());   // 65 program workers (one LinearMoveoutWorker) + 4 new

        EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(SequenceType.Interactive);
        boolean[] heard = new boolean[3];
        // Each slot records one flag seen in any announcement. The third slot needs the flag f
        // together with the gain worker as b, which only the parameter edit below can produce.
        com.SoldeBex.Shared.GenericObjectListener.Listener listener = (sender, data) -> {
            if (sequence.changeFlags.listChanged) heard[0] = true;
            if (sequence.changeFlags.selectionChanged) heard[1] = true;
            if (sequence.changeFlags.f && sequence.changeFlags.b instanceof AmplitudeGainWorker) heard[2] = true;
        };
        sequence.addListener(listener);
        AmplitudeGainWorker gain = (AmplitudeGainWorker) registry.createWorker(AmplitudeGainWorker.class.getName());
        sequence.add(gain);
        sequence.add(new AmplitudeScaleWorker());
        sequence.setSelectedIndex(1);
        // Index 1 holds the scale worker; moving it earlier swaps the two, leaving gain at index
        // 1.
        sequence.moveEarlier();
        assertSame(gain, sequence.worker(1));
        gain.handleParameterWidgetChanged(null);   // a parameter edit in the worker's editor
        assertTrue(heard[0] && heard[1] && heard[2]);
        // The adds, the move and the edit all leave the sequence dirty.
        assertTrue(sequence.isDirty());
        sequence.toggleSelected();
        assertFalse(sequence.getSelectedWorker().enabled);
    }

    @Test
    void peakDetectionJoinsThePeaksOfTheRectifiedTrace() {
        Ensemble e = new Ensemble();
        EnsembleTrace t = e.addTrace();
        // The rectified samples are 4, 1, 3, 2, 6, 0.5, 1. Their peaks sit at indices 0, 2, 4 and
        // 6 with values 4, 3, 6 and 1.
        t.data().insertArray(new float[] { -4, 1, -3, 2, -6, 0.5f, 1 }, 7);
        t.data().setSampleInterval(DT);
        assertDoesNotThrow(() -> new PeakDetectWorker().performWork(e));
        // Samples between peaks are joined by straight lines: index 1 is (4 + 3) / 2 = 3.5, index
        // 3 is (3 + 6) / 2 = 4.5, and index 5 is (6 + 1) / 2 = 3.5.
        assertArrayEquals(new float[] { 4, 3.5f, 3, 4.5f, 6, 3.5f, 1 }, e.trace(0).data().cloneData(), 1e-6f);
    }
}
