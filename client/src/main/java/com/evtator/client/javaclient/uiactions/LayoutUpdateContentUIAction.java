/*
 * Turns the asset selection into one or more LayoutUpdateContentAction instances and runs each
 * with its own progress dialog. The selection can take three shapes. A single level-0 layout node
 * updates every ACTUAL child relation flagged for update content that has no relation in the
 * parent's -2 version. A single level-1 node whose asset is checked out inside its parent is a
 * document update and uses the parent's -2 version. Any other selection groups level-1 and level-2
 * nodes by consecutive parent, giving one action per group. Holding ALT when triggering switches
 * every created action to alt mode.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.LayoutUpdateContentAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * An action to update the content of placed assets in a layout asset.
 */
@SuppressWarnings("serial")
public class LayoutUpdateContentUIAction extends LayoutUIAction {

    
    public LayoutUpdateContentUIAction(ApplicationSession appSession, AppWindow window, AXml xmlActionDef) {
        super(appSession, window, xmlActionDef, false);
    }

    public void uiActionPerformed(ActionEvent ae) throws UserCancelledException, Exception {
        // The enabled state is checked again at trigger time because the selection may have
        // changed since it was last computed.
        if (!calculateEnabledState()) {
            return;
        }
        logger.finer("uiActionPerformed");

        // prepare the list of assets that should be updated

        AssetRef documentAssetRef = null;
        // In the mixed-selection branch this also serves as the key of the group currently being
        // filled.
        AssetRef parentAssetRef = null;
        List<AssetRef> refs = new ArrayList<>();
        List<LayoutUpdateContentAction> actions = new ArrayList<>();

        // determine whether it is the update content for a layout, a document update or for single selected assets
        AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();
        if (selectedNodes.length == 0) {
            return;
        }
        // A single level-0 node is the layout itself, and its direct children are the candidates.
        if (selectedNodes.length == 1 && selectedNodes[0].getLevel() == 0) { // layout
            parentAssetRef = selectedNodes[0].getAsset();
            for (var relation : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                // A child is kept only if it is flagged for update content and the parent has no
                // ACTUAL relation to it in version -2.
                if (relation.isHasUpdateContent()
                        && parentAssetRef.getAsset().struct().getChildAssetRel(relation.getChildAsset(), -2, AssetTyping.AssetRelType.ACTUAL) == null) {
                    refs.add(AssetFactory.createTempAsset(  
                            parentAssetRef.getAsset().getDBName(), relation.getChildAsset(), -1, 0));
                }
            }
        } else if (selectedNodes.length == 1 && selectedNodes[0].getLevel() == 1 && (selectedNodes[0].getAsset().getAsset().getCheckedOutInsideId() == selectedNodes[0].getParentAsset().getId())) {
            // special case document update
            AssetSelectionNode selectedNode = selectedNodes[0];
            // The document-update case: the grandparent node's asset becomes the document, and the
            // selected asset becomes the parent whose children are updated.
            documentAssetRef = selectedNode.getParentAsset();
            parentAssetRef = selectedNode.getAsset();
            // If the selected version is not -2, the -2 version is fetched from the cache.
            // Check.notNull fails with a "not checked out" message when that version is absent.
            if (parentAssetRef.getCurrversion() != -2) {
                parentAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(parentAssetRef.getId(), 0, -2));
                Check.notNull(parentAssetRef, "Parent asset is not checked out: {0}", selectedNode.getAsset());
            }
            for (var relation : parentAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                // Only relations recorded against parent version -2 are taken.
                if (relation.isHasUpdateContent() && relation.getParentCurrversion() == -2) {
                    refs.add(AssetFactory.createTempAsset(parentAssetRef.getAsset().getDBName(), relation.getChildAsset(), -1, 0));
                }
            }
        } else {
            // Groups break only between neighbouring nodes. For example, the order A1, A2 (parent
            // P), B1 (parent Q), A3 (parent P) yields three actions: [A1, A2] for P, [B1] for Q
            // and [A3] for P.
            for (int i = 0; i < selectedNodes.length; i++) {
                AssetSelectionNode selectedNode = selectedNodes[i];
                AssetRef candidate = null;
                // The previous parent is saved before the switch overwrites it, so that a finished
                // group can be flushed with the parent it belongs to.
                AssetRef prevParentAssetRef = parentAssetRef;
                switch (selectedNode.getLevel()) {
                case 1:
                    parentAssetRef = selectedNode.getParentAsset();
                    candidate = selectedNode.getAsset();
                    break;
                case 2:
                    // For level 2, the grandparent is the document.
                    documentAssetRef = selectedNode.getParent().getParentAsset();
                    parentAssetRef = selectedNode.getParentAsset();
                    candidate = selectedNode.getAsset();
                    break;
                default:
                    // Only levels 1 and 2 are accepted here, so a level-0 node in a
                    // multi-selection throws.
                    throw new LayoutRTException("LayoutUpdateContentUIAction.10", "level of selected row out of range: {0}", selectedNode.getLevel());
                }
                // A change of parent closes the current group of refs.
                if (!refs.isEmpty() && prevParentAssetRef.getId() != parentAssetRef.getId()) {
                    // refs is non-empty only after an earlier iteration has set a parent, so
                    // prevParentAssetRef is non-null here.
                    actions.add(createUpdateAction(ae, documentAssetRef, prevParentAssetRef, refs));
                    refs.clear();
                }

                // The -2 lookup keeps the same asset id, so the id-based group comparison above
                // still matches on the next iteration.
                if (parentAssetRef.getCurrversion() != -2) {
                    parentAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(parentAssetRef.getId(), 0, -2));
                    Check.notNull(parentAssetRef, "Parent asset is not checked out: {0}", selectedNode.getParentAsset());
                }

                // The relation is looked up in the resolved parent. A candidate with no relation
                // there is skipped without any message.
                ChildAssetRel relation = parentAssetRef.getAsset().struct().getChildAssetRel(candidate.getAsset(),
                        AssetTyping.AssetRelType.ACTUAL);
                if (relation != null) { // otherwise no related old asset
                    // The temp ref takes its database name from the candidate, not from the
                    // parent.
                    refs.add(AssetFactory.createTempAsset(candidate.getAsset().getDBName(), candidate.getAsset().getId(), -1, 0));
                }
            }
        }

        // Flushes the last group. In the two single-node branches this is the only action that
        // gets created.
        if (!refs.isEmpty()) {
            actions.add(createUpdateAction(ae, documentAssetRef, parentAssetRef, refs));
        }

        // With a mixed selection, each group of refs goes into its own parent.
        for (LayoutUpdateContentAction uca : actions) {
            // Actions run in list order, and each one gets a separate progress dialog titled with
            // its description.
            Progress progress = AbstractUIApplication.getUIInstance().getProgressDialog(window, uca.getDescription(), uca, false);
            ActionManager.execute(uca, progress, defaultActionStateListener);
        }
    }

    private LayoutUpdateContentAction createUpdateAction(ActionEvent ae, AssetRef documentAssetRef, AssetRef parentAssetRef, List<AssetRef> refs) {
        AssetRef[] modifyAssetRefs = new AssetRef[refs.size()];
        // toArray copies the elements into the array, so clearing refs afterwards for the next
        // group leaves this action's input intact.
        refs.toArray(modifyAssetRefs);

        // layout update content
        LayoutUpdateContentAction uca = new LayoutUpdateContentAction(appSession, layoutApplication, documentAssetRef, parentAssetRef, modifyAssetRefs);
        uca.setOwner(window);
        uca.setActionController(defaultActionController);

        // allow more than one version of the asset to be checked out - if the ALT key is pressed
        if ((ae.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK) {
            uca.setUpdateContentAltMode(true);
        }
        return uca;
    }

    /**
     * Requires an enabled, online and non-empty asset selection, an online application that is not
     * locked, and the permission manager's approval for the whole selection.
     */
    protected boolean calculateEnabledStateSub() {
    	if (!(getAssetSelection().isEnabled() && getAssetSelection().isOnline())) return false;
    	if (!getAssetSelection().isEmpty() && layoutApplication.isOnline() && !isLocked()) 
    		return permissionManager.isAllowedToUpdateContentOfAssets(getAssetSelection());
    	return false;
    }



}
