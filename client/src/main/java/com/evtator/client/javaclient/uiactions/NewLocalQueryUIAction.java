/*
 * Shows the local folder window, reusing the instance registered in WindowRegistry, or creating it
 * when none is registered.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.localfolder.LocalFolderWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/** Shows the local folder window, creating it if it is not open yet.
 */
public class NewLocalQueryUIAction extends UIAction {

    public NewLocalQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        // Only a newly created window is initialized; a registered one is just shown again.
        LocalFolderWindow localFolderWindow = WindowRegistry.getWindow(LocalFolderWindow.class);
        if (localFolderWindow == null) {
            localFolderWindow = new LocalFolderWindow();
            localFolderWindow.initWindow();
        }
        localFolderWindow.showWindow();
    }
}
