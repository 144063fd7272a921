/*
 * Routes local checkout, checkout, readonly checkout, checkin and checkout abort for an article
 * editor asset. Each method first marks the action as metadata only if the asset holds only
 * attributes, and then hands the whole command to the superclass. Otherwise an asset with a parent
 * asset returns at once. A root asset creates one transaction command and runs it with the given
 * cmdState, so repeated calls step through the same command.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.ArrayList;
import java.util.List;

public class ArticleEditorAssetAction extends DefaultAssetAction {
    /**
     * Shared by all five command methods, so whichever method creates it first fixes the command
     * type that later calls on this action execute.
     */
    private ArticleEditorTransactionCommand command;
    /**
     * Only ever moves from false to true, through the OR in each command method.
     */
    private boolean isOnlyMetaData;

    public ArticleEditorAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID) {
        super(appSession, assetApplication, assetRef, actionID);
    }
    
    /**
     * Casts the inherited assetApplication field, so a call fails with ClassCastException unless
     * it is an ArticleEditorAssetApplication.
     */
    public ArticleEditorAssetApplication getApp() {
    	return (ArticleEditorAssetApplication) assetApplication;
    }

    @Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
        // Once an asset counted as metadata only, it stays so for later commands on this action.
        isOnlyMetaData = isOnlyMetaData || assetRef.getAsset().isOnlyAttributes();
        if (isOnlyMetaData) {
        	super.cmdCheckoutLocal(cmdState);
            return;
        }
        
        // Assets with a parent asset are handled by the parent's command, so they do nothing here.
        if (getParentAssetRef() != null) {
            return;
        }

        // The command is created once and reused, so later cmdState calls continue the same
        // command.
        if (command == null) {
            command = new ArticleEditorTACheckoutLocal(this, assetRef);
        }
        command.doExecute(cmdState);
    }

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
        isOnlyMetaData = isOnlyMetaData || assetRef.getAsset().isOnlyAttributes();
        if (isOnlyMetaData) {
        	super.cmdCheckout(cmdState);
            return;
        }
        
        if (getParentAssetRef() != null) {
            return;
        }
        
        if (command == null) {
            command = new ArticleEditorTACheckout(this, assetRef);
        }
        command.doExecute(cmdState);
	}

	@Override
    public void cmdCheckoutReadonly(int cmdState) throws Exception {
		// Logs before the metadata check, so it records every readonly call, including the ones
		// that return early.
		logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        isOnlyMetaData = isOnlyMetaData || assetRef.getAsset().isOnlyAttributes();
        if (isOnlyMetaData) {
        	// Metadata-only readonly checkout uses the readonly checkout of the superclass.
        	super.cmdCheckoutReadonly(cmdState);
            return;
        }
        
        if (getParentAssetRef() != null) {
            return;
        }
        
        if (command == null) {
            command = new ArticleEditorTACheckoutReadonly(this, assetRef);
        }
        command.doExecute(cmdState);
    }

    @Override
	public void cmdCheckin(int cmdState) throws Exception {
        isOnlyMetaData = isOnlyMetaData || assetRef.getAsset().isOnlyAttributes();
        if (isOnlyMetaData) {
        	super.cmdCheckin(cmdState);
            return;
        }
        
        if (getParentAssetRef() != null) {
            return;
        }
        
        if (command == null) {
        	// The asset list is gathered only when the command is first created, so assets checked
        	// out later are not added to an existing checkin command.
        	List<AssetRef> articleAssets = getArticleAssets(assetRef);
            command = new ArticleEditorTACheckin(this, articleAssets);
        }
        command.doExecute(cmdState);
	}
    
    // the root asset plus all checked out assets (currversion -2) checked out inside it
    private List<AssetRef> getArticleAssets(AssetRef rootAsset) {
    	List<AssetRef> allAssets = new ArrayList<AssetRef>();
    	allAssets.add(rootAsset);
    	// Matches against this action's assetRef rather than the rootAsset parameter; both callers
    	// pass assetRef, so the two agree. Transaction assets that fail either test are left out,
    	// and the root always comes first.
    	for (AssetRef asset : getAssetTransaction().getAssetRefList()) {
    		if (asset.getCurrversion() == -2 
    				&& asset.getAsset().getCheckedOutInsideId() == assetRef.getId()) {
    			allAssets.add(asset);
    		}
    	}
    	return allAssets;
    }

	@Override
	public void cmdCheckoutAbort(int cmdState) throws Exception {
        isOnlyMetaData = isOnlyMetaData || assetRef.getAsset().isOnlyAttributes();
        if (isOnlyMetaData) {
        	super.cmdCheckoutAbort(cmdState);
            return;
        }
        
        if (getParentAssetRef() != null) {
            return;
        }
        
        if (command == null) {
        	List<AssetRef> articleAssets = getArticleAssets(assetRef);
            command = new ArticleEditorTAAbort(this, articleAssets);
        }
        command.doExecute(cmdState);
	}
}
