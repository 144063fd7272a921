/*
 * Clears two local file caches of the application when triggered. The action is enabled only while
 * the session is online.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Resets the local file caches of the application.
 */
public class CleanLocalCacheUIAction extends UIAction {

    public CleanLocalCacheUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The session is assigned here, before the enabled state computed next reads it.
        this.appSession = appSession;
        // The initial enabled state comes from the online flag.
        setEnabled(calculateEnabledState());
    }

    @Override
    public boolean calculateEnabledState() {
        return appSession.isOnline();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // The caches are reset in order. An exception from the first leaves the second untouched
        // and propagates out of uiActionPerformed.
        appSession.getApplication().resetFileCache2();
        appSession.getApplication().resetFileCache3();
    }
}
