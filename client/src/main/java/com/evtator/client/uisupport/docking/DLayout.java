/*
 * Declares a layout that serializes itself to AXml and reports an int version number.
 */
package com.evtator.client.uisupport.docking;

import com.evtator.support.xml.AXml;

public interface DLayout {

    AXml toXml();

    int getVersionNumber();

}
