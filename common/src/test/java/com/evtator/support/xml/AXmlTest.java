/*
 * JUnit tests that pin how the AXml tree and its helpers behave. They cover parsing and writing,
 * path lookups in the child.child@attr form with an optional <n> index, creating nodes by path,
 * Java serialization, DXml change tracking, XMLSorter ordering and the BXml store cursor. Each
 * test builds its own tree from the shared XML text or an inline string, so no state passes
 * between tests.
 */
package com.evtator.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AXmlTest {

    /**
     * The sample holds escaped quotes and ampersands in an attribute, a numeric attribute, two
     * sibling items, and a comment plus CDATA inside text, so that one round trip exercises each
     * of them.
     */
    private static final String XML = "<cfg url=\"http://h/a?x=1&amp;y=&quot;2&quot;\">"
            + "<asset cache-size=\"12\"/><item win-key=\"a\" n=\"1\"/><item win-key=\"b\" n=\"2\"/>"
            + "<note>a &lt; b<!--c--><![CDATA[<raw>]]></note></cfg>";

    @Test
    public void parseAndWriteRoundTrip() throws Exception {
        AXml xml = CXmlUtil.parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        assertEquals("cfg", xml.getNodeName());
        assertEquals("http://h/a?x=1&y=\"2\"", xml.getAttr("url"));
        // Compact output must reproduce the input exactly, entities, comment and CDATA included;
        // the pretty form must reparse to that same compact text, with two spaces of indent per
        // level.
        assertEquals(XML, xml.toString());
        assertEquals(xml.toString(), CXmlUtil.parse(xml.toStringPretty()).toString());
        assertTrue(xml.toStringPretty().contains("\n  <asset cache-size=\"12\"/>"));
    }

    @Test
    public void badXmlThrows() throws Exception {
        try {
            CXmlUtil.parse("<a><b></a>");
            fail();
        } catch (org.xml.sax.SAXException expected) {
        }
    }

    @Test
    public void pathLookups() throws Exception {
        AXml xml = CXmlUtil.parse(XML);
        // A path names a child and an attribute; the default comes back when either the attribute
        // or the element is absent.
        assertEquals(12, xml.getInt("asset@cache-size", -1));
        assertEquals(-1, xml.getInt("asset@missing", -1));
        assertEquals(-1, xml.getInt("nothing@cache-size", -1));
        // With a default, a missing attribute yields the default; without one it yields null.
        assertEquals("", xml.get("@none", ""));
        assertNull(xml.get("@none"));
        assertEquals("2", xml.find("item@win-key", "b").getAttr("n"));
        // Element text joins plain text and CDATA, unescapes the entity and drops the comment.
        assertEquals("a < b<raw>", xml.get("note"));
        assertEquals(2, xml.count("item"));
        StringBuilder keys = new StringBuilder();
        for (AXml i : xml.findAll("item")) {
            keys.append(i.getAttr("win-key"));
        }
        assertEquals("ab", keys.toString());
        try {
            // The Ex variants throw CXmlException for a missing value, and for a value that is not
            // an integer.
            xml.getEx("asset@key");
            fail();
        } catch (CXmlException expected) {
        }
        try {
            xml.getIntEx("@url");
            fail();
        } catch (CXmlException expected) {
        }
    }

    @Test
    public void createAndPut() throws Exception {
        AXml xml = AXml.createElement("root");
        // <*> appends a new element each time; a bare name resolves to the first one, and <1> to
        // the second.
        AXml c1 = xml.create("columns.column<*>");
        AXml c2 = xml.create("columns.column<*>");
        assertTrue(c1 != c2);
        assertSame(c1.getParentNode(), c2.getParentNode());
        assertSame(c1, xml.create("columns.column"));
        assertSame(c2, xml.create("columns.column<1>"));
        assertSame(c2, xml.find("columns.column<1>"));
        // Index 2 fills in the missing earlier siblings, so three instance elements exist
        // afterwards.
        AXml i2 = xml.create("instances.instance<2>");
        assertEquals(3, xml.findAll("instances.instance").size());
        assertSame(i2, xml.find("instances.instance<2>"));
        xml.put("columns.column@key", "k");
        assertEquals("k", c1.getAttr("key"));
        xml.put("title", "t");
        assertEquals("t", xml.get("title"));
        // The key is the path without its index.
        assertEquals("columns.column", c2.getKey());
        xml.remove("columns.column@key");
        assertNull(c1.getAttr("key"));
        xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");
        assertEquals("http://www.evtator.com/xml/3.0.0/corpus", xml.getAttr("xmlns:corpus"));
    }

    @Test
    public void serializesForRmi() throws Exception {
        AXml xml = CXmlUtil.parse(XML);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new ObjectOutputStream(bo).writeObject(xml);
        AXml copy = (AXml) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals(xml.toString(), copy.toString());
        // After deserialization the child's parent is the copy itself, so parent links are rebuilt
        // inside the copy.
        assertSame(copy, copy.getFirstChildElement().getParentNode());
    }

    @Test
    public void changeTrackingKeepsOldValuesAndMarksDeleted() throws Exception {
        AXml root = CXmlUtil.parse("<r><a v=\"1\"/><b/></r>");
        DXml.attachDXmlTransactional(root);
        final StringBuilder events = new StringBuilder();
        DXml.cast(root).getEventManager(true).addCXmlEventListener(new AbstractCXmlEventListener() {
            @Override
            public void attributeModified(AXml observable, AXml element, String qName) {
                events.append(element.getNodeName()).append('@').append(qName);
            }
        });
        AXml a = root.find("a");
        // Under tracking, getAttr returns the new value while getDataAttr returns an update value
        // flagged as modified.
        a.setAttr("v", "2");
        assertEquals("a@v", events.toString());
        assertEquals("2", a.getAttr("v"));
        assertTrue(DXml.UpdateValue.isModified(a.getDataAttr("v")));
        assertTrue(DXml.isNewDeletedOrModified(a));
        root.find("b").remove();
        // A deleted child stays findable until the changes are applied; a new child that is
        // removed again disappears at once.
        assertTrue(DXml.isDeleted(root.find("b")));
        AXml c = root.appendNewChild("c");
        assertTrue(DXml.isNew(c));
        c.remove();
        assertNull(root.find("c"));
        // Applying drops deleted nodes and clears every flag, after which the data value reads as
        // the plain string.
        DXml.applyChangesRecursive(root);
        assertNull(root.find("b"));
        assertFalse(DXml.isNewDeletedOrModifiedRecursive(root));
        assertEquals("2", a.getDataAttr("v"));
    }

    @Test
    public void sorterComparesByTypeAndDirection() throws Exception {
        AXml rows = CXmlUtil.parse("<r><x n=\"10\" s=\"b\"/><x n=\"9\" s=\"a\"/><x s=\"a\"/><x n=\"9\" s=\"c\"/></r>");
        java.util.List<AXml> l = new java.util.ArrayList<>();
        for (AXml x : rows.findAll("x")) {
            l.add(x);
        }
        XMLSorter sorter = new XMLSorter(2, java.util.Locale.ROOT);
        sorter.addSortColumn("@n", XMLSorter.getDataTypeClass("number"), true);
        sorter.addSortColumn("@s", XMLSorter.getDataTypeClass("string"), false);
        // Worked order: the row with no n sorts first (a); the two rows with n=9 follow, s
        // descending (c, then a); n=10 comes last (b), giving "acab".
        sorter.sortCXml(l);
        StringBuilder sb = new StringBuilder();
        for (AXml x : l) {
            sb.append(x.getAttr("s"));
        }
        assertEquals("acab", sb.toString());
    }

    @Test
    public void bxmlCursorsAndCopies() throws Exception {
        AXml table = CXmlUtil.parse("<t><r id=\"1\"/><r id=\"2\"/></t>");
        BXmlStore store = new BXmlStore();
        store.useStringPooling();
        BXml bt = BXmlStore.toBXml(store, table);
        BXml cur = new BXml(bt);
        assertTrue(cur.seekFirstChild());
        assertEquals("1", cur.getAttr("id"));
        assertTrue(cur.seekNextSibling());
        assertEquals("2", cur.getAttr("id"));
        assertFalse(cur.seekNextSibling());
        BXml copy = (BXml) bt.cloneDeep();
        // The cursor's id, taken from the original, addresses the same row in the deep copy, so
        // the removal changes only the copy.
        new BXml(copy.getStore(), cur.getId()).remove();
        assertEquals(1, copy.countChildElements());
        assertEquals(2, bt.countChildElements());
    }

    @Test
    public void appendChildMovesOwnChildToEnd() throws Exception {
        AXml list = CXmlUtil.parse("<l><a/><b/><c/></l>");
        // Appending a node that is already a child moves it to the end instead of duplicating it.
        list.appendChild(list.getFirstChild());
        assertEquals("<l><b/><c/><a/></l>", list.toString());
    }
}
