/*
 * Declares a dockable component's configuration: its CRef id and its configuration XML.
 */
package com.evtator.client.uisupport.docking;

import com.evtator.support.xml.AXml;

public interface DockableComponentConfig {

    CRef getId();

    AXml getConfigXml();

}
