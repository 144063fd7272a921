/*
 * Action that, when triggered, asks the translation memory window class for an instance for the
 * current session; it defines no enablement rule of its own, so the inherited one applies.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationmemory.TranslationMemoryWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class TranslationMemoryNewUIAction extends AssetUIAction {
    
    public TranslationMemoryNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    public void uiActionPerformed(ActionEvent event) throws Exception {
        TranslationMemoryWindow.getInstance(appSession);
    }
}
