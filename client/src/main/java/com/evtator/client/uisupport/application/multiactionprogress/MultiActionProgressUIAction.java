/*
 * Toolbar or menu action that is always enabled and opens, or brings forward, the single progress
 * dialog.
 */
package com.evtator.client.uisupport.application.multiactionprogress;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class MultiActionProgressUIAction extends UIAction {

    public MultiActionProgressUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }



    @Override
    public boolean calculateEnabledState() {
        return true;
    }



    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        MultiActionProgressDialog.showProgressDialog();
    }
}
