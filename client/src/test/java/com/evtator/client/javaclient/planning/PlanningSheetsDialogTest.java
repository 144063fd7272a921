package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.xml.AXml;

import java.util.List;

import org.junit.Test;

/**
 * Pages > Sheets... on Harbor Weekly 42 (600): two new sheets, their name and pages entered in the
 * sheet editor the New button opens, stored as OK stores the issue (PlanningModel.updateAssets: the
 * planning's asset action in an asset transaction), come back to the issue as they were; a deleted
 * one is gone from the stored issue.
 */
public class PlanningSheetsDialogTest {

    @Test
    public void newSheetsComeBackAsStored() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            client.run(action -> {
                AssetRef issue = StandInClient.copy(action, 600);
                // Two sheets, sorting 0 and 1, each added behind the last.
                for (int sorting = 0; sorting < 2; sorting++) {
                    // as showEditSheetDialog adds a new sheet behind the last and edits it
                    Sheet sheet = new Sheet();
                    // The sheet is made persistent before it becomes a child of the issue.
                    issue.getAsset().getPersistenceManagerEx().makePersistent(sheet);
                    issue.getAsset().addChild(sheet);
                    sheet.xml().setAttr("sorting", sorting);
                    XMLEditor editor = AbstractUIApplication.AppXMLEditorBuilder.create()
                        .setEditorDefXml(client.session().getDialogDefinitionXml()).setDialogKey("dialog-planning-edit-sheet")
                        .setContentXml(new AXml[] { sheet.xml() }).setHeadless(true).build();
                    editor.init();
                    for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
                        String source = widget.getWidgetXml().getAttr("source");
                        if (source != null) {
                            // Every widget bound to a source gets a value: @name gets "Sheet n"
                            // and every other field gets "2". That is why both the page count and
                            // the first-half page count read back as 2.
                            widget.model.setSourceValue("@name".equals(source) ? "Sheet " + sorting : "2");
                        }
                    }
                }
                AssetTransaction store = new AssetTransaction(client.session());
                store.add(AssetApplicationManager.getInstance().getAssetApplication(issue).createAssetAction(client.session(), issue, 11, null));
                // The store runs here, so the load below reads what was stored, not the edited
                // copy.
                store.startExecution();

                List<Sheet> sheets = LoadAssetsAction.loadAsset(action, new AssetCacheKey(600)).getAsset().getAll(Sheet.class).toList();
                assertEquals(2, sheets.size());
                // Index 1 is the sheet with sorting 1.
                assertEquals("Sheet 1", sheets.get(1).getName());
                assertEquals(2, sheets.get(1).getPages());
                assertEquals(2, sheets.get(1).getFirstHalfPages());

                // Delete, as removeSelectedSheet deletes the selected sheet, then OK
                AssetRef again = StandInClient.copy(action, 600);
                // Deletes the first sheet, "Sheet 0", so only "Sheet 1" may remain.
                again.getAsset().getAll(Sheet.class).toList().get(0).delete();
                store = new AssetTransaction(client.session());
                store.add(AssetApplicationManager.getInstance().getAssetApplication(again).createAssetAction(client.session(), again, 11, null));
                store.startExecution();
                sheets = LoadAssetsAction.loadAsset(action, new AssetCacheKey(600)).getAsset().getAll(Sheet.class).toList();
                assertEquals(List.of("Sheet 1"), sheets.stream().map(Sheet::getName).toList());
            });
        } finally {
            client.stop();
        }
    }
}
