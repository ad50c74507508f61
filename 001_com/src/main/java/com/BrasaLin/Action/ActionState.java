/*
 * The states an action moves through: Pending before it runs, Running during execute, then one of
 * three end states that isDone groups.
 */
package com.BrasaLin.Action;

/** Where an action is in its run: waiting, running, or ended one of three ways. */
public enum ActionState {
    Pending,
    Running,
    Succeeded,
    Failed,
    Cancelled;

    /** true once the action has ended, whichever way */
    public boolean isDone() {
        return this == Succeeded || this == Failed || this == Cancelled;
    }
}
