/*
 * Calls the controller's renderTest, with no enabled-state rules beyond the inherited ones.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class RenderTestUIAction extends AbstractLayoutEditorUIAction {

    public RenderTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception {
        service.getController().renderTest();
    }
}
