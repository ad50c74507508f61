/*
 * Runs a task's actions on a daemon thread, one at a time in list order, and shows them to the
 * Swing progress panel through a table model. setActionCallback must come before begin, since run
 * walks the actions list once the thread starts. Every action gets the one ProgressTracker as its
 * monitor. cancel and close set flags that the loop checks between actions, and the running action
 * sees a request through the tracker or its started flag. The table is refreshed on the event
 * thread after every change, and finished is set last.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The thread that runs the actions of an {@link ActionCallback} one after the other, reporting through a
 * {@link ProgressTracker}; its table model lists the actions with their state for the progress panel. An action
 * that fails or throws ends the task: the actions after it are not run.
 */
public class ActionOwner extends Thread {

    /** columns of the table model: action name, its message, its state, percent done */
    public final int firstWideColumn = 0;
    public final int secondWideColumn = 1;
    public final int mediumColumn = 2;
    public final int narrowColumn = 3;

    protected final ProgressTracker progressTracker = new ProgressTracker();
    /**
     * Starts empty, so the table shows no rows before a callback is set. Only setActionCallback
     * replaces it, and always as a whole.
     */
    protected volatile List<BaseAction> actions = List.of();
    protected volatile boolean finished;
    protected volatile boolean closeRequested;
    /** the action being run; a cancel request sets its {@code started} flag, which the actions read as "stop" */
    protected volatile BaseAction runningAction;

    protected final AbstractTableModel tableModel = new AbstractTableModel() {
        private final String[] headings = { "Action", "Message", "State", "Done %" };

        @Override
        public int getRowCount() {
            return actions.size();
        }

        @Override
        public int getColumnCount() {
            return headings.length;
        }

        @Override
        public String getColumnName(int column) {
            return headings[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            BaseAction action = actions.get(row);
            switch (column) {
                case firstWideColumn:
                    return action.actionName;
                case secondWideColumn:
                    // A failed action shows its failure reason, an ended one its finish message,
                    // and a waiting or running one its status message.
                    return action.failed ? action.failureReason
                            : action.complete ? action.finishMessage : action.statusMessage;
                case mediumColumn:
                    return action.state;
                default:
                    // Any column past the third shows the percent with one decimal, e.g. 42.36
                    // gives "42.4", in the default locale, so the separator may be a comma.
                    return String.format("%.1f", action.percentDone);
            }
        }
    };

    public ActionOwner() {
        // A daemon thread, so a task still running does not keep the JVM alive when the
        // application exits.
        setDaemon(true);
    }

    public void setActionCallback(ActionCallback callback) {
        actions = callback.getActions();
    }

    public AbstractTableModel getTableModel() {
        return tableModel;
    }

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    /** starts running the actions */
    public void begin() {
        start();
    }

    public boolean isFinished() {
        return finished;
    }

    /** asks the running action to stop; the actions after it are not run */
    public void cancel() {
        progressTracker.setCancelRequested(true);
        // The field is read once into a local, because runAction may set it to null between the
        // check and the use.
        BaseAction action = runningAction;
        if (action != null)
            action.started = true;
    }

    /** like cancel, and the task is not reported further */
    public void close() {
        closeRequested = true;
        cancel();
    }

    @Override
    public void run() {
        try {
            boolean stop = false;
            for (BaseAction action : actions) {
                // Once stop is set, every later action is marked Cancelled without running. E.g.
                // with three actions where the second fails, the third ends Cancelled.
                if (stop || progressTracker.isCancelRequested() || closeRequested) {
                    action.cancelled = true;
                    action.state = ActionState.Cancelled;
                    stop = true;
                    continue;
                }
                runAction(action);
                // Any end other than Succeeded, Cancelled included, stops the task.
                stop = action.state != ActionState.Succeeded;
                refreshTable();
            }
        } finally {
            // Set in finally, so isFinished turns true even when the loop ends by an unchecked
            // throwable.
            finished = true;
            refreshTable();
        }
    }

    protected void runAction(BaseAction action) {
        long start = System.currentTimeMillis();
        // A weak reference, so the action's link alone does not keep this owner from being
        // collected.
        action.ownerRef = new WeakReference<>(this);
        runningAction = action;
        action.state = ActionState.Running;
        refreshTable();
        progressTracker.setDescription(action.actionName);
        boolean succeeded;
        try {
            // An action counts as succeeded only if it returns true and has not set its failed
            // flag.
            succeeded = action.execute(progressTracker) && !action.failed;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            action.failed = true;
            // Some exceptions carry no message, so their toString is used instead.
            action.failureReason = e.getMessage() == null ? e.toString() : e.getMessage();
            succeeded = false;
        }
        runningAction = null;
        // A false return without the failed flag counts as cancelled when a cancel was requested
        // or started is set, and as failed otherwise. E.g. cancel is pressed during a run and the
        // action returns false: the state becomes Cancelled.
        if (!succeeded && !action.failed && (progressTracker.isCancelRequested() || action.started))
            action.cancelled = true;
        else if (!succeeded)
            action.failed = true;
        action.state = succeeded ? ActionState.Succeeded : action.cancelled ? ActionState.Cancelled : ActionState.Failed;
        action.complete = true;
        if (succeeded)
            action.percentDone = 100;
        // The message is the finish message on success and the failure reason otherwise;
        // ActionResult stores null as empty.
        action.result = new ActionResult(action.state,
                succeeded ? action.finishMessage : action.failureReason, System.currentTimeMillis() - start);
    }

    protected void refreshTable() {
        // Swing models must be changed on the event thread, so the notification is queued there
        // rather than fired from this worker thread.
        SwingUtilities.invokeLater(tableModel::fireTableDataChanged);
    }
}
