package com.evtator.client.support.action;

import java.util.EventListener;

/**
 * Listen to the state changes of an {@link com.evtator.client.support.action.Action}.
 */
public interface ActionStateListener extends EventListener {

	/**
	 * Invoked when an action state changed.
	 * @see #invokeOnEDT()
	 */
	void stateChanged(Action action, Action.ActionState newState);

	/**
	 * Indicates if {@link #stateChanged(Action, Action.ActionState)} is invoked on 
	 * Swing Event Dispatch Thread (EDT).
	 * <p/>
	 * A good default is to invoke on EDT. This way a listener might directly
	 * show info messages, e.g., after an exception occurred.
	 * @see #invokeAndWait()
	 */
	boolean invokeOnEDT();
	
	/**
	 * Indicates if {@link #stateChanged} is invoked 'syncron'.
	 * This means that {@link #invokeOnEDT} is true and the execution 
	 * context waits until {@link #stateChanged} is executed on EDT. 
	 * <p/>
	 * A good default is to not wait, set to <code>false</code>. 
	 */
	boolean invokeAndWait();
}
