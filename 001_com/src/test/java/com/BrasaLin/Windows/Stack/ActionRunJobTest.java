/*
 * Runs actions through the runner the way the menus do, from the event thread, and waits for the
 * results with bounded polling. One test builds a project with a 50-trace table in its trace
 * folder, opens the main frame, clicks the stack menu's sort item and waits first for the progress
 * dialog and then for the dialog's owner to finish. The other test hands a looping action straight
 * to the session's runAction and presses the dialog's cancel button. Both read private fields by
 * reflection (the dialog's worker and progressPanel, the owner's actions, the panel's
 * cancelButton), so they depend on those field names.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Action.ActionOwner;
import com.BrasaLin.Action.ActionState;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.Sort.SparseCmpSortAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.TaskDialog;
import com.BrasaLin.Windows.Action.TaskProgressPanel;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The action runner as the menus use it: an action runs its loop until it ends or the user cancels it in the
 * progress dialog; it is not told to stop before it starts.
 */
class ActionRunJobTest {

    /**
     * Reads a private field by reflection. The declaring class is passed in rather than taken from
     * the owner because getDeclaredField only sees fields declared in that exact class, not
     * inherited ones. A renamed field fails with NoSuchFieldException.
     */
    static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** the progress dialog of the action the menu started, once it shows */
    static TaskDialog awaitTask() throws Exception {
        // Scans every window up to 200 times with 50 ms sleeps, about 10 s in all, and returns the
        // first TaskDialog that is showing. A null result leaves the caller's assertNotNull to
        // report the timeout.
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof TaskDialog && window.isShowing())
                    return (TaskDialog) window;
            Thread.sleep(50);
        }
        return null;
    }

    /** the action the dialog ran, once its runner has finished */
    static BaseAction awaitAction(TaskDialog task) throws Exception {
        // The dialog's worker field holds the ActionOwner that runs the action. The loop gives it
        // up to 200 x 50 ms to finish before the assertion.
        ActionOwner owner = (ActionOwner) field(task, TaskDialog.class, "worker");
        for (int wait = 0; wait < 200 && !owner.isFinished(); wait++)
            Thread.sleep(50);
        assertTrue(owner.isFinished(), "the action ends");
        // The dialog is disposed on the event thread before the result is read, so no showing
        // TaskDialog is left for a later awaitTask to pick up.
        SwingUtilities.invokeAndWait(task::dispose);
        // Returns the first entry of the owner's actions list. get() throws when the list is
        // empty.
        return ((List<?>) field(owner, ActionOwner.class, "actions")).stream().map(BaseAction.class::cast).findFirst().get();
    }

    @Test
    void stackMenuSortRunsItsTraceLoop() throws Exception {
        // Sets the shared single-tab layout before the frame is built; only the constructor's side
        // effects are wanted.
        new SemblanceMenuJobTest.SingleTabData();
        // A fresh temporary home folder makes the project created next start with no earlier
        // traces or outputs.
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("action_run").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("sorted"));
        Table_Memory traces = new Table_Memory();
        traces.column_append("shot", DataType.Int);
        traces.column_append("offset", DataType.Float);
        // 50 rows: shot is row / 10, so rows 0..9 are shot 0 and rows 40..49 are shot 4, five
        // shots of ten traces each. Offset grows 25 m per row, from 0 to 1225 m.
        for (int row = 0; row < 50; row++) {
            traces.row_increment();
            traces.putInt(row, 0, row / 10);
            traces.putFloat(row, 1, 25f * row);
        }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new File(folder).mkdirs();
        // The table is written to the project's trace folder and then closed with appendTable
        // followed by finishedAppending, before the menu action reads it.
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, traces, 8);
        writer.appendTable(traces);
        writer.finishedAppending(null);
        session.clearOutputs();

        // The one-element array lets the lambda on the event thread hand the frame back, since a
        // lambda can only capture effectively final locals.
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        try {
            ApplicationMenu menu = SemblanceMenuJobTest.stackMenu(frame[0].getJMenuBar());
            // invokeLater rather than invokeAndWait, so the test thread does not wait on the click
            // and can go on to poll for the dialog the click opens.
            SwingUtilities.invokeLater(menu.cmpSortItem::doClick);
            TaskDialog task = awaitTask();
            assertNotNull(task, "the sort runs with the progress dialog");
            BaseAction sort = awaitAction(task);
            assertTrue(sort instanceof SparseCmpSortAction);
            // the sort enters its loop over the 50 traces, where its progress text (hidden) stops it; told to stop
            // before it started, it skipped the loop and reported a sort it never made as done
            assertEquals(ActionState.Failed, sort.state);
        } finally {
            // Disposed even when an assertion fails, so the frame's windows do not stay around for
            // later tests.
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    /** loops as the first commit's actions do, until it is asked to stop */
    static class Looping extends BaseAction {
        /**
         * Volatile because the runner's thread increments it while the test thread reads it in its
         * polling loops.
         */
        volatile int rounds;

        /**
         * Loops while the inherited started flag is false, sleeping 25 ms a round, for at most 400
         * rounds (about 10 s). An interrupt ends it with false. It returns true only when the
         * round limit ends the loop with started still false, and false once started has turned
         * true.
         */
        @Override
        public boolean execute(IProgressMonitor monitor) {
            while (!started && rounds < 400) {
                rounds++;
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !started;
        }
    }

    @Test
    void cancelInTheProgressDialogEndsTheRunningAction() throws Exception {
        Looping action = new Looping();
        // The action is handed to the session's runner on the event thread, where a menu item
        // would call it.
        SwingUtilities.invokeLater(() -> RefractionSession.getInstance().runAction(action));
        TaskDialog task = awaitTask();
        assertNotNull(task, "the action runs with the progress dialog");
        // Waits up to 200 x 25 ms for three rounds, so the cancel is known to reach an action that
        // is already inside its loop.
        for (int wait = 0; wait < 200 && action.rounds < 3; wait++)
            Thread.sleep(25);
        assertTrue(action.rounds >= 3, "the action runs its loop");
        TaskProgressPanel panel = (TaskProgressPanel) field(task, TaskDialog.class, "progressPanel");
        JButton cancel = (JButton) field(panel, TaskProgressPanel.class, "cancelButton");
        // The button is waited on until enabled, because doClick on a disabled button fires no
        // action.
        for (int wait = 0; wait < 200 && !cancel.isEnabled(); wait++)
            Thread.sleep(25);
        SwingUtilities.invokeAndWait(cancel::doClick);
        assertEquals(action, awaitAction(task));
        // Fewer than 400 rounds means the loop ended before its round limit of about 10 s, so the
        // stop came from the cancel.
        assertTrue(action.rounds < 400, "the cancel ends the loop early");
        assertEquals(ActionState.Cancelled, action.state);
    }
}
