package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * This Action resets the current filter to null.
 */
public class ResetFilterUIAction extends AbstractFilterUIAction
{

public ResetFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	super(appSession, window, actionXml);
}

@Override
public boolean calculateEnabledState()
{
	// check permission
	if (!super.calculateEnabledState()) {
		return false;
	}

	// get filter service and check if a filter has been set
	//
	FilterService filterService = window.getService(FilterService.class);
	// Enabled only when there is a filter to reset.
	return filterService != null && filterService.getFilter() != null;
}

@Override
public void uiActionPerformed(ActionEvent e) throws Exception
{
	FilterService filterService = window.getService(FilterService.class);
	if (filterService != null) {
		filterService.setFilter(null);
	}
}

}
