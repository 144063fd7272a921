/*
 * Ties a UI action to one dockable component and takes its owning window from the component's
 * context controller; the component must be non-null, because the constructor dereferences it
 * before storing it.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

public abstract class ComponentUIAction extends UIAction{

	private final DockableComponent dockableComponent;

	public ComponentUIAction(final ApplicationSession appSession, DockableComponent dockableComponent, AXml actionXml) {
    	super(appSession, dockableComponent.getContext().getController().getAppWindow(), actionXml);
    	this.dockableComponent = dockableComponent;
    }

	public final DockableComponent getDockableComponent() {
		return dockableComponent;
	}

}
