package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;

/**
 * An XPath or XSL expression cannot be parsed or evaluated.
 */
public class XPathException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** the XSL element the error is in, or null */
    public final transient AXml xml;

    public XPathException(String message) {
        this(null, message);
    }

    public XPathException(Throwable cause) {
        // The cause's toString becomes the message, so the exception class name appears in it.
        super(cause.toString(), cause);
        this.xml = null;
    }

    public XPathException(AXml xml, String message) {
        // With an element, its name is appended, giving messages like "... in <xsl:if>".
        super(xml == null ? message : message + " in <" + xml.getNodeName() + ">");
        this.xml = xml;
    }
}
