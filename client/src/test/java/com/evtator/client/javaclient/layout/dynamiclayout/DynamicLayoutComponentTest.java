/*
 * Checks that the application definition puts the dynamic layout component into the InDesign query
 * window along with its update menu action. It then builds the component's dialog headless over a
 * group with one constraint and checks that the dialog fires its edit-constraint action with that
 * constraint as the source. A second test checks that the label updater builds a constraint's
 * label from its attribute and constant alone, with no session logged in.
 */
package com.evtator.client.javaclient.layout.dynamiclayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.AbstractButtonWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The dynamic layout component stands in the layout application's window with its update action;
 * its panel offers each rule of the selected box's group to edit, as the component's action
 * handler reads it (the rule, under the group's constraints), in dialog-dynamic-layout-edit.
 */
public class DynamicLayoutComponentTest {

    /**
     * Parses an XML resource from the classpath root; the leading slash makes the lookup absolute
     * rather than relative to this class's package, and try-with-resources closes the stream once
     * parsing ends.
     */
    private static AXml read(String name) throws Exception {
        try (InputStream in = DynamicLayoutComponentTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void layoutWindowHoldsTheComponentWhosePanelEditsEachRule() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        // The component's definition is looked up by its class name, and its key is what the
        // window must reference two lines below.
        AXml def = appDef.find("dcomponent-defs.dcomponent-def@class", DynamicLayoutComponent.class.getName());
        AXml window = appDef.find("window@key", "indesign-query-window");
        assertNotNull(window.find("dcomponents.dcomponent@key", def.get("@key")));
        assertNotNull(window.find("menus.menu.menuitem@action", "layout-update-dynamic-layout"));

        StandInClient client = StandInClient.login();
        AXml dialogs = client.session().getDialogDefinitionXml();
        assertNotNull(dialogs.find("xe:part@id", "dialog-dynamic-layout-edit"));
        // The constraint's label is the one the second test shows the updater deriving for an
        // attribute top with a constant of 20.
        AXml group = AXml.createElement("groupslug").setAttr("group-name", "Festival");
        group.create("constraints").appendNewChild("constraint").setAttr("attribute", "top").setAttr("label", "REQUIRED: top = 20");
        // as the component builds its editor
        XMLEditor editor = AbstractUIApplication.AppXMLEditorBuilder.create().setDialogKey(def.find("config").get("@dialog-key"))
            .setEditorDefXml(dialogs).setContentXml(new AXml[] { group })
            .setCachedTablesGenerator(client.session().getCachedTableGenerator()).setWithUserPreferencesSlot(true).setHeadless(true).build();
        editor.init();
        List<AXml> edited = new ArrayList<>();
        // Each fired action records the first source XML of the widget that fired it, so the list
        // shows which content node each button acts on.
        editor.addActionListener((widget, method, param) -> edited.add(widget.getSourceXmls()[0]));
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            if ("action-dynamic-layout-edit-constraint".equals(widget.getWidgetXml().getAttr("action"))) {
                ((AbstractButtonWidget) widget).actionPerformed(null);
            }
        }
        // The group has one constraint, so exactly one edit button fires, and its source must be
        // that constraint element itself, still under its constraints parent.
        assertEquals(1, edited.size());
        assertEquals("top", edited.get(0).get("@attribute"));
        assertEquals("constraints", edited.get(0).getParentNode().getNodeName());
        client.stop();
    }

    @Test
    public void rulesAreLabelledWithoutASession() {
        AXml constraints = AXml.createElement("constraints");
        AXml constraint = constraints.appendNewChild("constraint").setAttr("attribute", "top");
        constraint.appendNewChild("constant").setAttr("value", "20");
        new DynamicLayoutConstraintsLabelUpdater().addConstraintsLabelAttributes(constraints);
        assertEquals("REQUIRED: top = 20", constraint.getAttr("label"));
    }
}
