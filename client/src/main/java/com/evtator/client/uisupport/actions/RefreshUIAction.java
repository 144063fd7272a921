/*
 * Adds a refresh action whose enabled state follows the active Refreshable service. A listener
 * registered in the constructor recomputes the state whenever that service changes. Clicking
 * refreshes the current service.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * RefreshUIAction. Searches for {@link Refreshable}
 */
public class RefreshUIAction extends UIAction
{
    public RefreshUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml)
    {
        super(uiActionController, actionXml, menuItemXml);
        // Without this listener, the enabled state would only be recomputed on other triggers and
        // could stay stale after the focused Refreshable changes.
        addServiceListener(Refreshable.class, new AppServiceListener<Refreshable>()
        {
            @Override
            public void activeServiceChanged(Refreshable previousService, Refreshable newService)
            {
                RefreshUIAction.this.updateEnabledState();
            }
        });
    }

    @Override
    public boolean calculateEnabledState()
    {
        // The base class can veto first. Otherwise the action is enabled only when a Refreshable
        // is registered and reports itself ready to refresh.
        if (!super.calculateEnabledState())
            return false;
        Refreshable refreshable = getService(Refreshable.class);
        return (refreshable != null && refreshable.isRefreshable());
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The same check is repeated here because the service or its state may have changed since
        // the enabled state was last computed.
        Refreshable refreshable = getService(Refreshable.class);
        if (refreshable != null && refreshable.isRefreshable()) {
            refreshable.refresh();
        }
    }

}
