package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Through the SEG-Y program's window tabs: a file chosen in the file tab is read; the header view shows its
 * trace headers, the trace view its first ensembles' samples, and paging to a later first trace shows the second
 * ensemble.
 */
class SegyWindowTest {

    static final int SAMPLES = 40;

    /** sample s of trace t of ensemble e */
    static float sample(int e, int t, int s) {
        return (float) Math.sin(0.3 * s + e) * (10 + t) + 0.25f * e;
    }

    /** two ensembles (FFID 7 and 8) of three traces (channels 1..3), offsets 100 * channel */
    static String writeFile(Path dir) throws Exception {
        Segy_Exporter exporter = new Segy_Exporter();
        exporter.fileName = dir.resolve("try.sgy").toString();
        exporter.sampleCount = SAMPLES;
        exporter.sampleInterval = 2.0f;
        exporter.prepareFile();
        for (int e = 0; e < 2; e++) {
            Ensemble ensemble = new Ensemble();
            int ffid = ensemble.dictionary().addEntry(Segy.headerTableName, "FFID", DataType.Int);
            int channel = ensemble.dictionary().addEntry(Segy.headerTableName, "CHANNEL", DataType.Int);
            int offset = ensemble.dictionary().addEntry(Segy.headerTableName, "OFFSET", DataType.Int);
            for (int t = 0; t < 3; t++) {
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(ffid, 7 + e);
                trace.header().putInt(channel, t + 1);
                trace.header().putInt(offset, 100 * (t + 1));
                float[] samples = new float[SAMPLES];
                for (int s = 0; s < SAMPLES; s++)
                    samples[s] = sample(e, t, s);
                trace.data().insertArray(samples, SAMPLES);
                trace.data().setSampleInterval(2.0f);
            }
            exporter.appendEnsemble(ensemble);
        }
        return exporter.fileName;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    void tabsOpenFileShowHeadersAndPageThroughTraces(@TempDir Path dir) throws Exception {
        String fileName = writeFile(dir);

        // the SEG-Y window's two file tabs on one Segy and dictionary (SegyTabbedPane, which ScreenCaptureDialog shows)
        AtomicReference<SegyTabbedPane> ref = new AtomicReference<>();
        AtomicReference<JFrame> frame = new AtomicReference<>();
        onEdt(() -> {
            ref.set(new SegyTabbedPane());
            frame.set(new JFrame());
            frame.get().getContentPane().add(ref.get());
            frame.get().setSize(1000, 800);
            frame.get().setVisible(true);
        });
        SegyTabbedPane window = ref.get();
        try {
            assertEquals(2, window.getTabCount());
            checkFileAndTraces(fileName, window.segy, window.headerPanel, window.tracePanel);
        } finally {
            onEdt(() -> frame.get().dispose());
        }
    }

    /** opens the file through the file tab, then checks what the header view and the trace view show */
    static void checkFileAndTraces(String fileName, Segy segy, SegyFileSplitPane headerPanel,
            SegyEnsembleSplitPane tracePanel) throws Exception {
        // the file tab's chooser reports the chosen file, as its open button does
        onEdt(() -> {
            headerPanel.fileNameWidget.setPath(fileName);
            headerPanel.fileNameWidget.getListeners().broadcast(headerPanel.fileNameWidget, fileName);
        });
        assertTrue(segy.isFileOK());
        assertEquals(6L, segy.traceCount());
        assertEquals(SAMPLES, segy.samplesPerTrace());

        // header view: the traces from the slider's trace on (here the first) with their header words
        Ensemble headers = headerPanel.traceHeaderPanel.ensemble;
        assertEquals(6, headers.traceCount());
        int ffidWord = headers.dictionary().getEntryIndex(Segy.headerTableName, "FFID");
        int channelWord = headers.dictionary().getEntryIndex(Segy.headerTableName, "CHANNEL");
        int offsetWord = headers.dictionary().getEntryIndex(Segy.headerTableName, "OFFSET");
        for (int i = 0; i < 6; i++) {
            assertEquals(7 + i / 3, headers.trace(i).header().getInt(ffidWord));
            assertEquals(i % 3 + 1, headers.trace(i).header().getInt(channelWord));
            assertEquals(100 * (i % 3 + 1), headers.trace(i).header().getInt(offsetWord));
        }
        // and its sample table: a row a sample, a column a trace after the sample number
        javax.swing.table.TableModel samples = headerPanel.traceHeaderPanel.ensembleTable.getTable().getModel();
        assertEquals(SAMPLES, samples.getRowCount());
        assertEquals(7, samples.getColumnCount());
        assertEquals(headers.trace(4).data().getStringValue(9), samples.getValueAt(9, 5));
        assertEquals(sample(1, 1, 9), headers.trace(4).data().get(9), 1e-5f);
        // a trace number that is not a number changes nothing, and the next one typed is shown
        onEdt(() -> {
            headerPanel.traceHeaderPanel.traceNumberField.setText("first");
            headerPanel.traceHeaderPanel.traceNumberField.postActionEvent();
            headerPanel.traceHeaderPanel.traceNumberField.setText("2");
            headerPanel.traceHeaderPanel.traceNumberField.postActionEvent();
        });
        headers = headerPanel.traceHeaderPanel.ensemble;
        assertEquals(5, headers.traceCount());
        assertEquals(2, headers.trace(0).header().getInt(channelWord));

        // trace view: all six traces with their samples and headers
        Ensemble shown = tracePanel.inputEnsemble;
        assertEquals(6, shown.traceCount());
        int ffid = shown.dictionary().getEntryIndex(Segy.headerTableName, "FFID");
        int offset = shown.dictionary().getEntryIndex(Segy.headerTableName, "OFFSET");
        for (int i = 0; i < 6; i++) {
            EnsembleTrace trace = shown.trace(i);
            assertEquals(7 + i / 3, trace.header().getInt(ffid));
            assertEquals(100 * (i % 3 + 1), trace.header().getInt(offset));
            assertEquals(SAMPLES, trace.data().length());
            for (int s = 0; s < SAMPLES; s++)
                assertEquals(sample(i / 3, i % 3, s), trace.data().get(s), 1e-5f);
        }

        // page on: first trace 4 shows the second ensemble only
        onEdt(() -> {
            tracePanel.firstTraceField.setText("4");
            tracePanel.actionPerformed(new ActionEvent(tracePanel.firstTraceField, ActionEvent.ACTION_PERFORMED, ""));
        });
        shown = tracePanel.inputEnsemble;
        assertEquals(3, shown.traceCount());
        ffid = shown.dictionary().getEntryIndex(Segy.headerTableName, "FFID");
        for (int i = 0; i < 3; i++) {
            assertEquals(8, shown.trace(i).header().getInt(ffid));
            assertEquals(sample(1, i, 5), shown.trace(i).data().get(5), 1e-5f);
        }
    }
}
