/*
 * Reads the asset-info expression from the dialogs resource and evaluates it against one asset XML
 * bound under the empty key. It then turns the XHTML result into HTML and checks that the name and
 * the type and version text appear.
 */
package com.evtator.client.javaclient.quickview2;

import static org.junit.Assert.assertTrue;

import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/** Quick View shows an asset without a preview by the expression "asset-info" (QuickViewWindow's default), XHTML turned to HTML. */
public class QuickViewWindowTest {

    @Test
    public void quickViewInfoOfAnAssetWithoutPreview() throws Exception {
        String value;
        try (InputStream in = QuickViewWindowTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            value = CXmlUtil.parse(in).find("expressions.expression@id", "asset-info").find("value").getTextValue().trim();
        }
        // The value is an expression only when it starts with "=", which substring(1) strips
        // below.
        assertTrue(value.startsWith("="));
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.putXml("", CXmlUtil.parse("<asset id=\"603\" name=\"Ferry Line Ad\" type=\"ad\" version=\"1\"/>"));
        String html = XMLUtil.xhtmlToHtml(evaluator.evalExpr(ExprEvaluator.parseExpr(value.substring(1))) + "", -1);
        assertTrue(html, html.contains("Ferry Line Ad") && html.contains("ad, version 1"));
    }
}
