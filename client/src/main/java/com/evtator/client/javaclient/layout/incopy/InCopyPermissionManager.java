package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutPermissionManager;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetTyping;

/**
 * Representation of the InCopy permission manager. The permission manager decides which actions on a layout are
 * allowed depending on the current selection or other context.
 * <p>
 * It is used to deactivate the actions which are not allowed in the context of InCopy.
 */
final class InCopyPermissionManager extends LayoutPermissionManager {
	/**
	 * Creates a new InCopy permission manager.
	 *
	 * @param layoutApplication the incopy application for this permission manager
	 */
	InCopyPermissionManager(LayoutApplication layoutApplication) {
		super(layoutApplication);
	}

	//
	// Menu actions
	//

	@Override public boolean isAllowedToCheckoutInsideAllChildAssets(AssetSelection assetSelection) {
		// Not supported
		return false;
	}

	//
	// Boxes
	//

	@Override public boolean isAllowedToCreateNewFrameAsset() {
		// Not supported
		return false;
	}

	@Override
	public boolean isAllowedToCreateNewTextAsset() {
		return true;
	}

	@Override public boolean isAllowedToCreateNewSubTextAsset() {
		// Not supported
		return false;
	}

	@Override public boolean isAllowedToCreateNewAd() {
		// Not supported
		return false;
	}

	@Override public boolean isAllowedToCreateNewLayout() {
		// Not supported
		return false;
	}

	@Override public boolean isAllowedToCreateNewSubFrameAsset() {
		// Not supported
		return false;
	}

	@Override
	public boolean isAllowedToDisconnectAssets(AssetSelection assetSelection, boolean keepContent) {
		// Disconnecting while keeping content is never allowed here; only plain disconnect is
		// checked.
		if (keepContent) {
			return false;
		}

		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		// An empty selection is rejected; without this the loop below would allow it.
		if (selectedNodes.length == 0) {
			// No node selected
			return false;
		}

		// All selected nodes must pass; one failing node rejects the whole selection.
		for (int i = 0; i < selectedNodes.length; i++) {
			if (!isAllowedToDisconnectAsset(selectedNodes[i])) {
				return false;
			}
		}

		return true; // Otherwise all is allowed
	}

	private boolean isAllowedToDisconnectAsset(AssetSelectionNode node) {
		// Only direct children of the document (level 1) may be disconnected.
		if (node.getLevel() != 1) {
			return false;
		}

		AssetRef assetRef = node.getAsset();
		AssetRef parentAssetRef = node.getParentAsset();

		// Check if an actual parent asset rel exists
		if (assetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL) == null) {
			return false;
		}

		// Check if we may detach this child asset from it's parent
		if (!AssetPermissionManager.getPermissionDetach(parentAssetRef, new AssetRef[] { assetRef })) {
			return false;
		}

		return true; // Otherwise
	}

	//
	// Frames
	//

	@Override
	public boolean isAllowedToUpdateGeometryOfAssets(AssetSelection assetSelection) {
		return false; // not supported
	}

	@Override public boolean isAllowedToSelectFrame(AssetSelection assetSelection) {
		// Exactly one node must be selected; both zero and several are rejected.
		if (assetSelection.size() != 1) {
			return false; // can only select a single frame
		}
		AssetSelectionNode assetNode = assetSelection.getSelectedNodes()[0];
		// A node without parent is the document itself and is always selectable, skipping the
		// superclass checks.
		if (assetNode.getParent() == null) {
			return true; // this is the document itself, can be selected
		}
		return super.isAllowedToSelectFrame(assetSelection);
	}

} // class InCopyPermissionManager
