/*
 * Article-editor application whose only added behaviour is a factory that builds an
 * ArticleEditorAssetAction for a session, asset and action id.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.articleeditor.AbstractArticleEditorAssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

public final class ArticleEditorAssetApplication extends AbstractArticleEditorAssetApplication {
    
    public ArticleEditorAssetApplication() {
	}
	
    @Override
    public ArticleEditorAssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
    	// Each call builds a new action bound to this application instance.
    	return new ArticleEditorAssetAction(appSession, this, assetRef, actionID);
    }
}
