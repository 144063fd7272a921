package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Sample UIAction defined in a client menu.
 * 
 * @see UIAction
 */
public class SampleUIAction extends UIAction
{
    
    /**
     * @param appSession the <code>ApplicationSession</code> object for this UIAction
     * @param window the <code>AppWindow</code> which hosts this UIAction, or null if not applicable
     * @param actionXml the XML element containing this UIAction's definition
     */
    public SampleUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // One class serves several menu entries; the action key tells them apart.
        String action = getActionKey();
        // example how to handle window actions "save-and-close" and "abort":
        // close window and leave
        if ("sample-action-save-and-close".equals(action) || "sample-action-abort".equals(action))
        {
            // This needs a host window; close actions are expected to be defined only inside a
            // window.
            window.close();
            return;
        }
        // Any other key shows an info dialog naming the action's text.
        DialogFactory.showInfoDialog("", "Action \"" + getText() + "\"", window != null ? window.getWindowComponent() : null);
    }
}
