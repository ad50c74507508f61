/*
 * Runs small BaseAction subclasses through an ActionCallback and an ActionOwner thread, then
 * checks each action's state, percent done and result, and the owner's table, once that thread has
 * ended. The helper run registers the actions in the given order, attaches the callback, starts
 * the owner and waits for it, so every assertion reads values the owner thread has already
 * written.
 */
package com.BrasaLin.Action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Windows.Shared.IProgressMonitor;

import org.junit.jupiter.api.Test;

/** The action thread runs a task's actions in order and reports a failure through the actions it ran. */
class ActionOwnerTest {

    /**
     * Test action that records that it ran, reports 50 percent, and returns its succeed flag with
     * a failure reason when false; after a success the test expects percentDone to read 100, not
     * the 50 set here.
     */
    static class Step extends BaseAction {
        final boolean succeed;
        boolean ran;

        Step(String name, boolean succeed) {
            this.actionName = name;
            this.succeed = succeed;
        }

        @Override
        public boolean execute(IProgressMonitor monitor) {
            ran = true;
            monitor.setPercentDone(50);
            if (!succeed)
                failureReason = "no input file";
            return succeed;
        }
    }

    /**
     * Throws instead of returning, so the owner's handling of an exception is checked apart from a
     * false result.
     */
    static class Throwing extends BaseAction {
        @Override
        public boolean execute(IProgressMonitor monitor) {
            throw new IllegalStateException("broken table");
        }
    }

    static ActionOwner run(BaseAction... actions) throws Exception {
        ActionCallback callback = new ActionCallback();
        for (BaseAction action : actions)
            callback.addAction(action);
        ActionOwner owner = new ActionOwner();
        owner.setActionCallback(callback);
        owner.begin();
        // The wait is bounded, so an owner that never finishes lets the test go on after ten
        // seconds instead of hanging the run.
        owner.join(10000);
        return owner;
    }

    @Test
    void failingActionEndsTheTaskAndReportsWhy() throws Exception {
        // The middle action fails, so the first must end Succeeded and the third must be Cancelled
        // without running.
        Step first = new Step("first", true), failing = new Step("second", false), last = new Step("third", true);
        ActionOwner owner = run(first, failing, last);

        assertTrue(owner.isFinished());
        assertEquals(ActionState.Succeeded, first.state);
        assertEquals(100.0, first.percentDone);
        assertEquals(ActionState.Failed, failing.state);
        assertFalse(failing.result.succeeded());
        assertEquals("no input file", failing.result.message);
        assertFalse(last.ran, "the action after a failure is not run");
        assertEquals(ActionState.Cancelled, last.state);
        // Row 1 of the owner's table model belongs to the failing second action, and its
        // secondWideColumn cell holds that action's failure reason.
        assertEquals("no input file", owner.getTableModel().getValueAt(1, owner.secondWideColumn));
    }

    @Test
    void exceptionIsAFailureWithItsMessage() throws Exception {
        Throwing action = new Throwing();
        run(action);
        assertEquals(ActionState.Failed, action.state);
        assertTrue(action.failed);
        assertEquals("broken table", action.result.message);
    }
}
