/*
 * Holds the ordered actions of one task and hands a copy of them to the progress dialog that runs
 * them. The add, clear, copy and count methods share one lock, so a copy never sees a half-done
 * add or clear.
 */
package com.BrasaLin.Action;

import com.BrasaLin.Windows.Action.TaskDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of one task, run one after the other by an {@link ActionOwner} (shown by a {@link TaskDialog}).
 */
public class ActionCallback {

    protected final ArrayList<BaseAction> actions = new ArrayList<>();

    public synchronized void addAction(BaseAction action) {
        if (action != null)
            actions.add(action);
    }

    public synchronized void clearActions() {
        actions.clear();
    }

    /** the actions, in the order they run */
    public synchronized List<BaseAction> getActions() {
        // This returns a copy, so the list the runner holds stays fixed even if actions are added
        // or cleared later.
        return new ArrayList<>(actions);
    }

    /** number of lines the progress table shows: one an action */
    public synchronized int getLineCount() {
        return actions.size();
    }

    /** runs the action as the only one of this task, with the progress dialog; true when it did not fail */
    public boolean execute(BaseAction action) {
        clearActions();
        addAction(action);
        new TaskDialog(this);
        // The result is read from the action's state once the TaskDialog constructor has returned.
        // Failed, Cancelled, Pending or Running all give false.
        return action.state == ActionState.Succeeded;
    }
}
