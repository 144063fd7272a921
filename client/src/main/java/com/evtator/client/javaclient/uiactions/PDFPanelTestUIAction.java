/*
 * A UI action that runs PDFPanelTest.test when triggered and is enabled only on Macintosh, as
 * reported by AppEnvironment. No selection or permission is consulted.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PDFPanelTest;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PDFPanelTestUIAction extends UIAction {

	public PDFPanelTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		// The platform is the only enable condition, so on other systems the action is always
		// disabled.
		return AppEnvironment.isMacintosh();
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		PDFPanelTest.test();
	}
}
