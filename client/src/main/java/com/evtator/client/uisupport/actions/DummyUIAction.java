/*
 * Action that never does anything and stays disabled: the constructor disables it, and
 * calculateEnabledState keeps returning false, so later recalculations cannot enable it.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class DummyUIAction extends UIAction {

    public DummyUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
        setEnabled(false);
    }

    public void uiActionPerformed(ActionEvent e) throws Exception {
    }

    public boolean calculateEnabledState() {
        return false;
    }

}
