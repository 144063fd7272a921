package com.evtator.client.support.misc;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;

/**
 * Helper to execute an action exclusively.
 *
 * If an action is currently running when another request to execute the same action is given,
 * the request will wait until the current action has finished.
 *
 */
public abstract class ExclusiveAction {

    /**
     * Override to implement the action.
     */
    public abstract void executeAction() throws Throwable;

    /**
     * Non-null while an action runs. It is guarded by this object's monitor and cleared by
     * finished().
     */
    private ActionImpl currentAction;

    private int nextRequestId;

    private synchronized int nextRequestId() {
        return nextRequestId++;
    }

    /**
     * Executes this action if it is not currently running, otherwise waits until
     * the currently running action has finished.
     */
    public void executeOrWait(Action parentAction) throws Exception {
        // Request ids only label log messages.
        int id = nextRequestId();
        log("Request " + id);
        synchronized(this) {
            if (currentAction != null) {
                // A waiting caller does not run the action itself. It returns once the running
                // action finishes and does not see that run's exceptions.
                wait();
                log("Finished " + id + " (waiting)");
                return;
            }
            // The slot is claimed under the lock so only one caller executes; the execution itself
            // runs outside the lock.
            currentAction = new ActionImpl();
        }
        parentAction.executeNextEx(currentAction);
        log("Finished " + id + " (executing)");
    }

    private synchronized void finished() {
        currentAction = null;
        notifyAll();
    }

    private void log(String message) {
    }

    /**
     * Implementation of an action under the hood.
     */
    private class ActionImpl extends Action {

        public ActionImpl() {
            super(ApplicationSession.getSession());
        }

        @Override
        protected void execute() throws Throwable {
            try {
                executeAction();
            } finally {
                // Runs even when executeAction throws, so waiting callers are always released.
                finished();
            }
        }

    }
}
