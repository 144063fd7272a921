package com.evtator.client.support.action;

import com.evtator.client.support.exception.UserCancelledException;

/**
 * The interface behind an ActionController.
 * 
 */
public interface ActionController {
	/**
	 * Action paused for commands from the controller.
	 */
	ActionData actionPaused(Action action, ActionData data) throws UserCancelledException;
}
