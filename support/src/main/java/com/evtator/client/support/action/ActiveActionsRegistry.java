package com.evtator.client.support.action;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keep track of all created (and not yet closed) Actions.
 * <p/>
 * Also sends a 'progressActive()' to each registered, non-finished 
 * Action every 0.5 seconds.
 * <p/>
 * The progress notification listener is only registered with an Action when at least one 
 * listener has been registered with this container.
 * <p/>
 * Any registered listener gets the information when any registered Action
 * starts/finishes or has progress.
 */
public final class ActiveActionsRegistry implements Runnable, Action.ProgressNotification {
    private static final Logger logger = Logger.getLogger(ActiveActionsRegistry.class.getName());
    
    private Thread myThread;

    private List<Action> actions = new ArrayList<Action>();
    private ThreadSafeListeners<ActiveActionsListener> listeners = new ThreadSafeListeners<ActiveActionsListener>(
            "ActiveActionsRegistry");
    
    /**
     * One daemon thread at minimum priority per registry instance, started right away.
     */
    public ActiveActionsRegistry() {
        logger.info("ActiveActionsRegistry created");
        
        // Create a thread which signal regularly that the action is active.
        myThread = new Thread(this, "ActiveActionsRegistryThread");
        myThread.setDaemon(true);
        myThread.setPriority(Thread.MIN_PRIORITY);
        myThread.start();
    }
    
    public interface ActiveActionsListener {
        void actionStarted(Action action);
        void actionFinished(Action action);
        /**
         * called on action progress events.
         */
        void actionProgress(Action action, Progress.ProgressState state);
    }
    
    public void addListener(final ActiveActionsListener listener) {
    	listeners.addListener(listener);
    	// The snapshot is taken after registering, so the listener sees current actions through
    	// both this replay and live events.
    	final List<Action> actions = getActions();
    	// Update listener for already started but not yet finished Actions.
    	AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
    	    @Override
    	    public Void run() throws Exception {
		        for (Action action : actions) {
		            listener.actionProgress(action, action.getCurrentState());
		        }
                return null;
    	    }
    	});
    }
    
    public void removeListener(ActiveActionsListener listener) {
        listeners.removeListener(listener);
    }
    
    /**
     * Called from {@link Action} at start of execution.
     */
    void actionStarted(final Action action) {
        logger.fine("ActiveActionsRegistry: actionStarted: " + action);
        
        // This is the starting call of the action so remember it.
        if (action.isFinished()) {
        	// The action already finished execution.
        	return;
        }

        addAction(action);

        // Enqueue listeners call on EDT.
        if (listeners.size() > 0) {
        	AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
	        	@Override
				public Void run() throws Exception {
			        for (ActiveActionsListener listener : listeners) {
			        	listener.actionStarted(action);
			        }
			        return null;
	        	}
	        });
        }
    }
    
    /**
     * notify() wakes the signal thread when it sits in wait() because the list was empty.
     */
    private synchronized void addAction(Action action) {
        actions.add(action);
        // Progress forwarding is hooked up only while listeners exist; actions added earlier stay
        // unhooked even if a listener is added later.
        if (listeners.size() > 0) {
        	// Progress updates are only relevant if at least one ActiveActionsListener is registered.
        	action.addProgressNotificationListener(this);
        }
        notify();
    }
    
    /**
     * Called from {@link Action} at finish of execution.
     */
    void actionFinished(final Action action) {
        logger.fine("ActiveActionsRegistry: actionFinished: " + action);
    	
    	removeAction(action);
    	
        // Enqueue listeners call on EDT.
        if (listeners.size() > 0) {
        	AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
	        	@Override
				public Void run() throws Exception {
			        for (ActiveActionsListener listener : listeners) {
	                	listener.actionFinished(action);
			        }
			        return null;
	        	}
	        });
        }
    }
    
    private synchronized void removeAction(Action action) {
    	// Same listener-count check as in addAction, so the unhook matches the hook while the
    	// listener count is unchanged.
    	if (listeners.size() > 0) {
    		action.removeProgressNotificationListener(this);
    	}
        actions.remove(action);
    }
    
    private void signalActionActive() {
    	try {
    		// Reused buffer grown to size+1 so a null always follows the last copied action,
    		// ending the send loop.
    		Action[] actionArray = new Action[20];
    		while (true) {
    			synchronized(this) {
    				// Waits half a second per round, or less when a new action calls notify().
    				wait(500); // every 0.5 second
    				if (!actions.isEmpty()) {
    					int size = actions.size();
    					if (size >= actionArray.length) {
    						actionArray = new Action[size+1];
    					}
    					for (int i=0; i<size; i++) {
    						actionArray[i] = actions.get(i);
    					}
    				}
    				else {
    					// Sleeps without a timeout until addAction notifies, so an idle registry
    					// uses no CPU.
    					wait(); // Wait for an action to be registered.
    					continue;
    				}
    			}
    			// Send progressActive() to all non-finished actions.
    			for (int i=0; i<actionArray.length; i++) {
    				Action action = actionArray[i];
    				if (action == null) {
    					break;
    				}
    				// Slots are cleared as they are used, so the buffer holds no stale references
    				// and the next round stops at the first null.
    				actionArray[i] = null;
        			Action.ActionState state = action.getState();
        			if (!state.isCompleteState()) {
        				action.progressActive();
        			}
    			}
    		}
    	}
    	catch (InterruptedException ex) {}
    }
    
    /**
     * @return number of all loaded actions
     */
    public synchronized int getActionsCount() {
    	return actions.size();
    }
    
    /**
     * Deliver the actions count on this window.
     */
    public synchronized int getActionsCount(AppWindowBase window) {
		Object windowImpl = window.getWindowComponent();
		int count = 0;
		for (Action action : actions) {
			ActionOwner owner = action.getOwner();
			if (owner != null) {
				// An action counts if it is owned by the window itself or by an owner sharing its
				// window component.
				if (window == owner || windowImpl != null && windowImpl == owner.getWindowComponent()) {
					++count;
				}
			}
		}
		return count;
	}
    
    /**
     * @return list of all loaded actions
     */
    public synchronized List<Action> getActions() {
    	// Copy made under the lock, so callers can iterate while actions are added or removed.
    	return new ArrayList<Action>(actions);
    }

	@Override
	public void run() {
		// Runnable to signal if the action is active.
		signalActionActive();
	}

	/** @see com.evtator.client.support.action.Action.ProgressNotification#progress(com.evtator.client.support.action.Action, com.evtator.client.support.action.Progress.ProgressState)  */
	public void progress(Action action, Progress.ProgressState progressState) {
		for (ActiveActionsListener listener : listeners) {
        	listener.actionProgress(action, progressState);
        }
	}
}
