package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.WindowRegistry;

import java.util.List;
import java.util.logging.Logger;

/**
 * Definition for an AssetTransaction. Concrete command classes handle the handling of
 * the specific assets and the specific states of the asset-transaction.
 * <p>
 * A user-initiated article-editor transaction handles one content item. Content items
 * are like normal assets but are mapped to an internal data structure: an XML stream
 * with format-specific data. Normal assets are handled as DataObject tree, which is
 * the same tree that is used as backing store for the Java Swing components. The mapping
 * of the content item to the DataObject creates a temporary asset, which is handled
 * in the asset transaction. All user-initiated modifications are done at the temporary
 * asset. Asset manager functions are executed at the checked-out `real' assets, but not
 * at the temporary assets (since modifications at temporary assets have already been done
 * via the DataObject). The user-modified DataObject is mapped back to the content asset
 * at AbstractContent.saveData().
 *
 */
public abstract class ArticleEditorTransactionCommand {

	/**
	 * Non-static logger (logging per Java class).
	 */
	protected final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * The session for the stand-alone article editor or Workflow manager.
	 */
	protected final ApplicationSession appSession = ApplicationSession.getSession();

	/**
	 * Abstraction for an Article Editor instance.
	 */
	protected final AssetAction assetAction;

	/**
	 * All assets involved in the transaction. The first item is the root asset, which
	 * is supposed to be an XML asset or an archived XML asset. Other items are either
	 * temporary element assets or checked-out `true' assets, but not both.
	 */
	protected final List<AssetRef> tempAssetRefs;

	/**
	 * Concrete object of the asset manager, either stand-alone or Workflow manager.
	 */
	protected final AssetManager assetManager;


	/**
	 * Constructor..
	 *
	 * @param assetAction action containing this Transaction
	 * @param tempAssetRefs Temp assets (normal assets or XML tree items)
	 */
	protected ArticleEditorTransactionCommand(AssetAction assetAction, List<AssetRef> tempAssetRefs) {
		// Reads the global application instance, so construction needs an initialised UI
		// application.
		this.assetManager = AbstractUIApplication.getInstance().getAssetManager();
		this.assetAction = assetAction;
		this.tempAssetRefs = tempAssetRefs;
	}


	/**
	 * Interface between this object and an AssetTransaction.
	 *
	 * @param cmdState Asset transaction state
	 * @throws Exception
	 */
	public void doExecute(int cmdState) throws Exception {
		execute(cmdState);
	}

	/**
	 * Perform the required operation for the corresponding transaction state. This
	 * includes
	 * <ul>
	 * <li>Asset manager functions, like check-out
	 * <li>Creating/checking temp assets
	 * <li>Setting the manager command in the temp assets
	 * </ul>
	 *
	 * @param cmdState Asset transaction state
	 * @throws Exception
	 */
	protected abstract void execute(int cmdState) throws Exception;


	/**
	 * Assets must be modified in the asset transaction.
	 *
	 * @return Common abstraction for the root asset
	 */
	public final AssetRef getRootAssetRef() {
		// Throws when tempAssetRefs is empty; subclasses always put the root first.
		return tempAssetRefs.get(0);
	}


	/**
	 * Get the app-specific subclass of the asset application.
	 *
	 * @return see method
	 */
	protected ArticleEditorAssetApplication getApp() {
		// The cast fails unless the action belongs to an ArticleEditorAssetApplication.
		return (ArticleEditorAssetApplication)assetAction.getAssetApplication();
	}


	/**
	 * Get the transaction associated with our application action.
	 *
	 * @return Asset transaction to use
	 */
	protected AssetTransaction getAssetTransaction() {
		return assetAction.getAssetTransaction();
	}


	/**
	 * See whether an article-editor service for the current root asset has already been
	 * opened.
	 *
	 * @return Article-editor-service from the service framework (not a real service) or null
	 */
	protected ArticleEditorService getArticleEditorService() {
		long assetId = getRootAssetRef().getId();

		for (ArticleEditorWindow win : WindowRegistry.getWindows(ArticleEditorWindow.class)) {
			ArticleEditorService service = win.getService(ArticleEditorService.class);
			ArticleEditorComponent articleEditorComponent = win.getDockableComponentsController().getComponentByClass(ArticleEditorComponent.class);
            // A window without an ArticleEditorComponent counts as writable.
            boolean isReadOnly = articleEditorComponent == null ? false : articleEditorComponent.isReadonly();
			// Read-only windows are skipped, so they never stand in for the editing service.
			if (service != null && service.getRootAssetId() == assetId && !isReadOnly) {
				return service;
			}
		}
		return null;
	}


	/**
	 * Set the asset manager command for a list of asset refs.
	 *
	 * @param cmd see method
	 */
	protected void setAssetManagerCmds(String cmd) {
		for (AssetRef assetRef : tempAssetRefs) {
			assetRef.setAssetManagerCmd(cmd);
		}
	}
}
