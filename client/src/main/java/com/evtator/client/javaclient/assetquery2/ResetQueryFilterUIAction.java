package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UIAction for AssetQueryFilterComponent to reset the whole query filter.
 *
 */
public class ResetQueryFilterUIAction extends UIAction {

    /**
     * Constructor.
     *
     * @param appSession application session object
     * @param window     the EvtaTor application window
     * @param action     the XML definition of the EvtaTor application UI-Action
     */
    public ResetQueryFilterUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Does nothing when the action is attached to any component other than an
        // AssetQueryFilterComponent.
        if ( getComponent() instanceof AssetQueryFilterComponent ) {
            ((AssetQueryFilterComponent)getComponent()).clearFilter(true/*reset all*/);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        // The action is enabled only on a filter component, and then only if the inherited rules
        // also allow it.
        return getComponent() instanceof AssetQueryFilterComponent && super.calculateEnabledState();
    }
}
