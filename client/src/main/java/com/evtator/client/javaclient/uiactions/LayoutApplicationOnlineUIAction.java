/*
 * Toggles the registration of the client with the layout application, going online when it is
 * offline and offline when it is online. The direction is decided on the click, stored in a field,
 * and read later by the background job, which calls online and then reports the selection, or
 * calls offline(true). When the job ends, the action refreshes its label on the event thread so
 * the text names the next toggle.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;

public class LayoutApplicationOnlineUIAction extends LayoutUIAction {

	/**
	 * Written by uiActionPerformed before the job is scheduled and read by doAsync on the job's
	 * thread.
	 */
	private volatile boolean goOnline;
	
	public LayoutApplicationOnlineUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) {
		logger.finer("uiActionPerformed");
		
		goOnline = !layoutApplication.isOnline();
		String description = goOnline ? "Online" : "Offline";
		scheduleAsync("LayoutApplicationOnline", description, null);
	}

	@Override
	protected void doUpdate() {
		// The name is set before the superclass update so that the updated action carries the
		// current label.
		putValue(AbstractAction.NAME, getText());
		super.doUpdate();
	}

	@Override
	public String getText() {
		String text = null;
		if (layoutApplication != null && layoutApplication.isOnline()) {
			text = actionXml.get("@text-offline");
		} else {
			text = actionXml.get("@text-online");;
		}
		if (text == null) {
			return null;
		} else {
			return text;
		}
	}
	
	@Override
	public void doAsync(Action action) throws Throwable {
		layoutApplication.lockApplication(action);
		try {
			if (goOnline) {
				logger.info("Register with layout application '" + layoutApplication.getName() + "'");
				layoutApplication.online();
				layoutApplication.reportSelection();
				layoutApplication.activateApplicationAtEndOfAction();
			} else {
				logger.info("Unregister from layout application '" + layoutApplication.getName() + "'");
				layoutApplication.offline(true);
			}
		} catch (UserCancelledException e) {
			// do nothing, cancelled by the user
		} catch (Throwable t) {
			if (goOnline) {
				logger.log(Level.SEVERE, "Can't register with layout application '" + layoutApplication.getName() + "'", t);
			} else {
				logger.log(Level.SEVERE, "Can't unregister from layout application '" + layoutApplication.getName() + "'", t);
			}
			throw t;
		} finally {
			layoutApplication.unlockApplication(action);
		}
	}

	@Override
	public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state) {
		doUpdate();
	}

}
