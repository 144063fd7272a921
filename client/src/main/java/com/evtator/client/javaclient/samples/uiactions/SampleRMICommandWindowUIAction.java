package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.javaclient.samples.SampleWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Sample UIAction showing how to open a SampleWindow with special functionality.
 */
public class SampleRMICommandWindowUIAction extends UIAction
{

    /**
     * @param appSession the <code>ApplicationSession</code> object for this UIAction
     * @param window the <code>AppWindow</code> which hosts this UIAction, or null if not applicable
     * @param actionXml the XML element containing this UIAction's definition
     */
    public SampleRMICommandWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    @Override
    public boolean calculateEnabledState()
    {
        // Adds no condition of its own, so the state depends only on what the base class decides.
        if (!super.calculateEnabledState())
            return false;

        // this is just a sample ..
        return true;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The window key string selects which configured sample window is built and shown.
        SampleWindow window = new SampleWindow("sample-rmi-command-window");
        window.initWindow();
        window.showWindow();
    }
}
