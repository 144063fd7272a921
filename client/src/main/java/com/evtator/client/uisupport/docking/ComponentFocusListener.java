/*
 * Service interface notified when a dockable component gains or loses focus and when it becomes
 * active or inactive.
 */
package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.AppService;

public interface ComponentFocusListener extends AppService {

	public void componentFocusStateChanged (DockableComponent component, boolean focused);

	public void componentActiveStateChanged (DockableComponent component, boolean active);

}
