/*
 * A UI action that edits a note by passing control to a NoteEditController service. A
 * NoteEditEnable service decides whether the action is enabled. A missing service is logged at
 * info level and results in no action or a disabled state.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.notes.controllers.NoteEditController;
import com.evtator.client.javaclient.notes.controllers.NoteEditEnable;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class NoteEditUIAction extends UIAction {

	public NoteEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}
	
	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		// Fetched on each call, so a service registered after construction is still found.
		NoteEditController noteEdit = getService(NoteEditController.class);
		if (noteEdit != null) {
			// The controller is called with null, not with the triggering event.
			noteEdit.actionPerformed(null);
		} else {
			logger.info("No Service for editing a note is registered");
		}
	}

	@Override
	public boolean calculateEnabledState() {
		NoteEditEnable enableEditService = getService(NoteEditEnable.class);
		if (enableEditService != null) {
			return enableEditService.isEnabled();
		}
		logger.info("No Service for enabling of edit notes action is registered.");
		// An unregistered enabling service disables the action.
		return false;
	}
}
