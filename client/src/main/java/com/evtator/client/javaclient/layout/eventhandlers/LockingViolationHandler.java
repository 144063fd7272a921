/*
 * Queues locking violation events and runs at most one LockingViolationAction at a time to process
 * them. handleEvent, nextEvent and finished synchronize on the handler, so the event source and
 * the action's thread change the queue and the current action consistently. While an action runs,
 * events for the same document join its queue, and events for other documents are refused with an
 * error dialog. The action drains the queue through nextEvent, and finished clears the queue and
 * the current action so the next event starts a new one.
 */
package com.evtator.client.javaclient.layout.eventhandlers;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutApplicationInteractive;
import com.evtator.client.javaclient.layout.events.LockingViolationEvent;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.Window;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Handles locking violation events sent by the layout plugin.
 * Unplaces the assets which cannot be modified if the user agrees.
 *
 * The events are queued and processed one after another by an asynchronous action.
 */
public final class LockingViolationHandler
{
    private static final Logger logger = Logger.getLogger(LockingViolationHandler.class.getName());

    private final LayoutApplication layoutApplication;
    private final List<LockingViolationEvent> eventQueue = new LinkedList<LockingViolationEvent>();
    private LockingViolationAction action;
    
    public LockingViolationHandler(LayoutApplication layoutApplication, LayoutApplicationInteractive layoutApplicationInteractive)
    {
        this.layoutApplication = layoutApplication;
    }

    LayoutApplication getLayoutApplication()
    {
        return layoutApplication;
    }

    public synchronized void handleEvent(LockingViolationEvent event)
    {
        // while an action is running, only events for the same document are accepted
        if(action != null && !event.getDocumentUid().equals(action.getDocumentUid()))
        {
            final String message = ApplicationSession.getSession().getLocalizedString("cannot-handle-locking-violation-application-locked", new Object[0]);
            final Window window = action.getOwnerWindowComponent();
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogFactory.showErrorDialog(null, message, window);
                }
            });
            return;
        }
        // When an action is already running it picks this event up in a later nextEvent call.
        eventQueue.add(event);

        if(action != null)
        {
            return;
        }

        // process the queued events in an asynchronous action
        action = new LockingViolationAction(this, event);

        // Without a query window the action runs with no owner and no progress UI.
        AbstractWindow window = layoutApplication.getLayoutWindowController().getLayoutQueryWindow();
        if(window != null)
        {
            action.setOwner(window);
            action.addStateListener(window.getDefaultActionStateListener());
    
            // show progress dialog
            action.setProgressListener(AbstractUIApplication.getInstance().getProgressDialog(window, action.getDescription(), action, false));
            action.setProgressListener(window.getProgressListener(action, false));
        }

        ActionManager.execute(action);
    }

    synchronized LockingViolationEvent nextEvent(LockingViolationAction action)
    {
        // Calls from an action that is no longer current are refused, so they cannot take or drop
        // events of the running one.
        if(this.action != action)
        {
            logger.warning("Illegal state: active action " + action + " != current action " + this.action);
            return null;
        }

        if(eventQueue.isEmpty())
        {
            // no more events, the action is done
            finished(action);
            return null;
        }

        return eventQueue.remove(0);
    }

    synchronized void finished(LockingViolationAction action)
    {
        if(this.action != action)
        {
            logger.warning("Illegal state: active action " + action + " != current action " + this.action);
            return;
        }

        // Pending events are dropped; on a normal end the queue is already empty, but after a
        // failure any remaining events are discarded.
        this.eventQueue.clear();
        this.action = null;
    }
}
