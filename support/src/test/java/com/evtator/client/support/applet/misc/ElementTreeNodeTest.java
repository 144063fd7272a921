/*
 * Exercises ElementTreeNode reading from a SAX InputSource, writing back to XML, deep copying,
 * equality and hashing, along with ElementTreeUtil's token localization and whitespace trimming
 * and RegExpMatcher's handling of a choice whose first branch repeats. Each XML test builds its
 * tree from a short string through the read helper.
 */
package com.evtator.client.support.applet.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import com.evtator.client.support.applet.structureeditor.impl.ElementTypeDecl;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher;
import org.junit.Test;
import org.xml.sax.InputSource;

public class ElementTreeNodeTest {

    private static ElementTreeNode read(String xml) throws Exception {
        return ElementTreeNode.read(new InputSource(new StringReader(xml)));
    }

    @Test
    public void readsElementsTextPIsAndPositions() throws Exception {
        ElementTreeNode root = read("<a x='1' b='2'>\n  <b>t&amp;u<?pi some data?></b><c/>v</a>");
        assertEquals("a", root.elementName);
        // Attribute names come back in document order, not sorted: x is listed before b.
        assertEquals(Arrays.asList("x", "b"), new java.util.ArrayList<String>(root.getAttributes().keySet()));
        ElementTreeNode b = root.findChild("b");
        assertEquals(2, b.positionDescr.line);
        assertEquals("t&u", b.getTextContent());
        assertTrue(b.children.get(1).isProcessingInstructionNode());
        assertEquals("some data", b.children.get(1).piInfo.data);
        // The root's text joins all descendant text runs in order, the newline and indent, then
        // t&u, then v; the processing instruction and the empty c add nothing.
        assertEquals("\n  t&uv", root.getTextContent());
        assertTrue(root == b.parent);
        assertEquals("c", root.find("c").elementName);
        // c is a sibling of b, not its child, so the path b/c finds nothing.
        assertNull(root.find("b/c"));
    }

    @Test
    public void writesWhatItReads() throws Exception {
        ElementTreeNode root = read("<a x=\"&quot;\"><b>1 &lt; 2</b><?p d?><e/></a>");
        StringWriter w = new StringWriter();
        // The output must match the input exactly, keeping the &quot; and &lt; escapes, the
        // processing instruction and the empty element form.
        root.writeXml(w, null, false);
        assertEquals("<a x=\"&quot;\"><b>1 &lt; 2</b><?p d?><e/></a>", w.toString());
        assertTrue(ElementTreeNode.isEqual(root, read(w.toString())));
    }

    @Test
    public void copyIsDeepAndEditsStayApart() throws Exception {
        ElementTreeNode root = read("<a><b k='v'/></a>");
        ElementTreeNode copy = root.copySubtree();
        assertTrue(ElementTreeNode.isEqual(root, copy));
        assertEquals(ElementTreeNode.hashCode(root), ElementTreeNode.hashCode(copy));
        // Setting k to null on the copy leaves the original's k as v, which shows the attribute
        // maps are not shared.
        copy.findChild("b").setAttr("k", null);
        assertEquals("v", root.findChild("b").getAttr("k"));
        assertFalse(ElementTreeNode.isEqual(root, copy));
        copy.findChild("b").replaceWith(ElementTreeNode.createTextNode("t"));
        assertEquals("t", copy.getTextContent());
    }

    @Test
    public void localizeReplacesTokensFromLocalizationEntries() throws Exception {
        // The entry under the localization element with an empty locale defines u, and ${u} is
        // expected to be replaced in both the attribute and the text.
        ElementTreeNode config = read("<config><localization><properties locale=''>"
            + "<entry key='u'>http://host/q</entry></properties></localization>"
            + "<tab url='${u}?x'>${u}</tab></config>");
        ElementTreeUtil.localize(config);
        assertNull(config.findChild("localization"));
        assertEquals("http://host/q?x", config.findChild("tab").getAttr("url"));
        assertEquals("http://host/q", config.findChild("tab").getTextContent());
        // Each text run is trimmed, so " x " becomes x, while b marked xml:space='preserve' keeps
        // " y " and loses the xml:space attribute, giving "x  y ".
        ElementTreeNode trimmed = ElementTreeUtil.trimSpace(read("<a> x <b xml:space='preserve'> y </b></a>"));
        assertEquals("x  y ", trimmed.getTextContent());
        assertNull(trimmed.findChild("b").getAttr("xml:space"));
        // Trimming applies per text run, so " x|" becomes x| and the children's " y " and " z "
        // become y and z.
        assertEquals("x|y|z", ElementTreeUtil.trimSpace(read("<a> x|<b> y </b>|<c> z </c></a>")).getTextContent());
    }

    @Test
    public void repeatedBranchOfChoiceDoesNotMixWithOtherBranch() throws Exception {
        // For both specs, aa must match while ab must throw MatchException, because a repeated a
        // must not be followed by the other branch.
        for (String spec : new String[] {"(a*|b)", "(a+|b)"}) {
            RegExpMatcher.Matcher m = RegExpMatcher.createMatcher(ElementTypeDecl.parseContentSpec(spec));
            // Each token is given as a lambda returning its string.
            m.match(Arrays.<RegExpMatcher.Token>asList(() -> "a", () -> "a"));
            try {
                m.match(Arrays.<RegExpMatcher.Token>asList(() -> "a", () -> "b"));
                fail(spec + " accepted a b");
            } catch (RegExpMatcher.MatchException expected) {
            }
        }
    }
}
