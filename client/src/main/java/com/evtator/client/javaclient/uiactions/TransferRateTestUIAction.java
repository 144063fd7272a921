package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.transferrate.TestTransferInfoWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI Action to test transfer rate.
 */
public class TransferRateTestUIAction extends UIAction
{
    public TestTransferInfoWindow windowInstance;

    /**
     * Ctor
     * 
     * @param appSession
     *            Application session
     * @param window
     *            Application window
     * @param actionXml
     *            Action XML defintion
     */
    public TransferRateTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // Keeps the reference to the last window returned; each call replaces it.
        windowInstance = TestTransferInfoWindow.getInstance(appSession);
    }
}
