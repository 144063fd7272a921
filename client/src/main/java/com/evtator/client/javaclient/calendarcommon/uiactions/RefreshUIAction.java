package com.evtator.client.javaclient.calendarcommon.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Refresh UIAction.
 *
 */
public class RefreshUIAction extends UIAction
{

    /**
     * Creates this action.
     *
     * @param appSession the application session to use
     * @param window the app window where this action belongs to
     * @param actionXml the XML configuration
     */
    public RefreshUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }


    /**
     * {@inheritDoc}
     */
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        window.refresh(true);
    }

    /**
     * {@inheritDoc}
     */
    public boolean calculateEnabledState()
    {
        // Refresh needs both the base conditions and a window that declares itself refreshable.
        return super.calculateEnabledState() && window.isRefreshable();
    }

}
