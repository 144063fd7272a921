package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Starts the general settings dialog, a UI action
 */
public class GeneralSettingsUIAction extends UIAction {

    private Window win;


    /**
     * Constructor.
     * 
     * @param appSession the application session.
     * @param window the owner window.
     * @param actionXml the action configuration.
     */
    public GeneralSettingsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The owner window is taken once here and used as the parent of the modal dialog.
        win = window.getWindowComponent();
    }


    @Override
    public boolean calculateEnabledState() {
        return appSession.isOnline();
    }


    @Override
    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        UserPreferences prefs = appSession.getUserPreferences();

        // clone UserPreferences xml as general settings dialog content
        AXml newXml = prefs.getXml().cloneMutableDeep();

        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-setup-general";
        desc.isModal = true;
        desc.content = new AXml[] { newXml };
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(),
                                                                                       false,
                                                                                       false);
        desc.owner = win;

        if (XmlEditorAppDialog2.showDialog(desc)) {
            // Window Manager not part of the dialog, add the latest setting if present
            AXml windowManagerXml = prefs.getXml().find("windowmanager");
            if (windowManagerXml != null) {
                newXml.create("windowmanager").replace(windowManagerXml.cloneMutableDeep());
            }
            // content has been changed, set to user preferences
            prefs.setXml(newXml);
        }
    }

}
