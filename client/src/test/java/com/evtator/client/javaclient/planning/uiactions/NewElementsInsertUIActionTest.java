/*
 * Opens the planning on issue 600 through StandInPlanning and takes its second tile as the
 * selected page. A page template is built from a deep clone of the issue and edited headlessly
 * through the dialog's XML editor. Then, inside StandInPlanning.update, the model inserts the
 * page, merges the template's changes into each new page and stores the issue with updateAssets.
 * The stored page names are read back last.
 */
package com.evtator.client.javaclient.planning.uiactions;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.StandInPlanning;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Elements > New Elements > Insert Elements with page 2 selected, as doInsert runs it on a copy of
 * the issue (600): the page template edited in the dialog gives its changes (the name) to the new
 * page, which goes before the selected page, stored so.
 */
public class NewElementsInsertUIActionTest {

    @Test
    public void insertedPageTakesTheDialogsNameBeforeTheSelectedPage() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            PlanningModel model = StandInPlanning.open(client, 600);
            // Index 1 is the second tile, the page 2 that the new page must precede in the
            // expected "1 Extra 2 3 4".
            Tile selected = model.getPlanningCanvas().getTiles()[1];
            AssetRef issue = new AssetRef(selected.getAsset().cloneDeep());
            // the template stands alone in a transactional copy of the issue while edited
            AssetElement template = PlanningModel.createAddElementTemplate(issue, selected.getElement());
            // Tracking is off while every target element is removed and the template is added, and
            // back on after, so the dummy holds the template alone as its only target element.
            AssetRef dummy = issue.createTempAssetRef();
            dummy.getAsset().setTransactionalRecursive(false);
            dummy.struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET).removeAll();
            dummy.getAsset().addChild(template);
            template.setNew(false);
            dummy.getAsset().setTransactionalRecursive(true);
            XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-planning-add-asset-elements")
                .setEditorDef(new XMLEditorDef(client.session().getDialogDefinitionXml(), null)).setContentXml(new AXml[] { template.xml() })
                .setResource(client.session()).setHeadless(true).build();
            editor.init();
            // Each widget bound to @name gets "Extra"; if none is found, the name stays as it was
            // and the last assertion fails.
            for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
                if ("@name".equals(widget.getWidgetXml().getAttr("source"))) {
                    widget.model.setSourceValue("Extra");
                }
            }

            DataObjectUtil.createDataObjectsRec(template, true);
            // A mutable HashSet is needed because Collections.singleton is immutable and the set
            // goes to both addTargetElements and updateAssets.
            Set<AssetRef> changed = new HashSet<>(Collections.singleton(issue));
            StandInPlanning.update(model, () -> {
                for (AssetElement page : model.addTargetElements(issue, selected.getElement(), 1, changed)) {
                    DataObjectUtil.mergeChangesRec(template, page);
                }
                // Called inside the step, so update() waits until this store has ended before the
                // stored pages are read.
                model.updateAssets(changed, true, null);
            });
            assertEquals("1 Extra 2 3 4", StandInPlanning.storedPages(client, 600));
        } finally {
            client.stop();
        }
    }
}
