package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;

/**
 * An XSL instruction parsed from its element; child instructions are added as arguments.
 */
public abstract class XslExpr extends XPathExpr {

    private static final long serialVersionUID = 1L;

    /** the instruction's element in the stylesheet */
    protected final AXml xml;

    /**
     * The element is kept so that errors raised during evaluation can point at it.
     */
    protected XslExpr(AXml xml, int exprType, XPathExpr parentExpr) {
        super(exprType, parentExpr);
        this.xml = xml;
    }
}
