/*
 * Runs queued actions one at a time on a background thread that starts on the first executeAction
 * call. Before each action it reports busy with that action's description to the TranslationModel,
 * and these updates run on the Swing event thread. doStop sets the stop flag and interrupts a
 * waiting take, so the loop sees the flag and ends.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.support.action.Action;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Helper thread that executes actions in background.
 */
public class TranslationActionThread extends Thread {

    private TranslationModel model;
    private BlockingQueue<Action> actionQueue = new LinkedBlockingQueue<>();

    private boolean stopped;

    TranslationActionThread(TranslationModel model) {
        this.model = model;
    }

    /**
     * The interrupt wakes a blocked take; run then gets no action and leaves on its next check of
     * the flag.
     */
    public synchronized void doStop() {
        stopped = true;
        interrupt();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (stopped) {
                    TranslationModel.logger.fine("Translation action thread finishes");
                    break;
                }
            }
            Action nextAction = null;
            try {
                // Blocks until an action arrives; an interrupt leaves nextAction null, and the
                // loop goes back to check the stop flag.
                nextAction = actionQueue.take();
            } catch (InterruptedException e) {
            }
            if (nextAction != null) {
                doSetBusy(true, nextAction.getDescription());
                try {
                    nextAction.startExecution();
                } catch (Throwable e) {
                    TranslationModel.logger.log(Level.SEVERE, "Error in translation background action", e);
                } finally {
                    // Busy is cleared only when nothing is waiting, so a run of queued actions
                    // shows as one busy period.
                    if (actionQueue.isEmpty()) {
                        doSetBusy(false, null);
                    }
                }
            }
        }
    }

    /**
     * Updates are posted with invokeLater, so the model sees them on the event thread in the order
     * they were made.
     */
    public void doSetBusy(final boolean busy, final String actionDescription) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.setBusy(busy, actionDescription);
            }
        });
    }

    public void executeAction(Action action) {
        try {
            actionQueue.put(action);
        } catch (InterruptedException e) {
        }
        if (!isAlive()) {
            start();
        }
    }
}
