package com.evtator.client.support.application.osgi;

import com.evtator.support.xml.AXml;

import java.util.Properties;

/**
 * Contract a bundle registers so the host can pull its XML fragments, its localized properties and
 * debug info.
 */
public interface EvtatorBundleService {
	AXml getAppDefFragment() throws Exception;
    AXml getDialogsFragment() throws Exception;
	Properties getLocalizedProperties() throws Exception;
	void addDebugInfo(AXml debugXml);
	void test();
}
