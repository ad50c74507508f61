/*
 * Writes a one-ensemble file and puts a SegyEnsembleSplitPane in a visible frame, opening the file
 * on the event thread. It then works the view's sequence editor as a user would: it presses the
 * worker button, reads the popup's category submenus, chooses the amplitude scale item and types a
 * factor of 4 into its slider's field. The checks compare the view's output ensemble with its
 * input sample by sample. The output must be four times the input, while the input keeps the
 * written values. find is a recursive component search that reaches widgets the view exposes
 * through no field.
 */
package com.BrasaLin.Windows.Segy;

import com.BrasaLin.Windows.Ensemble.Sequence.WorkerMenuButton;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Windows.Parameter.SliderWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * In a view that hosts the sequence editor, the SEG-Y trace view: with a file open, the editor's worker
 * button offers the workers by category; the amplitude scale chosen there joins the sequence, its factor is edited
 * in its editor, and the view shows the traces of the file processed by the sequence.
 */
class SegyTraceViewSequenceTest {

    static final int SAMPLES = 40;

    /**
     * A sine in s shifted by t with amplitude 10 + t, so every trace differs; for example trace 5,
     * sample 7 is sin(0.3*7 + 5) * 15 = sin(7.1) * 15.
     */
    static float sample(int t, int s) {
        return (float) Math.sin(0.3 * s + t) * (10 + t);
    }

    /** one ensemble of six traces (FFID 7, channels 1..6) */
    static String writeFile(Path dir) throws Exception {
        Segy_Exporter exporter = new Segy_Exporter();
        exporter.fileName = dir.resolve("seq.sgy").toString();
        exporter.sampleCount = SAMPLES;
        exporter.sampleInterval = 2.0f;
        exporter.prepareFile();
        Ensemble ensemble = new Ensemble();
        int ffid = ensemble.dictionary().addEntry(Segy.headerTableName, "FFID", DataType.Int);
        int channel = ensemble.dictionary().addEntry(Segy.headerTableName, "CHANNEL", DataType.Int);
        // Six traces, all FFID 7, with channels 1 to 6.
        for (int t = 0; t < 6; t++) {
            EnsembleTrace trace = ensemble.addTrace();
            trace.header().putInt(ffid, 7);
            trace.header().putInt(channel, t + 1);
            float[] samples = new float[SAMPLES];
            for (int s = 0; s < SAMPLES; s++) samples[s] = sample(t, s);
            trace.data().insertArray(samples, SAMPLES);
            trace.data().setSampleInterval(2.0f);
        }
        exporter.appendEnsemble(ensemble);
        return exporter.fileName;
    }

    /**
     * The unchecked cast is guarded by isInstance. The root comes before its children, depth
     * first, so get(0) is the first match in tree order.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        return found;
    }

    @Test
    void traceViewRunsTheSequenceBuiltInItsEditor(@TempDir Path dir) throws Exception {
        String fileName = writeFile(dir);
        Segy segy = new Segy();
        AtomicReference<SegyEnsembleSplitPane> ref = new AtomicReference<>();
        AtomicReference<JFrame> frame = new AtomicReference<>();
        // The frame is built, shown and given the file in one event-thread task. The file name is
        // set after the view exists, so the view gets the file through the Segy.
        SwingUtilities.invokeAndWait(() -> {
            ref.set(new SegyEnsembleSplitPane(segy, new Segy_Dictionary()));
            frame.set(new JFrame());
            frame.get().getContentPane().add(ref.get());
            frame.get().setSize(1100, 800);
            frame.get().setVisible(true);
            segy.setFileName(fileName);
        });
        SegyEnsembleSplitPane view = ref.get();
        try {
            // Read on the test thread once the task has ended, so loading the file must finish
            // within that task.
            assertEquals(6, view.inputEnsemble.traceCount());
            SwingUtilities.invokeAndWait(() -> {
                // the worker button offers the registry's workers by category
                WorkerMenuButton button = find(view.sequenceWidget, WorkerMenuButton.class).get(0);
                // A synthetic press at (4, 4) with no modifiers and one click; the button is
                // expected to show its menu on the press.
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 4, 4, 1, false));
                // A popup may sit inside the frame or in a window of its own when it does not fit,
                // so the frame is searched first and then every window.
                JPopupMenu popup = find(frame.get(), JPopupMenu.class).stream().filter(Component::isShowing).findFirst()
                        .orElseGet(() -> {
                            for (java.awt.Window w : java.awt.Window.getWindows())
                                for (JPopupMenu p : find(w, JPopupMenu.class)) if (p.isShowing()) return p;
                            return null;
                        });
                assertNotNull(popup, "the worker menu opens");
                List<String> categories = new ArrayList<>();
                JMenuItem scale = null;
                for (Component c : popup.getComponents()) {
                    if (!(c instanceof JMenu)) continue;
                    JMenu menu = (JMenu) c;
                    categories.add(menu.getText());
                    // Only the "Amplitude" submenu is searched; if several items there start with
                    // "Amplitude scale", the last one is kept.
                    for (int i = 0; i < menu.getItemCount(); i++)
                        if (menu.getText().equals("Amplitude") && menu.getItem(i).getText().startsWith("Amplitude scale"))
                            scale = menu.getItem(i);
                }
                // containsAll, so extra categories do not fail the test; the full list is printed
                // if one is missing.
                assertTrue(categories.containsAll(List.of("Amplitude", "Filter", "Moveout", "QC", "Synthetic")), categories.toString());
                assertNotNull(scale);
                popup.setVisible(false);

                // chosen, it joins the sequence of the view; its editor's factor is set to 4
                scale.doClick();
                assertEquals(1, view.sequenceWidget.getSequence().size());
                SliderWidget factor = find(view.sequenceWidget, SliderWidget.class).get(0);
                JTextField field = find(factor, JTextField.class).get(0);
                field.setText("4");
                // postActionEvent fires the field's action listeners as Enter would, committing
                // the factor 4 to the slider.
                field.postActionEvent();
            });

            // the view processed the file's traces with the sequence
            Ensemble input = view.inputEnsemble, shown = view.outputEnsemble;
            assertEquals(6, shown.traceCount());
            for (int t = 0; t < 6; t++)
                for (int s = 0; s < SAMPLES; s++)
                    assertEquals(4 * input.trace(t).data().get(s), shown.trace(t).data().get(s), 1e-4, "trace " + t + " sample " + s);
            // The input still matches sample(5, 7), so the scaling was not applied in place.
            assertEquals(sample(5, 7), input.trace(5).data().get(7), 1e-5, "the input stays as read");
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // The sequence is emptied before disposal so the amplitude scale worker does not
                // stay in it.
                view.sequenceWidget.getSequence().clear();
                frame.get().dispose();
            });
        }
    }
}
