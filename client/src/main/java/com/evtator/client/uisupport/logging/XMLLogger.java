/*
 * Service for logging an AXml document with a description and export options.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.application.AppService;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

public interface XMLLogger extends AppService {

	void log(AXml xml, String description, CXmlUtil.ExportOptions exportOptions);

}
