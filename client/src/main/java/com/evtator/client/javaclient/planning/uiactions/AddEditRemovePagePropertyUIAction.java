/*
 * Adds, edits or removes one of three string properties on the asset element behind a single
 * selected tile; the @type and @mode attributes of the action XML choose which property and which
 * operation. For sheet markers, the page tile above the selected tile is used instead of the tile
 * itself. The action is enabled only for an online session with a writable target planning,
 * element permission, no update in progress, and exactly one selected tile with an element whose
 * property is empty for add or set for edit and remove. When it runs, the element's XML is taken
 * from a deep copy of its asset. Add and edit open an editor dialog on it, while remove clears the
 * attribute after a confirmation. A confirmed change goes to updateAssets, and cancelling calls
 * restoreAssetTree.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddEditRemovePagePropertyUIAction extends PlanningUIAction {

    private static String TYPE_INSERTION = "insertion";
    private static String TYPE_STICKER = "sticker";
    private static String TYPE_SHEETMARKER = "sheetmarker";
    private static String MODE_ADD = "add";
    private static String MODE_EDIT = "edit";
    private static String MODE_REMOVE = "remove";

    private String type;
    private String mode;

    public AddEditRemovePagePropertyUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Any other value, including null, makes the constructor throw IllegalArgumentException.
        this.type = actionXml.get("@type");
        if (!TYPE_INSERTION.equals(type) && !TYPE_STICKER.equals(type) && !TYPE_SHEETMARKER.equals(type)) {
            throw new IllegalArgumentException("Illegal action type '" + type + "'. Must be either 'insertion', 'sticker' or 'sheetmarker'");
        }
        this.mode = actionXml.get("@mode");
        if (!MODE_ADD.equals(mode) && !MODE_EDIT.equals(mode) && !MODE_REMOVE.equals(mode)) {
            throw new IllegalArgumentException("Illegal action mode '" + mode + "'. Must be either 'add', 'edit', or 'remove'");
        }
        // The initial enabled state is computed once the type and mode are known.
        setEnabled(calculateEnabledState());
    }

    @Override
    public boolean calculateEnabledState() {

        PlanningModel planningModel = planningModelRef.getService();
        boolean isEnabledGeneral =
                appSession.isOnline() &&
                planningModel != null &&
                !planningModel.isReadOnlyPlanning() &&
                planningModel.hasPermissionPlanningElement() &&
                planningModel.isTargetPlanning() &&
                !planningModel.isUpdateInProgess() &&
                tileSelection.size() > 0;
        if (!isEnabledGeneral) {
            return false;
        }
        // The check works on a copy of the array, so the sheet marker walk below replaces entries
        // in the copy.
        Tile[] selection = tileSelection.getTiles().clone();
        if (selection == null || selection.length != 1) return false; // enable action only for single selection
        if (TYPE_SHEETMARKER.equals(type)) {
            for (int ii = 0; ii < selection.length; ii++) {
                // If the parent chain ends without a page tile, the entry becomes null and the
                // check below disables the action.
                while (selection[ii] != null && !selection[ii].isPageTile()) {
                    selection[ii] = selection[ii].getParentTile();
                }
            }
        }

        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == null || selection[i].getElement() == null) {
                return false;
            } else {
                AssetElement selectedElement = selection[i].getElement();
                String property = null;
                // Each type reads its own property: insertion uses getInsertBefore, sticker uses
                // getSticker, and sheetmarker uses getSplitBefore.
                if (type.equals(TYPE_INSERTION)) {
                    property = selectedElement.getInsertBefore();
                } else if (type.equals(TYPE_STICKER)) {
                    property = selectedElement.getSticker();
                } else if (type.equals(TYPE_SHEETMARKER)) {
                    property = selectedElement.getSplitBefore();
                }

                // Add needs the property to be null or empty; edit and remove need it to be
                // non-empty. Example: a sticker value "x" disables add and enables edit.
                if (mode.equals(MODE_ADD) && property != null && property.length() > 0) return false;
                if ((mode.equals(MODE_REMOVE) || mode.equals(MODE_EDIT)) && (property == null || property.length() == 0)) return false;
            }
        }
        return true;
    }

    /**
     * Adds, edits or removes the page property of the selected tiles.
     */
    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }

        Tile[] selection = tileSelection.getTiles();
        if (selection == null || selection.length == 0) {
            return;
        }
        // Unlike the enable check, this walk writes page tiles directly into the array returned by
        // getTiles.
        if (TYPE_SHEETMARKER.equals(type)) {
            for (int ii = 0; ii < selection.length; ii++) {
                while (selection[ii] != null && !selection[ii].isPageTile()) {
                    selection[ii] = selection[ii].getParentTile();
                }
            }
        }

        Set<AssetRef> assetSet = new HashSet<>();
        List<AXml> elementXmls = new ArrayList<>();
        for (int ii = 0; ii < selection.length; ii++) {
            if (selection[ii].getElement() != null) {
                Asset asset = selection[ii].getAsset();
                // The edits are made on a deep copy of the asset, so a cancelled dialog or
                // confirmation leads to restoreAssetTree instead of a store.
                AssetRef assetRef = new AssetRef(asset.cloneDeep());
                assetSet.add(assetRef);
                AssetElement el = selection[ii].getElement();
                if (el != null) {
                    // The element is looked up in the copy by its type and index, so the edits go
                    // into the copied asset. It is marked modified so the change is picked up.
                    AssetElement elem = assetRef.getAsset().struct().getAssetElementByIndex(el.getType(), el.getIdx());
                    elem.setModified(true);
                    elementXmls.add(elem.xml());
                }
            }
        }
        AXml[] elXmls = elementXmls.toArray(new AXml[elementXmls.size()]);

        if (mode.equals(MODE_ADD) || mode.equals(MODE_EDIT)) {
            XMLDialogDescription desc = new XMLDialogDescription();
            // The dialog type is built from the action type, for example
            // "dialog-planning-edit-sticker".
            desc.type = "dialog-planning-edit-" + type;
            desc.content = elXmls;
            desc.owner = window.getWindowComponent();
            // A confirmed dialog saves the copied assets; a cancelled one restores the asset tree.
            if(XmlEditorAppDialog2.showDialog(desc)) {
                updateAssets(assetSet, stateListener);
            } else {
                planningModel.restoreAssetTree();
            }
        } else if (mode.equals(MODE_REMOVE)) {
            // The message key is also built from the type, for example
            // "action-planning-remove-confirm-insertion".
            String msg = appSession.getLocalizedString("action-planning-remove-confirm-" + type);
            String title = appSession.getLocalizedString("confirm");
            boolean confirm = DialogFactory.showConfirmDialog(title, msg, window.getWindowComponent());
            if (confirm) {
                for (int i = 0; i < elXmls.length; i++) {
                    String attr = null;
                    if (type.equals(TYPE_INSERTION)) {
                        attr = "@insert_before";
                    }else if (type.equals(TYPE_STICKER)) {
                        attr = "@sticker";
                    }else if (type.equals(TYPE_SHEETMARKER)) {
                        attr = "@split_before";
                    }
                    // Putting null under the type's attribute name clears the property in each
                    // element XML.
                    elXmls[i].put(attr, null);
                }
                updateAssets(assetSet, stateListener);
            } else {
                planningModel.restoreAssetTree();
            }
        }
    }

}
