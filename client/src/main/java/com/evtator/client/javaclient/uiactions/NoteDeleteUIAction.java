/*
 * A UI action that deletes notes by handing the request to a NoteDeleteController service. Its
 * enabled state comes from a separate NoteDeleteEnable service. When either service is not
 * registered, it logs at info level and either does nothing or reports itself disabled.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.notes.controllers.NoteDeleteController;
import com.evtator.client.javaclient.notes.controllers.NoteDeleteEnable;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class NoteDeleteUIAction extends UIAction {

	public NoteDeleteUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		// The service is looked up on every invocation rather than cached, so the currently
		// registered controller is always used.
		NoteDeleteController deletionService = getService(NoteDeleteController.class);
		if (deletionService != null) {
			// The controller receives a null event, and the incoming ActionEvent is not forwarded.
			deletionService.actionPerformed(null);
		} else {
			logger.info("No Service for deletion of notes registered.");
		}
	}

	@Override
	public boolean calculateEnabledState() {
		NoteDeleteEnable enableDeleteService = getService(NoteDeleteEnable.class);
		if (enableDeleteService != null) {
			return enableDeleteService.isEnabled();
		}
		logger.info("No Service for enabling of delete notes action is registered.");
		// Without an enabling service the action stays disabled.
		return false;
	}
}
