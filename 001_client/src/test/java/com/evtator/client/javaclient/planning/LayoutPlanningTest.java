package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertTrue;

import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The layout and planning jobs as the app-def joins them: each window's menu items name actions
 * whose classes are UI actions.
 */
public class LayoutPlanningTest {

    private static AXml appDef() throws Exception {
        try (InputStream in = LayoutPlanningTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            return CXmlUtil.parse(in);
        }
    }

    /** The action classes of the window's menus and toolbars and its components' by action key. */
    private static Map<String, Class<?>> windowActions(AXml appDef, String windowKey) throws Exception {
        Map<String, String> classes = new HashMap<>();
        for (AXml action : appDef.findAll("actions.action")) {
            classes.put(action.get("@key"), action.get("@class"));
        }
        Map<String, Class<?>> result = new HashMap<>();
        for (AXml window : appDef.findAll("window")) {
            if (windowKey.equals(window.get("@key"))) {
                collect(window, classes, result);
            }
        }
        return result;
    }

    private static void collect(AXml xml, Map<String, String> classes, Map<String, Class<?>> result) throws Exception {
        for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if ("menuitem".equals(child.getNodeName()) && child.get("@action") != null) {
                result.put(child.get("@action"), Class.forName(classes.get(child.get("@action")), false, LayoutPlanningTest.class.getClassLoader()));
            }
            collect(child, classes, result);
        }
    }

    @Test
    public void planningWindowOffersElementAndPageActions() throws Exception {
        Map<String, Class<?>> actions = windowActions(appDef(), PlanningWindow.WINDOW_KEY);
        for (String key : new String[] { "planning-new-elements", "planning-edit-elements", "planning-detach-elements",
            "planning-remove-elements", "planning-paginate-all", "planning-edit-sheets" }) {
            assertTrue(key, actions.containsKey(key) && UIAction.class.isAssignableFrom(actions.get(key)));
        }
        assertTrue(UIAction.class.isAssignableFrom(windowActions(appDef(), "asset-query-window").get("asset-planning")));
        // the sheets dialog looks its binding action up by this key
        assertTrue(windowActions(appDef(), "planning-sheetsdialog").containsKey("planning-sheetsdialog-sheet-binding"));
    }

    @Test
    public void scheduleAndCalendarWindowsOfferStepAndViewActions() throws Exception {
        Map<String, Class<?>> schedule = windowActions(appDef(), "schedule-window");
        for (String key : new String[] { "schedule-new-step", "schedule-delete-step", "asset-checkin-or-new", "calendar-views" }) {
            assertTrue(key, schedule.containsKey(key) && UIAction.class.isAssignableFrom(schedule.get(key)));
        }
        assertTrue(windowActions(appDef(), "calendar-window").containsKey("calendar-views"));
        assertTrue(windowActions(appDef(), "asset-query-window").containsKey("new-schedule"));
    }

    @Test
    public void layoutEditorWindowHoldsItsComponentsAndActions() throws Exception {
        AXml appDef = appDef();
        Map<String, Class<?>> actions = windowActions(appDef, "layout-editor-window");
        for (String key : new String[] { "layout-editor-place-asset", "layout-editor-detach-elements", "layout-editor-save-version",
            "layout-editor-checkin" }) {
            assertTrue(key, actions.containsKey(key) && UIAction.class.isAssignableFrom(actions.get(key)));
        }
        // the picture section actions cast their window to the picture section dialog
        assertTrue(!actions.containsKey("layout-editor-scale-picture"));
        assertTrue(appDef.find("dcomponent-defs.dcomponent-def@key", "layout-editor") != null);
    }
}
