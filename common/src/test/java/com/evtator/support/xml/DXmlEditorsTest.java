package com.evtator.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The XML editor reads the values of transactional content (an article in the content editor,
 * an asset in the check-in dialog) as update values: a stored value nobody changed must read as
 * an unchanged one, not as missing.
 */
public class DXmlEditorsTest {

    @Test
    public void storedValuesOfTransactionalXmlReadAsUpdateValues() throws Exception {
        AXml article = CXmlUtil.parse("<article author=\"Desk\"><headline>Harbour</headline></article>");
        // Tracking is attached after parsing, so author and headline count as stored values, and
        // only status, set afterwards, is a change.
        DXml.attachDXmlTransactional(article);
        article.setAttr("status", "draft");
        DXml.UpdateValue author = DXml.UpdateValue.as(article.getData("@author"));
        assertEquals("Desk", author.getValue());
        assertFalse(author.isModified());
        // An element's own text is read with the empty path; its value is not a String, hence the
        // toString.
        assertEquals("Harbour", DXml.UpdateValue.as(article.find("headline").getData("")).getValue().toString());
        assertTrue(DXml.UpdateValue.as(article.getData("@status")).isModified());
        // A missing attribute gives null, not an empty update value.
        assertNull(DXml.UpdateValue.as(article.getData("@missing")));
    }
}
