/*
 * Builds an asset search XML with XMLAssetQueryBase and reads it back by dotted element paths.
 * Then it matches asset XML against an XmlFilter pattern.
 */
package com.evtator.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

public class QueryAndFilterTest {

    @Test
    public void queryXmlHoldsConditionsTreeAndSorting() throws Exception {
        XMLAssetQueryBase q = new XMLAssetQueryBase("t");
        // The two ids are joined with the given separator into the value attribute, giving '1,2'.
        q.addInCondition("evtator:asset.id", Arrays.asList(1L, 2L), ',');
        q.addCondition(q.createOr(), "evtator:asset.type", "LIKE", "image*");
        XMLAssetQueryBase.TreeQuery tree = q.createChildTreeQuery();
        // The child tree query adds a tree element whose start-asset carries version 3.
        tree.addStartAsset(42, 3);
        q.addSorting("@name", true);
        q.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
        AXml xml = (AXml) q.getSearchXml();
        assertEquals("1,2", xml.find("condition").getAttr("value"));
        assertEquals("LIKE", xml.find("or.condition").getAttr("op"));
        assertEquals("3", xml.find("tree.start-asset").getAttr("version"));
        assertEquals("history", xml.getAttr("query-mode"));
        assertEquals("asset", xml.getAttr("type"));
        // Creating a parent tree query after the child one still leaves a single tree element in
        // the query.
        q.createParentTreeQuery();
        assertEquals(1, xml.count("tree"));
        // An '=' condition without a value counts as empty, while 'isnull' needs no value and does
        // not.
        assertTrue(XMLAssetQueryBase.isEmptyCondition(CXmlUtil.parse("<condition name='a' op='='/>")));
        assertFalse(XMLAssetQueryBase.isEmptyCondition(CXmlUtil.parse("<condition name='a' op='isnull'/>")));
    }

    @Test
    public void xmlFilterMatchesNamesAndAttributePatterns() throws Exception {
        // '|' separates alternative patterns, and 'image*' accepts 'image.jpeg' while neither
        // alternative accepts 'text'.
        XmlFilter f = new XmlFilter(CXmlUtil.parse("<filter><asset type='image*|pdf'/></filter>"), false);
        Collection<AXml> image = Collections.<AXml>singleton(CXmlUtil.parse("<asset type='image.jpeg'/>"));
        Collection<AXml> text = Collections.<AXml>singleton(CXmlUtil.parse("<asset type='text'/>"));
        assertTrue(f.matches(Collections.singletonList(image)));
        assertFalse(f.matches(Collections.singletonList(text)));
        // A list with two collections fails against this filter, although each collection alone
        // matches.
        assertFalse(f.matches(Arrays.asList(image, image)));
    }
}
