/*
 * A UI action that is never enabled: calculateEnabledState returns false, the handler does
 * nothing, and initPhase2 only defers to the base class.
 */
package com.evtator.client.javaclient.outputchannel.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Not implemented yet. Edit output channels UI action
 *
 */
public class EditOutputChannelsUIAction extends UIAction {

	/**
	 * Instantiates a new output channels ui action.
	 */
	public EditOutputChannelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2() {
		super.initPhase2();
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
	}

	@Override
	public boolean calculateEnabledState() {
		return false;
	}

}
