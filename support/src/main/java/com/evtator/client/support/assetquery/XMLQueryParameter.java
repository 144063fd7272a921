package com.evtator.client.support.assetquery;

import com.evtator.support.xml.AXml;

/**
 * Implementation of query parameter.
 */
public class XMLQueryParameter implements QueryParameter {

    /** Parameter XML. */
    private final AXml parameterXml;

    /**
     * Create a new query parameter instance with an empty parameters element.
     */
    public XMLQueryParameter() {
        // The default instance starts as an empty parameters element.
        parameterXml = AXml.createElement("parameters");
    }

    /**
     * Create a new query parameter instance.
     * 
     * @param parameterXml XML with parameters to pass to parameterized query.
     */
    public XMLQueryParameter(AXml parameterXml) {
        // The given XML is kept by reference and not copied, so a null value is accepted and later
        // edits by the caller show through.
        this.parameterXml = parameterXml;
    }

    /**
     * Parameter XML to pass to parameterized query.
     *
     * @return Parameter XML.
     */
    @Override
    public AXml getParameterXml() {
        return parameterXml;
    }
}
