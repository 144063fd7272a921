package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.LayoutDetachAssetAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;


/**
 * This UI action starts the Action to disconnect the assets which are
 * currently selected in the asset selection. If no asset is selected,
 * this action is disabled.
 */
public class LayoutDisconnectAssetUIAction extends LayoutUIAction
{
	private final boolean keepContent;
	private final boolean delete;


	public LayoutDisconnectAssetUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		super(appSession, appWindow, actionXml, true);
		// Both flags are read as attributes of the action XML and stay fixed for the lifetime of
		// the action.
		keepContent = actionXml.getBoolean("@keep-content");
		delete = actionXml.getBoolean("@delete");
	}	// LayoutDisconnectAssetUIAction

	@Override
	public void uiActionPerformed(ActionEvent ae)
	{
		logger.info("uiActionPerformed (keepContent=" + keepContent + ", delete=" + delete + ")");

		if (!calculateEnabledState())
		{
			return;
		}

		// determine selected asset & selected asset in layout document
		AssetRef docAssetRef = null;
		// Only the first node's level decides the mode; all selected assets are still handed over
		// as assetRefs.
		AssetSelectionNode[] nodes = getAssetSelection().getSelectedNodes();
		AssetRef[] assetRefs = getAssetSelection().getAssets();

		if (nodes.length == 0)
		{
			return;
		}

		AssetRef dissolveAssetRef;

		// Level 1 rows are top-level assets, so docAssetRef stays null; level 2 rows are children,
		// so the document is the parent's parent asset.
		switch (nodes[0].getLevel())
		{
			case 1:
				// asset is in the highest level: it is the parent asset
				dissolveAssetRef = nodes[0].getParentAsset();
				break;
			case 2:
				// asset(s) are in the lowest level: they are the children
				docAssetRef = nodes[0].getParent().getParentAsset();
				dissolveAssetRef = nodes[0].getParentAsset();
				break;
			default:
				// Any other level is a state the action cannot handle, so it fails instead of
				// guessing a document.
				throw new LayoutRTException("LayoutDisconnectAssetUIAction.10", "row with level {0} selected", nodes[0].getLevel());
		}

		// start the action
		LayoutDetachAssetAction action = new LayoutDetachAssetAction(appSession, layoutApplication, docAssetRef, dissolveAssetRef, assetRefs, null, keepContent, delete, !isForce());
		action.setOwner(window);
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}	// uiActionPerformed

	/**
	 * Calculate the current state of the action and set "enabled" accordingly.
	 */
	@Override
	protected boolean calculateEnabledStateSub()
	{
		// isLocked() is tested here because this class overrides only the sub-check and relies on
		// the selection state.
		if (!getAssetSelection().isEnabled() || !getAssetSelection().isOnline() ||
				getAssetSelection().isEmpty() ||
				!layoutApplication.isOnline() ||
				isLocked())
		{
			return false;
		}
		if (keepContent && !layoutApplication.isDissolveOptionEnabled())
			return false;
		if (!keepContent && !layoutApplication.isDetachOptionEnabled())
			return false;
		if (!permissionManager.isAllowedToDisconnectAssets(getAssetSelection(), keepContent))
		{
			return false;
		}
		// With delete set, the user also needs the right to propose deletion for every selected
		// asset.
		if (delete && !AssetPermissionManager.getPermissionDeletionPropose(getAssetSelection().getAssets()))
		{
			return false;
		}
		return true;
	}	// calculateEnabledStateSub

}	// LayoutDisconnectAssetUIAction
