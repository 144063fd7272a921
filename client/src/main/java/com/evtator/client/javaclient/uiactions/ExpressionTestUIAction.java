/*
 * Shows the registered expression test window, creating and initializing one first if none is
 * registered.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.testwindows.ExpressionTestWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ExpressionTestUIAction extends AssetUIAction {

    /**
     * Standard constructor for dynamic instances.
     */
    public ExpressionTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Looking up the registry reuses an existing window, so repeated runs do not open
        // duplicate windows.
        if (WindowRegistry.getWindow(ExpressionTestWindow.class) == null) {
            ExpressionTestWindow expressionTestWindow = new ExpressionTestWindow();
            expressionTestWindow.initWindow();
            expressionTestWindow.showWindow();
        }
        else
            WindowRegistry.getWindow(ExpressionTestWindow.class).showWindow();
    }
}
