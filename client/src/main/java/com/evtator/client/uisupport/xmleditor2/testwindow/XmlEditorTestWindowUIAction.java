/*
 * Each time the action fires it creates a new test window, initializes it and shows it; no
 * reference is kept, so repeated triggers open separate windows.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class XmlEditorTestWindowUIAction extends UIAction {

    public XmlEditorTestWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        XmlEditorTestWindow xpw = new XmlEditorTestWindow();
        xpw.initWindow();
        xpw.showWindow();
    }

}
