/*
 * Base class for the stored-filter actions. At construction it registers a FilterServiceListener
 * that recomputes the enabled state whenever the standard filter changes. It enables the action
 * only when the superclass allows it, an abstract window exists and the window provides a
 * FilterService. Subclasses add their own filter conditions on top of this check.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

abstract class AbstractFilterUIAction extends UIAction {

    private FilterServiceListener filterServiceListener;

    protected AbstractFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        attachListeners();
    }

    /**
     * Register a listener that updates the enabled state when the standard
     * filter changes.
     */
    private void attachListeners() {
        filterServiceListener = new FilterServiceListener() {

            public void filterChanged(FilterChangeEvent e) {
                // Change events for filters other than the standard one leave the enabled state as
                // it is.
                if (e.isStandardFilter()) {
                    updateEnabledState();
                }
            }
        };
        // The listener is stored in a field and handed to registerService under the
        // FilterServiceListener type.
        registerService(FilterServiceListener.class, filterServiceListener);
    }

    @Override
    public boolean calculateEnabledState() {
        // Short-circuit order means the service lookup runs only after the window check passes.
        return super.calculateEnabledState() && getAbstractWindow() != null && window.getService(FilterService.class) != null;
    }
}
