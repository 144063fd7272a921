package com.evtator.client.support.application.osgi;

import com.evtator.support.xml.AXml;

import java.util.Map;

/**
 * Exposes a bundle together with its localized app-def and dialog XML and its string map.
 */
public interface EvtatorBundlePeer {
	OSGiBundle getBundle();
	AXml getAppDefXml();
	AXml getDialogsXml();
	Map<String, String> getLocalizedStrings();
}
