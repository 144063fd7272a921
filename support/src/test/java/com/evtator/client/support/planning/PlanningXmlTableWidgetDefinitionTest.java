/*
 * Checks that a table definition built from parsed editor XML replaces an includeitem column with
 * the columns of the item whose key it names, keeping their order.
 */
package com.evtator.client.support.planning;

import static org.junit.Assert.assertEquals;

import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.AXml;

import org.junit.Test;

public class PlanningXmlTableWidgetDefinitionTest {

    @Test
    public void includeItemTakesTheColumnsOfTheDefinitionWithItsKey() throws Exception {
        AXml defs = CXmlUtil.parse("<editordef>"
                + "<item key=\"common\"><item widgettype=\"statictext\" source=\"$asset@name\"/><item widgettype=\"statictext\" source=\"$asset@type\"/></item>"
                + "<item key=\"table\"><item widgettype=\"statictext\" source=\"$asset@id\"/><item widgettype=\"includeitem\" itemkey=\"common\"/></item>"
                + "</editordef>");
        PlanningXmlTableWidgetDefinition def = new PlanningXmlTableWidgetDefinition(defs.find("item@key", "table"));
        // One id column plus the two from common gives 3, with type last at index 2.
        assertEquals(3, def.getColumns().length);
        assertEquals("$asset@type", def.getColumns()[2].source);
    }
}
