package com.evtator.client.support.application.osgi;

import com.evtator.support.xml.AXml;

import java.util.List;

/**
 * Read-only view of one installed bundle: its identity, its peer, the services it offers, and info
 * for display and debugging.
 */
public interface OSGiBundle {
	long getBundleId();
	String getName();
	String getSymbolicName();
	String getVersion();
	EvtatorBundlePeer getPeer();
	<T> IService<T> getServiceOfBundle(Class<T> service);
	List<String> getBundleInfo();
	AXml getDebugInfo();
}
