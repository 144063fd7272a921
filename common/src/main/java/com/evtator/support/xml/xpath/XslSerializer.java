/*
 * Renders an AXml transformation result as a string. When method is "text", the result of
 * getAllTextValues is returned. Any other method exports the XML through CXmlUtil.ExportOptions,
 * pretty-printed when indent is set.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.Serializable;

/**
 * Writes a transformation result as its xsl:output asks: method xml or text, indent, XML
 * declaration.
 */
public class XslSerializer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to "xml"; any value other than "text" takes the XML export path.
     */
    String method = "xml";
    boolean indent;
    boolean omitXmlDeclaration = true;
    String encoding = "UTF-8";

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public String toString(AXml result) {
        if ("text".equals(method)) {
            return result.getAllTextValues();
        }
        CXmlUtil.ExportOptions o = new CXmlUtil.ExportOptions();
        o.pretty = indent;
        // With the default omitXmlDeclaration of true, null is passed as the header encoding; only
        // clearing it passes the encoding, UTF-8 unless changed.
        o.setEncodingXMLHeader(omitXmlDeclaration ? null : encoding);
        return result.toString(o);
    }
}
