package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.planning.uiactions.DeleteRegVariantsUIAction;
import com.evtator.client.javaclient.planning.uiactions.PlanningCheckResultsDialog;
import com.evtator.client.javaclient.planning.uiactions.RegionalVariantCreateUIAction;
import com.evtator.client.javaclient.planning.uiactions.RegionalVariantMergeUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.planning.PlanningUtilities;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The planning window's tile actions, its side components and windows, and its Regional Variants
 * menu as the app-def and dialogs join them: keys the code asks for by name (the text boxes'
 * context menu, the check results component and dialog, the detail window, the dialogs the actions
 * open) only show as missing at run time.
 */
public class PlanningWindowTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = PlanningWindowTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    private static AXml action(AXml appDef, String key) throws Exception {
        AXml action = appDef.find("actions.action@key", key);
        assertNotNull("no action " + key, action);
        assertTrue(key, UIAction.class.isAssignableFrom(Class.forName(action.get("@class"), false, PlanningWindowTest.class.getClassLoader())));
        return action;
    }

    private static void assertPart(AXml dialogs, String type) {
        AXml dialog = dialogs.find("dialogs.dialog@type", type);
        assertNotNull("no dialog of type " + type, dialog);
        assertNotNull("no part " + type, dialogs.find("xe:part@id", dialog.get("@key")));
    }

    /** The class of the component the window lays out under the key. */
    private static String componentClass(AXml appDef, String windowKey, String componentKey) {
        AXml window = appDef.find("window@key", windowKey);
        assertNotNull("no window " + windowKey, window);
        assertNotNull(windowKey + " has no " + componentKey, window.find("dcomponents.dcomponent@key", componentKey));
        assertTrue(windowKey + " lays out no " + componentKey, window.find("dlayout").toString().contains("\"" + componentKey + "\""));
        return appDef.find("dcomponent-defs.dcomponent-def@key", componentKey).get("@class");
    }

    @Test
    public void tileActionsHaveTheKeysAndAttributesTheirCodeReads() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        AXml tiles = appDef.find("dcomponent-defs.dcomponent-def@key", "planning").find("context-menu");
        // PlanningPanel builds the text boxes' menu from these keys; the actions take their type
        // and field from the action xml
        for (String field : new String[] { "description", "annotation" }) {
            assertEquals(field, action(appDef, "planning-edit-" + field).get("@type"));
            assertEquals(field, action(appDef, "planning-remove-" + field).get("@type"));
            assertEquals(field, action(appDef, "planning-show-" + field + "-history").get("@field_name"));
            assertPart(dialogs, "dialog-planning-edit-" + field);
            assertPart(dialogs, "dialog-planning-" + field + "-history");
            assertNotNull(tiles.find("menuitem@action", "planning-edit-" + field));
        }
        List<String> types = Arrays.asList("insertion", "sticker", "sheetmarker");
        List<String> modes = Arrays.asList("add", "edit", "remove");
        int pageProperties = 0;
        for (AXml action : appDef.findAll("actions.action")) {
            if (action.get("@class").endsWith(".AddEditRemovePagePropertyUIAction")) {
                assertTrue(types.contains(action.get("@type")) && modes.contains(action.get("@mode")));
                assertNotNull(tiles.find("menuitem@action", action.get("@key")));
                pageProperties++;
            }
        }
        assertEquals(9, pageProperties);
        for (String type : types) {
            assertPart(dialogs, "dialog-planning-edit-" + type);
        }
        assertPart(dialogs, "dialog-planning-edit-asset-element-relation");
        assertPart(dialogs, "dialog-planning-edit-paging");
        AXml placement = action(appDef, "planning-switch-auto-placement");
        assertNotNull(placement.get("@text-auto"));
        assertNotNull(placement.get("@text-manual"));
        // the selection mode toggle is bound to the component's option of this key
        assertEquals(PlanningComponent.OPTION_SELECTION_MODE, action(appDef, "planning-selection-mode-main").get("@option-key"));
    }

    @Test
    public void sideComponentsAndWindowsAreWhereTheActionsLookThemUp() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        String planning = PlanningWindow.WINDOW_KEY;
        assertEquals(AssetListPlanningComponent.class.getName(), componentClass(appDef, planning, AssetListPlanningComponent.COMPONENT_KEY));
        assertEquals(ElementListPlanningComponent.class.getName(), componentClass(appDef, planning, ElementListPlanningComponent.COMPONENT_KEY));
        // CheckUIAction shows the docked component of this key, else opens the dialog window
        assertEquals(PlanningCheckComponent.class.getName(), componentClass(appDef, planning, "planning-check-results"));
        assertEquals(PlanningCheckComponent.class.getName(), componentClass(appDef, PlanningCheckResultsDialog.WINDOW_KEY, "planning-check-results"));
        assertEquals(DetailPlanningComponent.class.getName(), componentClass(appDef, DetailPlanningWindow.WINDOW_KEY, DetailPlanningComponent.COMPONENT_KEY));
        for (String table : new String[] { "table-planning-asset", "table-planning-element", "planning-check-results-table" }) {
            assertNotNull("no table " + table, dialogs.find("tbl:table@key", table));
        }
        // Apply Template enables only beside a planning or schedule component
        assertNotNull(appDef.find("window@key", planning).find("menus.menu.menuitem@action", "apply-template"));
    }

    /**
     * The asset list's placement filter counts the tiles of an asset's child elements (those under
     * its root, PlanningUtil.getPlacement): each element the sample issue places must be one.
     */
    @Test
    public void sampleIssuePlacesChildElementsThePlacementFilterCounts() throws Exception {
        AXml issue = CXmlUtil.parse(Files.newInputStream(Path.of("../stubs/server/store/assets/600.xml")));
        List<AXml> rels = issue.findAll("child_asset_element_rel");
        assertTrue(rels.size() > 0);
        for (AXml rel : rels) {
            Path file = Path.of("../stubs/server/store/assets/" + rel.get("@child_asset") + ".xml");
            Asset child = AssetFactory.createAsset("standin", CXmlUtil.parse(Files.newInputStream(file)));
            boolean counted = false;
            for (AssetElement element : PlanningUtilities.getChildElements(child, AssetTyping.AssetRelType.TARGET)) {
                counted |= element.getIdx() == rel.getInt("@child_idx", -1);
            }
            assertTrue("placed element " + rel.get("@child_idx") + " of " + rel.get("@child_asset") + " is no child element", counted);
        }
    }

    private static String itemClass(AXml appDef, AXml menuItem) {
        assertNotNull(menuItem);
        return appDef.find("actions.action@key", menuItem.get("@action")).get("@class");
    }

    /**
     * The planning window's Regional Variants menu: New opens the create dialog, Merge the append
     * dialog, whose regions carry corpus:dto_flags (the merge reads it of every region: "d" deletes).
     */
    @Test
    public void regionalVariantsAreJoined() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml menu = appDef.find("window@key", "planning-window").find("menus.menu@title", "Regional Variants");
        assertEquals(RegionalVariantCreateUIAction.class.getName(), itemClass(appDef, menu.find("menuitem@action", "planning-region-var-create")));
        assertEquals(RegionalVariantMergeUIAction.class.getName(), itemClass(appDef, menu.find("menuitem@action", "planning-region-var-merge")));
        assertEquals(DeleteRegVariantsUIAction.class.getName(), itemClass(appDef, menu.find("menuitem@action", "planning-delete-reg-variants")));
        AXml dialogs = read("javaclient-dialogs.xml");
        assertNotNull(dialogs.find("xe:part@id", "dialog-planning-create-reg-split-page"));
        AXml append = dialogs.find("xe:part@id", "dialog-planning-append-reg-split-page");
        AXml deleteBox = append.find("xe:group.xe:foreach.xe:group.xe:checkbox");
        assertEquals("region_feature@corpus:dto_flags", deleteBox.get("@source"));
        assertEquals("d", deleteBox.get("@checked-value"));
        assertNotNull(deleteBox.get("@defaultvalue"));
    }
}
