package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;

/**
 * A window used to visualize progress using a graphical UI interface.
 * 
 */
public interface ProgressWindow {
	/**
	 * Called once to start a new progress (for actions run in the background).
	 * 
	 * @param action
	 *            the action which has been started
	 * @param showProgressWithResult
	 *            Show progress even if a result is returned after done.
	 * @return the listener associated with this UI element. Typically the same
	 *         as the UI element implements.
	 */
	public Progress getProgressListener(Action action, boolean showProgressWithResult);
}
