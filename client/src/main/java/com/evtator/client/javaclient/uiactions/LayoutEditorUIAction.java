package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layouteditor.LayoutEditorAssetApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.CheckoutReadonlyAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.collection.CollectionSupport;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class LayoutEditorUIAction extends AssetUIAction
{
	public LayoutEditorUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		super(appSession, appWindow, actionXml);
	}	// LayoutEditorUIAction

	/**
	 * Calculate the current state of the action and set "enabled" accordingly.
	 * The action is enabled if:
	 * <ul>
	 * <li>the asset selection is enabled, online, not empty and not locked,</li>
	 * <li>the window is not readonly,</li>
	 * <li>AssetPermissionManager.getPermissionLayoutEditor() for selected assets is true,</li>
	 * <li>no selected asset is a collection and all are in state "available",</li>
	 * <li>each selected asset has a page structure and a master storage item,</li>
	 * <li>and the master mimetype is an InDesign or XPress document</li>
	 * </ul>
	 */
	@Override
	public boolean calculateEnabledState()
	{
		if (	/* there is an asset selection */
			(getAssetSelection() != null)
			/* the source app is online */
			&& getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !isLocked() && !getAssetSelection().isEmpty()
			/* the root is not readonly */
			&& !window.isReadOnly()
			/* user has permission for layout editor for selected assets */
			&& AssetPermissionManager.getPermissionLayoutEditor(getAssetSelection().getAssets())
		)
		{
			// examine assets in selection
			for (AssetRef assetRef : getAssetSelection().getAssets())
			{
				Asset asset = assetRef.getAsset();
				// must not be a collection
				if (CollectionSupport.isCollection(asset))
				{
					return false;
				}
				// asset must be available
				if (asset.getState() != AssetBase.AssetState.AVAILABLE)
				{
					return false;
				}
				// structure must be correct
				AssetElement pageElement = asset.struct().getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL);
				// A page element whose parent index is -1 counts as a broken structure and
				// disables the action.
				if ((pageElement == null) || (pageElement.getParentIdx() == -1))
				{
					return false;
				}
				// storage must be correct
				StorageItem master = asset.struct().getStorageItem("master");
				if (master == null)
				{
					return false;
				}
				// mimetype must be correct
				String mimetype = master.getMimetype();
				// Only InDesign and XPress master files are accepted; any other mimetype disables
				// the action.
				if (!LayoutSupport.isInDesignDocumentMimetype(mimetype)
							&& !LayoutSupport.isXPressDocumentMimetype(mimetype))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}	// calculateEnabledState


	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		logger.finer("uiActionPerformed");
		if (!calculateEnabledState())
		{
			return;
		}
		// Nothing can be checked out without a local folder, so the action returns silently.
		if (!assetManager.existsLocalFolder())
		{
			return;
		}

		UserPreferences userPrefs = appSession.getUserPreferences();
		// A forced run never shows the checkout dialog; otherwise the user preference decides,
		// defaulting to false.
		boolean showDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-check-out-dialog", false);
		Action action;
		ArrayList<AssetRef> checkoutAssets;
		ArrayList<AssetRef> readonlyAssets;
		AssetRef[] assets = getAssetSelection().getAssets();
		LayoutEditorAssetApplication forcedAssetApplication = LayoutEditorAssetApplication.getInstance();
		// first -> split into two groups
		checkoutAssets = new ArrayList<AssetRef>(assets.length);
		readonlyAssets = new ArrayList<AssetRef>(assets.length);

		// Assets with read-only permission are opened read-only; all others are checked out for
		// editing.
		for (AssetRef assetRef : assets)
		{
			if (LayoutEditorAssetApplication.hasPermissionReadonlyOnly(assetRef))
			{
				readonlyAssets.add(assetRef);
			}
			else
			{
				checkoutAssets.add(assetRef);
			}
		}

		// Read-only assets go first; both actions can run for one selection, each with its own
		// progress dialog.
		if (!readonlyAssets.isEmpty())
		{
			assets = readonlyAssets.toArray(new AssetRef[readonlyAssets.size()]);
			action = CheckoutReadonlyAction.createInstance(appSession, assets, showDialog, forcedAssetApplication);
			execAction(action);

		}
		if (!checkoutAssets.isEmpty())
		{
			assets = checkoutAssets.toArray(new AssetRef[checkoutAssets.size()]);
			action = CheckoutAction.createInstance(appSession, assets, showDialog, forcedAssetApplication);
			execAction(action);
		}
	}// uiActionPerformed

	/**
	 * Wires owner window, controller, progress dialog and state listener before execution, the
	 * same way for both checkout kinds.
	 */
	private void execAction(Action action)
	{
		action.setOwner(window);
		action.setActionController(defaultActionController);
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}

}	// LayoutEditorUIAction
