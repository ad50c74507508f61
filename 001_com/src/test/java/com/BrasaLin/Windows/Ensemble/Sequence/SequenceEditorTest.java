/*
 * The whole test runs inside one invokeAndWait, so every Swing call happens on the event thread.
 * It hosts a SequenceEditorWidget in a visible frame, opens the worker button's popup with a
 * synthetic mouse press, and picks the amplitude-scale item. It then edits that worker through its
 * slider's text field and runs the sequence on synthetic gathers, before and after toggling the
 * worker off, and finally deletes it. Exceptions inside the lambda become a test failure through
 * fail. The finally block stops the editor's refresh timer and disposes the frame even when a
 * check fails.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeScaleWorker;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Windows.Parameter.SliderWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Through the sequence editor as a view hosts it: the worker button offers the registry's workers by
 * category, a chosen worker joins the sequence and shows its editor, an edit there changes its parameters, the
 * toggle button switches it off, and the sequence runs on an ensemble.
 */
class SequenceEditorTest {

    /**
     * Number of samples in each synthetic trace.
     */
    static final int N = 100;

    /**
     * Two traces of N samples with value sin(0.1*i*(t+1)) + 0.5 at 2 ms; the offset makes sample 0
     * equal 0.5 rather than 0, so scaling it changes it.
     */
    static Ensemble gather() {
        Ensemble e = new Ensemble();
        for (int t = 0; t < 2; t++) {
            EnsembleTrace trace = e.addTrace();
            float[] s = new float[N];
            for (int i = 0; i < N; i++) s[i] = (float) Math.sin(0.1 * i * (t + 1)) + 0.5f;
            trace.data().insertArray(s, N);
            trace.data().setSampleInterval(2f);
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        return found;
    }

    @Test
    void editorOffersWorkersByCategoryAddsOneEditsItAndRunsTheSequence() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame host = new JFrame();
            try {
                SequenceEditorWidget editor = new SequenceEditorWidget(null, EnsembleWorker_Sequence.SequenceType.Interactive);
                host.add(editor);
                host.setSize(600, 700);
                host.setVisible(true);
                EnsembleWorker_Sequence sequence = editor.sequence;
                assertEquals(0, sequence.size());

                // the worker button: a press opens the menu of categories
                WorkerMenuButton button = find(editor, WorkerMenuButton.class).get(0);
                // A press at (5,5) with a click count of 1; the button builds and shows popupMenu
                // on the press.
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
                assertNotNull(button.popupMenu);
                List<String> categories = new ArrayList<>();
                JMenu amplitude = null;
                for (Component c : button.popupMenu.getComponents())
                    if (c instanceof JMenu) {
                        JMenu menu = (JMenu) c;
                        categories.add(menu.getText());
                        if (menu.getText().equals("Amplitude")) amplitude = menu;
                    }
                assertTrue(categories.containsAll(List.of("Amplitude", "Filter", "Moveout", "QC", "Stacks")), categories.toString());
                assertNotNull(amplitude);
                JMenuItem scaleItem = null;
                // Assumes every item in the Amplitude menu is a WorkerMenuItem, and picks the one
                // whose worker is an AmplitudeScaleWorker.
                for (int i = 0; i < amplitude.getItemCount(); i++)
                    if (((WorkerMenuButton.WorkerMenuItem) amplitude.getItem(i)).worker instanceof AmplitudeScaleWorker)
                        scaleItem = amplitude.getItem(i);
                assertNotNull(scaleItem);
                assertTrue(scaleItem.getText().startsWith("Amplitude scale"));
                button.popupMenu.setVisible(false);

                // choosing it adds a new worker of that class, selected, its editor shown below the list
                scaleItem.doClick();
                assertEquals(1, sequence.size());
                EnsembleWorker_Base added = sequence.worker(0);
                assertTrue(added instanceof AmplitudeScaleWorker);
                // The sequence gets a new worker, not the instance held by the menu item, so edits
                // to it leave the menu's copy alone.
                assertNotSame(((WorkerMenuButton.WorkerMenuItem) scaleItem).worker, added);
                assertEquals(0, sequence.getSelectedIndex());
                SequenceWidget list = editor.sequenceList;
                assertSame(added.editorWidget(), list.getBottomComponent());
                assertTrue(list.deleteButton.isEnabled() && list.toggleButton.isEnabled());

                // an edit in its editor changes its parameters and tells the sequence
                JTextField field = find(find(list.getBottomComponent(), SliderWidget.class).get(0), JTextField.class).get(0);
                field.setText("4");
                // postActionEvent fires the field's action listeners as pressing Enter would,
                // which commits the value 4.
                field.postActionEvent();
                assertEquals(4.0, added.parameters.double_get(AmplitudeScaleWorker.SCALE_KEY, 0), 1e-9);
                // The sequence's changeFlags must record a change, with f set and b naming the
                // edited worker.
                assertTrue(sequence.changeFlags.changed && sequence.changeFlags.f);
                assertSame(added, sequence.changeFlags.b);

                // the sequence runs on an ensemble
                Ensemble ensemble = gather();
                float[] before = ensemble.trace(1).data().cloneData();
                Ensemble result = editor.getSequence().work(ensemble);
                float[] after = result.trace(1).data().cloneData();
                // A scale of 4 multiplies every sample; for example sample 0, which is 0.5,
                // becomes 2.0.
                for (int i = 0; i < N; i++) assertEquals(4 * before[i], after[i], 1e-5, "sample " + i);

                // switched off with the toggle button it leaves the samples alone
                list.toggleButton.doClick();
                assertFalse(added.enabled);
                Ensemble untouched = gather();
                float[] original = untouched.trace(0).data().cloneData();
                // A disabled worker is skipped, so the output equals the input sample for sample.
                assertArrayEquals(original, editor.getSequence().work(untouched).trace(0).data().cloneData());

                // the delete button removes it
                list.deleteButton.doClick();
                assertEquals(0, sequence.size());
            } catch (Exception e) {
                fail(e);
            } finally {
                editor_stop(host);
                host.dispose();
            }
        });
    }

    /**
     * Stops the refresh timer of every SequenceEditorWidget in the frame, so none keeps firing
     * after the frame is disposed.
     */
    static void editor_stop(JFrame host) {
        for (SequenceEditorWidget editor : find(host.getContentPane(), SequenceEditorWidget.class)) editor.refreshTimer.stop();
    }
}
