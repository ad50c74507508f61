/*
 * An immutable record of how one run of an action ended, built by ActionOwner after each run; a
 * null message is stored as an empty string, so readers need no null check.
 */
package com.BrasaLin.Action;

/** How a run of an action ended: its final state, the message it gave and the time it took. */
public class ActionResult {
    public final ActionState state;
    public final String message;
    public final long elapsedMillis;

    public ActionResult(ActionState state, String message, long elapsedMillis) {
        this.state = state;
        this.message = message == null ? "" : message;
        this.elapsedMillis = elapsedMillis;
    }

    public boolean succeeded() {
        return state == ActionState.Succeeded;
    }
}
