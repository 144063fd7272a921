/*
 * Opens a modal XML editor dialog of type dialog-setup-hosts over the host list fetched from the
 * session's RMI connection, owned by this window's component. The dialog is read-only when the
 * application uses the master hosts XML. saveHosts is called on the connection only when
 * showDialog returns true.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Shows the hosts setup dialog and saves the hosts when it is confirmed
 *
 */
public class HostsUIAction extends UIAction {

    public HostsUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-setup-hosts";
        desc.content = new AXml[] { ApplicationSession.getSession()
                .getRMIConnection().getHosts() };
        desc.isModal = true;
        desc.owner = window.getWindowComponent();
        desc.readonly =  AbstractApplication.getInstance().useMasterHostsXml();
        // A dialog that returns false saves nothing. The method declares XMLEditorException, so
        // editor errors propagate to the caller instead of being caught here.
        if (XmlEditorAppDialog2.showDialog(desc)) {
            appSession.getRMIConnection().saveHosts();
        }
    }

}
