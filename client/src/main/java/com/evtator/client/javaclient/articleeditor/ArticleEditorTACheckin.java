/*
 * Checks the article editor's assets in as a transaction command driven by step numbers passed to
 * execute. Step 0 validates the document and disables the open editor window. Steps 2, 3 and 5
 * forward the transaction to the service's prepare, data and pre-commit hooks. Step 6 keeps or
 * removes the local copies and calls the post-commit hook, and step 7 calls the rollback hook.
 * Each service call is skipped when no service is available.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractWindow;

import java.util.List;

public class ArticleEditorTACheckin extends ArticleEditorTransactionCommand {
    
    public ArticleEditorTACheckin(AssetAction assetAction, List<AssetRef> tempAssetRefs) {
        super(assetAction, tempAssetRefs);
    }
    
    @Override
    public void execute(int cmdState) throws Exception {
        AssetRef assetRef = getRootAssetRef();
        // Computed on every step; true when the asset is flagged keep-open or its current version
        // is -2, and passed to the data, pre-commit and post-commit hooks.
        boolean keepOpen = assetRef.getAsset().isKeepOpen() || assetRef.getCurrversion() == -2;
        ArticleEditorService articleEditorService = getArticleEditorService();
        switch (cmdState) {
        case 0:
            if (articleEditorService != null && !articleEditorService.validateDocument(assetRef)) {
                // A failed validation ends the check-in with UserCancelledException before the
                // window is disabled.
                throw new UserCancelledException(false);
            }
            AbstractWindow windowInst = ArticleEditorWindow.findOpenInstance(assetRef);
            if (windowInst != null) {
                windowInst.disableWindowDuringAction(getAssetTransaction());
            }
            break;
        case 2:
            if (articleEditorService != null) {
                articleEditorService.prepareCheckIn(getAssetTransaction(), tempAssetRefs);
            }
            break;
        case 3:
            if (articleEditorService != null) {
                articleEditorService.checkInData(getAssetTransaction(), tempAssetRefs, keepOpen);
            }
            setAssetManagerCmds("checkin");
            break;
        case 5:
            if (articleEditorService != null) {
                articleEditorService.checkInPreCommit(getAssetTransaction(), tempAssetRefs, keepOpen);
            }
            break;
        case 6:
            // With keepOpen each local info file is rewritten; otherwise each local asset folder
            // is deleted.
            for (AssetRef inst : tempAssetRefs) {
                if (keepOpen) {
                    assetManager.writeLocalInfoFile(inst);
                } else {
                    assetManager.removeLocalAssetFolder(inst.getAsset());
                }
            }
            if (articleEditorService != null) {
                articleEditorService.checkInPostCommit(getAssetTransaction(), tempAssetRefs, keepOpen);
            }
            break;
        case 7:
            if (articleEditorService != null) {
                articleEditorService.checkInRollback(getAssetTransaction(), tempAssetRefs);
            }
            break;
        }
    }

}
