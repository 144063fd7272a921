/*
 * Tests the XPath parser and evaluator and the XSL stylesheet engine against one small document of
 * three element nodes and their part children. Each evaluation builds a fresh context over that
 * document and binds the variables limit and temp, so no test changes the state of another.
 */
package com.evtator.support.xml.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import org.junit.Test;

public class XPathTest {

    private static final AXml DOC = parse("<doc><element type=\"box\" n=\"3\"><part id=\"a\"/></element>"
            + "<element type=\"text\" n=\"10\"><part id=\"b\"/><part id=\"c\"/></element><element type=\"box\" n=\"5\"/></doc>");

    /**
     * Wraps the checked parse exceptions so that the static DOC field can be initialised with this
     * method.
     */
    private static AXml parse(String xml) {
        try {
            return CXmlUtil.parse(xml);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The limit variable is bound as a Long and temp as a node set holding one element with a
     * search attribute.
     */
    private static Object eval(String xpath) {
        XPathContext c = new XPathContext(DOC);
        c.setVariable("limit", 4L);
        c.setVariable("temp", new XPathNodes(java.util.Collections.singletonList(AXml.createElement("temp").setAttr("search", "s"))));
        return new XPathParser().parse(xpath).eval(c);
    }

    private static String str(String xpath) {
        return XPathType.toStringValue(eval(xpath));
    }

    @Test
    public void pathsPredicatesAndAxes() {
        int n = 0;
        for (AXml x : DOC.findAllX("//element[@type='box']")) {
            n += x.getAttrInt("n");
        }
        // Only the box elements count: n=3 plus n=5 gives 8.
        assertEquals(8, n);
        assertEquals("c", str("(//part)[last()]/@id"));
        // preceding-sibling::part[1] is the nearest earlier sibling, so from c it selects b rather
        // than the first part.
        assertEquals("b", str("//part[@id='c']/preceding-sibling::part[1]/@id"));
        assertEquals("10", str("//part[@id='c']/ancestor::*[1]/@n"));
        // The elements with n above 4 are n=10 and n=5, which are 2 nodes; added to the 3 parts,
        // the union counts 5.
        assertEquals("5", str("count(//element[@n > $limit] | //part)"));
        assertEquals("a b c", str("string-join(//part/@id, ' ')"));
        assertEquals("doc", DOC.findX("//part[1]/../..").getNodeName());
        assertEquals("c", DOC.findX("element[2]").findX("part[2]").getAttr("id"));
        assertEquals("s", str("$temp/temp/@search"));
    }

    @Test
    public void xpath2Expressions() {
        assertEquals("small", str("if (//element[1]/@n < 4) then 'small' else 'big'"));
        // The box n values 3 and 5, each reduced by 1, sum to 2+4=6.
        assertEquals("6", str("sum(for $e in //element[@type='box'] return $e/@n - 1)"));
        assertEquals("true", str("some $e in //element satisfies $e/@n = '10'"));
        // div yields a decimal result, not an integer quotient.
        assertEquals("2.5", str("5 div 2"));
        assertEquals("true", str("'xabcx' like '*abc*' and not('xabx' like '*abc*')"));
        // Comparing the string "5" with the long 5 returns 0, so the values compare as numbers.
        assertEquals(0, XPathFunct.opCompare("5", 5L));
    }

    @Test
    public void syntaxAndUnknownFunctionFail() {
        // An unclosed predicate, an unknown function and a dangling operator must all fail while
        // parsing, before any evaluation.
        for (String s : new String[] { "//element[", "nofunction(1)", "1 +" }) {
            try {
                new XPathParser().parse(s);
                fail(s);
            } catch (XPathException expected) {
            }
        }
    }

    @Test
    public void xslTransformation() {
        AXml xsl = parse("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"2.0\">"
                + "<xsl:param name=\"title\" select=\"'none'\"/>"
                + "<xsl:template match=\"/\"><list title=\"{$title}\"><xsl:apply-templates select=\"//element\">"
                + "<xsl:sort select=\"@n\" data-type=\"number\" order=\"descending\"/></xsl:apply-templates></list></xsl:template>"
                + "<xsl:template match=\"element[@type='box']\"><box n=\"{@n}\"/></xsl:template>"
                + "<xsl:template match=\"element\"><xsl:variable name=\"c\" select=\"count(part)\"/>"
                + "<other><xsl:value-of select=\"concat(@type, ':', $c)\"/></other></xsl:template></xsl:stylesheet>");
        XslExprImpl.XslStylesheet s = new XslParser().parse(xsl);
        XPathContext c = new XPathContext(DOC);
        c.setVariable("title", "T");
        AXml result = (AXml) s.eval(c);
        // Sorted by n descending: 10 is the text element with two parts, giving text:2, then boxes
        // 5 and 3. Box elements match the predicate template rather than the plain element one,
        // and the context variable title overrides the 'none' default.
        assertEquals("<list title=\"T\"><other>text:2</other><box n=\"5\"/><box n=\"3\"/></list>", s.getXslSerializer().toString(result));
    }

    @Test
    public void xsBooleanCastsString() {
        // The cast reads the word 'false' as false; it does not test whether the string is empty.
        assertEquals("false", str("xs:boolean('false')"));
    }
}
