package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import org.junit.Test;

import com.evtator.client.javaclient.layouteditor.uiactions.ChangePageareaTemplateUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

/**
 * Change Pagearea Template: the layout editor's context menu names the action, and the template
 * choice (ChangeTemplateAction's select placement dialog) finds the table it asks for by key; without
 * it the dialog lists the templates with no columns.
 */
public class W4pageareaTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = W4pageareaTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void changePageareaTemplateIsInTheContextMenuAndItsTableExists() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        String key = "layout-editor-change-pagearea-template";
        assertEquals(ChangePageareaTemplateUIAction.class.getName(), appDef.find("actions.action@key", key).get("@class"));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "layout-editor").findX("descendant::menuitem[@action='" + key + "']"));
        AXml table = read("javaclient-dialogs.xml").find("tbl:table@key", "table-layout-editor-select-template");
        assertNotNull("no table table-layout-editor-select-template", table);
        assertEquals("@name", table.find("tbl:column@key", "name").get("@source"));
    }
}
