/*
 * Turns action state changes into user feedback. An ERROR state shows an exception dialog for the
 * action's last exception, parented to the window and reporting to the logger given at
 * construction.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.exception.ExceptionDialog;

import java.util.logging.Logger;

/**
 * Default <i>ActionStateListener</i> to handle exceptions
 *
 */
public class DefaultActionStateListener implements ActionStateListener {

	private AppWindowBase window;
	private Logger logger;

	public DefaultActionStateListener(AppWindowBase window, Logger logger) {
		this.window = window;
		this.logger = logger;
	}

	public boolean invokeAndWait() {
		return true;
	}

	public boolean invokeOnEDT() {
		return true;
	}

	public void stateChanged(Action action, Action.ActionState newState) {
		if (newState == Action.ActionState.ERROR) {
			ExceptionDialog.showDialog(window, action.lastException(), null, logger);
		} else if (newState == Action.ActionState.CANCELED) {
			if (action.lastException() instanceof UserCancelledException) {
				UserCancelledException ex = (UserCancelledException) action.lastException();
				// When the exception reports that no dialog is wanted, the method returns here.
				// States other than ERROR and CANCELED fall through with no effect.
				if (!ex.showDialog()) {
					return;
				}
			}
		}
	}

}
