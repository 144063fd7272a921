package com.evtator.client.support.applet.misc;

/**
 * An entity that can be canceled and queried for its canceled status.
 */
public interface Cancelable {

	/**
	 * Cancels the task.
	 */
	void cancel();

	/**
	 * @return <code>true</code> if this task is canceled, <code>false</code> otherwise.
	 */
	boolean isCanceled();
}
