/*
 * Searches the parent assets of one selected asset, mirroring the children action. It builds a
 * parent tree query starting at that asset, optionally recursive, and shows it through
 * AssetQueryChildrenUIAction.showDialogAndExecuteQuery. It is enabled only for an enabled, online
 * selection of exactly one asset with parent relations.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetQueryParentsUIAction extends AssetUIAction {

    private boolean recursive;

    public AssetQueryParentsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        recursive = actionXml.getBoolean("@recursive", false);
        // Starts disabled rather than computing the state here, so the action stays off until the
        // enabled state is recalculated.
        setEnabled(false);
    }

    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
        // Repeats the single-asset and online conditions of calculateEnabledState, so a trigger on
        // any other selection returns without a dialog.
        if (!getAssetSelection().isOnline() || getAssetSelection().getAssets().length != 1) {
            return;
        }
        
        AssetRef[] assets = getAssetSelection().getAssets();
        AssetRef assetRef = assets[0];
        if (!assetRef.getAsset().struct().getParentAssetRelIter().exists()) {
            return;
        }
        XMLAssetQuery query = new XMLAssetQuery();
        XMLAssetQueryBase.TreeQuery treeQuery = query.createParentTreeQuery();
        treeQuery.setRecursive(recursive);
        treeQuery.addStartAsset(assetRef.getAsset().getId());
        
        boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
        AssetQueryChildrenUIAction.showDialogAndExecuteQuery(query, getAbstractWindow(), openInNewWindow);
    }

    @Override
    public boolean calculateEnabledState() {
        // Unlike the children action, this check neither calls the base class nor requires an
        // AbstractWindow.
        if (getAssetSelection() != null && getAssetSelection().isEnabled() && getAssetSelection().isOnline() && getAssetSelection().getAssets().length == 1) {
            AssetRef[] assets = getAssetSelection().getAssets();
            AssetRef assetRef = assets[0];
            return assetRef.getAsset().struct().getParentAssetRelIter().exists();
        }
        return false;
     }

}
