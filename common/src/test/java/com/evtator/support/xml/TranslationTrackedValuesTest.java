package com.evtator.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * What the xml editor's widgets read from an editor content with change tracking (the dictionary
 * window's search fields and result rows): every value as an update value, and the row itself for
 * a row widget's missing key.
 */
public class TranslationTrackedValuesTest {

    @Test
    public void trackedValuesAreUpdateValuesAndNullPathIsTheElement() {
        AXml content = AXml.createElement("xml");
        content.put("param@search-term", "harbor");
        // Tracking starts after the first put, so "harbor" reads as an unchanged stored value.
        DXml.attachDXml(content);
        DXml.UpdateValue unchanged = DXml.UpdateValue.as(content.getData("param@search-term"));
        assertEquals("harbor", unchanged.getValue());
        assertFalse(unchanged.isModified());
        content.put("param@search-term", "boat");
        DXml.UpdateValue changed = DXml.UpdateValue.as(content.getData("param@search-term"));
        assertEquals("boat", changed.getValue());
        // getObject gives the plain current value, not the update value.
        assertEquals("boat", content.getObject("param@search-term"));
        AXml row = content.find("param");
        // A null path gives the element itself, which is what a row widget with no key reads.
        assertSame(row, row.find(null));
        // untracked xml keeps its plain values
        assertEquals("x", AXml.createElement("a").setAttr("b", "x").getData("@b"));
    }

    /** Translation 4's Versions chooser: a renamed document node appended to the content is found by its path. */
    @Test
    public void r5RenamedDocumentNodeIsFoundAsElement() {
        AXml content = AXml.createElement("content");
        // A document node renamed and appended is still walked into by the path below.
        AXml versions = CXmlUtil.newDocument();
        versions.setNodeName("versions");
        // The int 2 is stored as an attribute and read back as the string "2".
        versions.appendChild(new CXml("version").setAttr("ver", 2));
        content.appendChild(versions);
        assertEquals("2", content.get("versions.version@ver"));
    }
}
