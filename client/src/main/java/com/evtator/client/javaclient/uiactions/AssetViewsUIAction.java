/*
 * Adds no behaviour of its own: its only constructor passes the session, window and action XML
 * straight to WindowViewsUIAction.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.WindowViewsUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class AssetViewsUIAction extends WindowViewsUIAction {

    public AssetViewsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

}
