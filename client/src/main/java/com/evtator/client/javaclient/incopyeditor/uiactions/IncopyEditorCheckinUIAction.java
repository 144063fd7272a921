/*
 * Check-in action for the Incopy editor. All its behavior comes from CheckinOrCheckinNewUIAction;
 * the constructor passes its arguments through unchanged, and the class adds no state or
 * overrides.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.uiactions.CheckinOrCheckinNewUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * This UIAction performs check-in or check-in new when triggered.
 */
public class IncopyEditorCheckinUIAction extends CheckinOrCheckinNewUIAction 
{
	public IncopyEditorCheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
	}
}
