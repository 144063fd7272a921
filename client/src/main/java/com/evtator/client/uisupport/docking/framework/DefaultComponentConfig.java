/*
 * Pairs a component reference with its config XML, replacing a null config with an empty "config"
 * element so getConfigXml never returns null.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DockableComponentConfig;
import com.evtator.support.xml.AXml;

final class DefaultComponentConfig implements DockableComponentConfig {

	private final CRef id;
	private final AXml configXml;
	
	public DefaultComponentConfig(CRef id, AXml configXml) {
		this.id = id;
		this.configXml = configXml != null ? configXml : AXml.createElement("config");
	}
	
	@Override
	public CRef getId() {
		return id;
	}

	@Override
	public AXml getConfigXml() {
		return configXml;
	}

}
