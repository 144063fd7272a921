/*
 * Aborts an article editor checkout as a transaction command whose execute is called with a step
 * number. Step 0 disables any open editor window for the root asset during the transaction, and
 * step 3 sets the asset manager command "checkout-abort". Step 6 force-closes the editor window
 * and removes the local folder of every temporary asset ref, and step 7 hands the transaction to
 * checkoutAbortRollback. Other step numbers do nothing.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;

import java.util.List;

public class ArticleEditorTAAbort extends ArticleEditorTransactionCommand {

    public ArticleEditorTAAbort(AssetAction assetAction, List<AssetRef> tempAssetRefs) {
        super(assetAction, tempAssetRefs);
    }
    
    @Override
    public void execute(int cmdState) throws Exception {
        ArticleEditorService articleEditorService = getArticleEditorService();
        AssetRef assetRef = getRootAssetRef();
        switch (cmdState) {
        case 0:
            AbstractWindow windowInst = ArticleEditorWindow.findOpenInstance(assetRef);
            if (windowInst != null) {
                windowInst.disableWindowDuringAction(getAssetTransaction());
            }
            break;
        case 3:
            setAssetManagerCmds("checkout-abort");
            break;
        case 6:
            // The service may be absent; the local folders are removed regardless.
            if (articleEditorService != null) {
                articleEditorService.closeWindow(true);
            }
            for (AssetRef inst : tempAssetRefs) {
                assetManager.removeLocalAssetFolder(inst.getAsset());
            }
            break;
        case 7:
            if (articleEditorService != null) {
                articleEditorService.checkoutAbortRollback(getAssetTransaction(), tempAssetRefs);
            }
            break;
        }
    }
    
}
