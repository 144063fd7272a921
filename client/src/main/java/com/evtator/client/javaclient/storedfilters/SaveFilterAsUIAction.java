/*
 * Runs the save action in save-as mode, so the current filter is stored as a new record named
 * through a dialog.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class SaveFilterAsUIAction extends SaveFilterUIAction {

public SaveFilterAsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	super(appSession, window, actionXml, true);
}

}
