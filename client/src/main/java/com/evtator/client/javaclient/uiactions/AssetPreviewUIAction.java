/*
 * Opens or closes the asset preview window for the session, then hands keyboard focus back to the
 * component that held it before the toggle.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetPreviewWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Toggles the Preview Window.<br>
 */
public class AssetPreviewUIAction extends UIAction {


    public AssetPreviewUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {        
        super(appSession, window, actionXml);
    }

    
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        
        // remember the focus owner so the focus can be restored afterwards
        final Component focusComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();	
        AssetPreviewWindow.openOrClose(appSession);

        if (focusComponent != null) {
            // Deferred with invokeLater so the request runs after events already queued by the
            // toggle, which would otherwise take focus back.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    focusComponent.requestFocusInWindow();
                } });
        }
    }
}
