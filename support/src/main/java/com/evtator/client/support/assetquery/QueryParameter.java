package com.evtator.client.support.assetquery;

import com.evtator.support.xml.AXml;

/**
 * Interface for query parameter.
 */
public interface QueryParameter {

    /**
     * Parameter XML document.
     * 
     * @return Parameter XML document.
     */
    public AXml getParameterXml();
}
