/*
 * Adds new target pages to a planning asset, either before the element of a single selected tile
 * or, in append mode, at no given position. The constructor reads the mode from the action XML and
 * rejects any other value. Performing the action works out the root asset and builds a template
 * element. The user edits the template on a temporary copy of the asset, which holds the template
 * as its only target element. The dialog also returns how many elements to create. The planning
 * model then creates that many target elements, the template's edited properties are merged into
 * each, and the changed assets are saved through updateAssets.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningException;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Action that opens the dialog to insert or append new pages.
 */
public class NewElementsInsertUIAction extends EditElementsUIAction {
    
    private static String TYPE_INSERT = "insert";
    private static String TYPE_APPEND = "append";
    
    private String type;
    
    public NewElementsInsertUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The mode comes from the action XML's type attribute and must be exactly "insert" or
        // "append"; anything else, including a missing value, fails construction.
        type = actionXml.get("@type");
        if (!TYPE_INSERT.equals(type) && !TYPE_APPEND.equals(type)) {
            throw new IllegalArgumentException("Illegal action type '" + type + "'. Must be either 'insert' or 'append'");
        }
    }

    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = planningModelRef.getService();
        // The tile selection is passed to the change-permission check, or null if there is no
        // selection.
        boolean enabled = appSession.isOnline() && planningModel != null &&
                planningModel.getRootAssetRef() != null &&
                !planningModel.isReadOnlyPlanning() &&
                planningModel.hasPermissionPlanningElement() &&
                planningModel.isTargetPlanning() &&
                !planningModel.isUpdateInProgess() &&
                planningModel.isTargetElementChangeAllowed(tileSelection == null ? null : tileSelection.getTiles());
        if (!enabled)
            return false;
        if (TYPE_INSERT.equals(type)) {
            // only accept single tile selection
            return tileSelection.size() == 1;
        }
        return true;
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener uiAction) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed type=" + type + " :" + e);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }
        
        // In append mode this stays null, which also chooses the "append" title and passes no
        // insert position to the model.
        AssetElement insertAtElement = null;
        if (TYPE_INSERT.equals(type)) {
            // Enabled-state calculation allows insert only with exactly one selected tile, so the
            // first tile is the insert point.
            Tile insertAtTile = tileSelection.getTiles()[0];
            insertAtElement = insertAtTile.getElement();
        }
        doInsert(insertAtElement, uiAction);
    }

    private void doInsert(AssetElement insertAtElement, ActionStateListener uiAction) throws DetailedException, PlanningException, XMLEditorException {
        PlanningModel planningModel = planningModelRef.getService();
        
        // get root asset
        Asset rootAsset = null;
        // The root asset comes from the first selected tile if there is one. Otherwise it comes
        // from the first asset selected in the window. Failing that, it is the model's root asset.
        if (tileSelection.getTiles() != null && tileSelection.getTiles().length > 0) {
            // to get asset from selection of one or more tiles
            rootAsset = tileSelection.getTiles()[0].getAsset();
        } else {
            // to get asset from selection of asset in navigator / hit list / ...
            AssetSelection assetSelection = planningModel.getPlanningComponent().getController().getAppWindow().getAssetSelection();
            if (assetSelection.getAssets().length > 0) {
                rootAsset = assetSelection.getAssets()[0].getAsset();
            } else {
                rootAsset = planningModel.getRootAssetRef().getAsset();
            }
        }
        if (rootAsset == null) {
            appSession.throwDetailedException("planning-no-root-asset");
        }
        // The assert records that rootAsset is non-null from here on.
        assert rootAsset != null;
        // If the asset registry holds a registered copy of the asset, that copy is used instead.
        AssetRef regAsset = appSession.getAssetRegistry().getRegAsset(rootAsset);
        if (regAsset != null) {
            rootAsset = regAsset.getAsset();
        }
        // The work is done on a deep clone in a new ref; that ref is the first entry of updAssets,
        // which collects everything to save at the end.
        AssetRef rootAssetRef = new AssetRef(rootAsset.cloneDeep());
        Set<AssetRef> updAssets = new HashSet<>();
        updAssets.add(rootAssetRef);
        
        // create AssetElement template. 
        AssetElement templateElement = PlanningModel.createAddElementTemplate(rootAssetRef, insertAtElement);

        //clone assetref, without current target elements, add template, then edit clone of the element
        AssetRef rootAssetRefDummy = rootAssetRef.createTempAssetRef();
        // Transactional tracking is switched off only while target elements are removed and the
        // template is attached, and it is switched back on before editing.
        rootAssetRefDummy.getAsset().setTransactionalRecursive(false);
        rootAssetRefDummy.struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET).removeAll();
        rootAssetRefDummy.getAsset().addChild(templateElement);
        templateElement.setNew(false);
        rootAssetRefDummy.getAsset().setTransactionalRecursive(true);
        
        // edit insert properties
        AtomicReference<Integer> elementCount = new AtomicReference<Integer>();
        String titleKey = (insertAtElement != null) ? "insert-new-pages" : "append-new-pages";
        String title = appSession.getLocalizedString(titleKey);
        boolean isOk = editElements(Collections.<AssetElement>singletonList(templateElement), null, true, title, elementCount);
        // On cancel, the model's asset tree is restored and nothing is added.
        if (!isOk) {
            planningModel.restoreAssetTree();
            return;
        }

        // now let planning model finally create target element(s)
        DataObjectUtil.createDataObjectsRec(templateElement, true);
        // The model receives the insert position, which is null for append, along with the count
        // and updAssets so that it can record the assets it changes.
        List<AssetElement> newElementList = planningModel.addTargetElements(rootAssetRef, insertAtElement, elementCount.get(), updAssets);
        
        // merge the edited template with each new element
        for (AssetElement newElement : newElementList) {
            DataObjectUtil.mergeChangesRec(templateElement, newElement);
        }

        // Saves the clone plus any assets the model added to updAssets while creating elements.
        updateAssets(updAssets, uiAction);
    }
    
}
