/*
 * Opens the URL test window when this UI action fires. A lookup by class in WindowRegistry decides
 * whether a new URLTestWindow2 is built or the existing one is reused.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class URLTestUIAction extends AssetUIAction {

    public URLTestUIAction(ApplicationSession applicationSession, AppWindow window, AXml actionXml) {
        super(applicationSession, window, actionXml);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void uiActionPerformed(ActionEvent ae) throws Exception {

        // Only one URL test window is kept: an existing registered window is brought up again
        // instead of creating a second one.
        if (WindowRegistry.getWindow(URLTestWindow2.class) == null) {
            URLTestWindow2 urlTestWindow = new URLTestWindow2();
            // initWindow runs before showWindow, so the window's content is built before it
            // appears.
            urlTestWindow.initWindow();
            urlTestWindow.showWindow();
        } else {
            // The registry is queried again, and the window found is shown as it is, without
            // running initWindow a second time.
            WindowRegistry.getWindow(URLTestWindow2.class).showWindow();
        }
    }

}
