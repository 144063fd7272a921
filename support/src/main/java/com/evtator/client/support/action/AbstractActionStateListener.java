package com.evtator.client.support.action;

import com.evtator.client.support.applet.AppEnvironment;

/**
 * Abstract state listener which offers setting of invoke *OnEDT/Swing properties 
 * to the ActionStateListener interface.
 */
public abstract class AbstractActionStateListener implements ActionStateListener {
	private boolean invokeOnEDT;
	private boolean invokeAndWait;

	/**
	 * Constructor.
	 * @param invokeOnEDT if true, listener will be called on EventDispatchThread
	 *                    (ignored when headless or in the web client).
	 * @param invokeAndWait if true, calling thread will wait for invoke on EDT.
	 */
	public AbstractActionStateListener(boolean invokeOnEDT, boolean invokeAndWait) {
		// EDT delivery is forced off when headless or in the web client, whatever the caller asked
		// for.
		boolean edt = ! AppEnvironment.isHeadless() &&  ! AppEnvironment.isWeb();
		this.invokeOnEDT = edt && invokeOnEDT;
		// Stored as given even when invokeOnEDT ends up false, so callers reading it should check
		// invokeOnEDT as well.
		this.invokeAndWait = invokeAndWait;
	}

	/**
	 * state changed.
	 * 
	 * @see com.evtator.client.support.action.ActionStateListener#stateChanged(Action, Action.ActionState)
	 */
	abstract public void stateChanged(Action action, Action.ActionState newState);

	/** @see com.evtator.client.support.action.ActionStateListener#invokeOnEDT() */
	public boolean invokeOnEDT() {
		return invokeOnEDT;
	}

	/** @see com.evtator.client.support.action.ActionStateListener#invokeAndWait() */
	public boolean invokeAndWait() {
		return invokeAndWait;
	}
	
}
