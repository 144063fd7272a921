/*
 * Searches the child assets of one selected asset. calculateEnabledState requires an
 * AbstractWindow, the base class check, and an enabled, online selection of exactly one asset that
 * has child relations. uiActionPerformed repeats the online and single-asset guards, builds a
 * child tree query starting at that asset, optionally recursive, and passes it to
 * showDialogAndExecuteQuery, which AssetQueryParentsUIAction also uses.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.dialogs.AssetQueryDialog4;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetQueryChildrenUIAction extends AssetUIAction {

    /**
     * Read once from the action XML's recursive attribute, defaulting to false; when true, the
     * tree query is marked recursive.
     */
    private boolean recursive;

    public AssetQueryChildrenUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        recursive = actionXml.getBoolean("@recursive", false);
        // Sets the initial enabled state at construction, based on the selection present then.
        setEnabled(calculateEnabledState());
    }

    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
        if (!getAssetSelection().isOnline() || getAssetSelection().getAssets().length != 1) {
            return;
        }
        AssetRef[] assets = getAssetSelection().getAssets();
        AssetRef assetRef = assets[0];
        
        // An asset without child relations yields no query and no dialog.
        if (!assetRef.getAsset().struct().getChildAssetRelIter().exists()) {
            return;
        }
        XMLAssetQuery query = new XMLAssetQuery();
        XMLAssetQueryBase.TreeQuery treeQuery = query.createChildTreeQuery();
        treeQuery.setRecursive(recursive);
        treeQuery.addStartAsset(assetRef.getAsset().getId());
        
        // new-window defaults to false when the attribute is absent.
        boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
        showDialogAndExecuteQuery(query, getAbstractWindow(), openInNewWindow);
    }

    /**
     * Shows the asset search dialog on the query's search XML, with parentWindow as owner. OK
     * closes the dialog and opens the query through AssetQueryWindow4.openNewQuery; Cancel only
     * closes it.
     */
    public static void showDialogAndExecuteQuery(final XMLAssetQuery query, final AbstractWindow parentWindow, final boolean openInNewWindow) {
        AssetQueryDialog4.showDialog("dialog-asset-search", query.getSearchXml(), true, parentWindow, new AbstractWindow.DialogCloseHandler() {
            public void onOk(AbstractWindow dialog) {
                dialog.close();

                AssetQueryWindow4.openNewQuery(query, parentWindow, false);
            }

            public void onCancel(AbstractWindow dialog) {
                dialog.close();
            }
            
        });
    }
    
    /**
     * This action is only enabled if exactly one asset is selected and this asset has child assets.
     * @return true if a single asset was selected and has children, false otherwise
     */
    @Override
    public boolean calculateEnabledState() {
        // Checked before the base class, so an action without an AbstractWindow is disabled
        // outright.
        if (getAbstractWindow() == null)
            return false;

        if (!super.calculateEnabledState()) {
            return false;
        }

        if (getAssetSelection() != null && getAssetSelection().isEnabled() && getAssetSelection().isOnline() && getAssetSelection().getAssets().length == 1) {
            AssetRef[] assets = getAssetSelection().getAssets();
            AssetRef assetRef = assets[0];
            
            return assetRef.getAsset().struct().getChildAssetRelIter().exists();
        }
        return false;
     }

}
