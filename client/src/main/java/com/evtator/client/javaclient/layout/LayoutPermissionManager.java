package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectIterable;

import java.util.List;

/**
 * Handles permission for layout client for a {@link LayoutApplication}.
 * If functionality depends on permissions (Check-In, Creating new assets) they can determine if the action is allowed.
 * (Typically used to show/hide and enable/disable actions i.e. GUI-Buttons, menu items...)
 */
public class LayoutPermissionManager {
	protected AssetManager assetManager;
	protected LayoutApplication layoutApplication;

	protected LayoutPermissionManager(LayoutApplication layoutApplication) {
		// The asset manager is taken from the global application instance and cast, so the
		// instance must provide an AssetManager before this object is built.
		assetManager = (AssetManager)AbstractApplication.getInstance().getAssetManager();
		this.layoutApplication = layoutApplication;
	}

	//
	// Assets
	//

	/**
	 * Returns whether the user has right to update the geometry (i.e. page size or slug area) of the assets.
	 * @param	assetSelection	selected assets
	 * @return	true if the user has right to update the geometry (i.e. page size, slug area) of all selected assets or
	 *			assets with parent/child variant, otherwise false.
	 */
	public boolean isAllowedToUpdateGeometryOfAssets(AssetSelection assetSelection) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		// Exactly one top-level node is required. Any multi-selection or nested node yields false,
		// even though the javadoc speaks of all selected assets.
		if (selectedNodes.length != 1) {
			return false;
		}
		AssetSelectionNode node = selectedNodes[0];
		if (node.getParent() != null) {
			return false;
		}
		Asset asset = node.getAsset().getAsset();
		// The right may come from the asset itself, from its parent variant, or from its child
		// target.
		return asset.isHasUpdateGeometry() || AssetUtil.hasUpdateGeometryParentVariant(asset) || AssetUtil.hasUpdateGeometryChildTarget(asset);
	}

	/**
	 * Returns whether the user has right to update the content of the assets.
	 * @param	assetSelection	selected assets
	 * @return	true if the user has right to update the content of all selected assets, otherwise false.
	 */
	public boolean isAllowedToUpdateContentOfAssets(AssetSelection assetSelection) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		if (selectedNodes.length == 0) {
			return false;
		}
		// The parent and level of the first node are the reference: every node must share its
		// level, and at level 2 also its parent, so a mixed selection is refused.
		AssetRef firstParentAssetRef = selectedNodes[0].getParentAsset();
		int firstLevel = selectedNodes[0].getLevel();
		// Every node must pass, so a single refused node makes the whole selection refused. The
		// count is passed on because concurrent-edit mode at level 1 allows only a one-node
		// selection.
		for (int i = 0; i < selectedNodes.length; i++) {
			if(!this.isAllowedToUpdateContentOfAsset(firstLevel, selectedNodes[i], firstParentAssetRef, selectedNodes.length)) {
				return false;
			}
		}
		return true;
	}

	private boolean isAllowedToUpdateContentOfAsset(int firstLevel, AssetSelectionNode selectedNode, AssetRef firstParentAssetRef, int countSelected) {
		int thisLevel = selectedNode.getLevel();
		if (firstLevel != thisLevel) {
			return false;
		}

		// Level 0 is the document itself, level 1 an asset placed in it, and level 2 a child of a
		// placed asset. Any deeper level is refused.
		switch(thisLevel) {
		case 0:
			{
				// asset in selection
				AssetRef documentAssetRef = selectedNode.getAsset();
				if (layoutApplication.isBookAsset(documentAssetRef)) {
					return false;
				}
				if (!AssetUtil.hasUpdateContent(documentAssetRef.getAsset())) {
					return false;
				}
			}
			break;
		case 1:
			{
				// placed asset with document
				AssetRef documentAssetRef = selectedNode.getParentAsset();
				if (layoutApplication.isBookAsset(documentAssetRef)) {
					return false;
				}
				AssetRef assetRef = selectedNode.getAsset();
				ParentAssetRel assetRel = assetRef.getAsset().struct().getParentAssetRel(documentAssetRef.getAsset(), AssetRelType.ACTUAL);
				if (assetRel == null) {
					return false;
				}
				// When the placed asset is checked out inside this very document, the
				// document-level relation flag is ignored and the asset's own update right
				// decides, but only if exactly one node is selected; otherwise the relation's
				// update-content flag decides.
				if (assetRef.getAsset().getCheckedOutInsideId() == documentAssetRef.getAsset().getId()) {
					// concurrent editing of placed assets
					if (countSelected != 1 || !AssetUtil.hasUpdateContent(assetRef.getAsset())) {
						return false;
					}
				}
				else {
					if (!assetRel.isHasUpdateContent()) {
						return false;
					}
				}
			}
			break;
		case 2:
			{
				// placed asset with parent asset
				AssetRef documentAssetRef = selectedNode.getParent().getParentAsset(); // root asset
				if (layoutApplication.isBookAsset(documentAssetRef)) {
					return false;
				}
				AssetRef parentAssetRef = selectedNode.getParentAsset();
				AssetRef assetRef = selectedNode.getAsset();
				if (!firstParentAssetRef.equals(parentAssetRef)) {
					// assets with different parent
					return false;
				}
				// Content of a nested child can be changed only while its parent is checked out
				// inside the root document.
				if (!assetManager.isCheckedoutInside(documentAssetRef, parentAssetRef)) {
					// parent asset must be checked out inside
					return false;
				}
				ParentAssetRel assetRel = assetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.ACTUAL);
				if (assetRel == null) {
					return false;
				}
				if (!assetRel.isHasUpdateContent()) {
					return false;
				}
			}
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the user is allowed to place all selected child assets of the selected asset.
	 * @param	assetSelection	Selected asset as document.
	 * @return	<code>true</code> if the user is allowed to place all selected child assets of the selected asset,
	 * 			otherwise <code>false</code>.
	 */
	public boolean isAllowedToPlaceContentOfAssetsAgain(AssetSelection assetSelection) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		if (selectedNodes.length == 0) {
			return false;
		}
		AssetRef firstParentAssetRef = selectedNodes[0].getParentAsset();
		int firstLevel = selectedNodes[0].getLevel();
		for (int i = 0; i < selectedNodes.length; i++) {
			if(!this.isAllowedToPlaceContentOfAssetAgain(firstLevel, selectedNodes[i], firstParentAssetRef)) {
				return false;
			}
		}
		return true;
	}

	private boolean isAllowedToPlaceContentOfAssetAgain(int firstLevel, AssetSelectionNode selectedNode, AssetRef firstParentAssetRef) {
		int thisLevel = selectedNode.getLevel();
		if (firstLevel != thisLevel) {
			return false;
		}

		switch(thisLevel) {
		case 1:
			{
				// placed asset with document
				AssetRef documentAssetRef = selectedNode.getParentAsset();
				if (layoutApplication.isBookAsset(documentAssetRef)) {
					return false;
				}

				AssetRef assetRef = selectedNode.getAsset();
				ParentAssetRel assetRel = assetRef.getAsset().struct().getParentAssetRel(documentAssetRef.getAsset(), AssetRelType.ACTUAL);
				if (assetRel == null) {
					return false;
				}
				// A placed asset checked out inside this document is in concurrent-editing mode,
				// and placing it again is refused in that state, unlike content update, which
				// allows it for a single selection.
				if (assetRef.getAsset().getCheckedOutInsideId() == documentAssetRef.getAsset().getId()) {
					// not in concurrent-editing mode of placed assets
					return false;
				}
			}
			break;
		case 2:
			{
				// placed asset with parent asset
				AssetRef documentAssetRef = selectedNode.getParent().getParentAsset(); // root asset
				if (layoutApplication.isBookAsset(documentAssetRef)) {
					return false;
				}
				AssetRef parentAssetRef = selectedNode.getParentAsset();
				AssetRef assetRef = selectedNode.getAsset();
				if (!firstParentAssetRef.equals(parentAssetRef)) {
					// assets with different parent
					return false;
				}
				if (!assetManager.isCheckedoutInside(documentAssetRef, parentAssetRef)) {
					// parent asset must be checked out inside
					return false;
				}
				ParentAssetRel assetRel = assetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.ACTUAL);
				if (assetRel == null) {
					return false;
				}
			}
			break;
		default:
			// Any level other than 1 or 2 is rejected, so a document asset itself (level 0) can
			// never be placed again; only its placed children or grandchildren qualify.
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the user is allowed to place all unselected child assets of the selected asset.
	 * @param	assetSelection	Selected asset as document.
	 * @return	<code>true</code> if the user is allowed to place all unselected child assets of the selected asset,
	 * 			otherwise <code>false</code>.
	 */
	public boolean isAllowedToPlaceContentOfAllChildAssetsAgain(AssetSelection assetSelection) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		if (selectedNodes.length != 1 || selectedNodes[0].getLevel() != 0) {
			return false;
		}

		// document asset in selection
		AssetRef documentAssetRef = selectedNodes[0].getAsset();
		if (layoutApplication.isBookAsset(documentAssetRef)) {
			return false;
		}

		// at least one child asset outside available
		if(!documentAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).exists()) {
			return false;
		}
		// collect those child assets which are inside concurrent-editing mode (those are not relevant, must be filtered out)
		ListSet<Long> insideCheckedoutSet = new ListSet<>();
		for(ChildAssetElementRel childElemRel: documentAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
			// A child version of -2 marks an element relation whose child is checked out inside
			// the document; such children are collected here so they do not count as placeable
			// below.
			if(childElemRel.getChildCurrversion() == -2) {
				// asset is inside concurrent-editing mode
				insideCheckedoutSet.add(childElemRel.getChildAsset());
			}
		}
		// Returns true as soon as one actual child relation points to an asset outside the
		// collected set; if every child is checked out inside, nothing is left to place and the
		// result is false.
		for(ChildAssetRel childRel: documentAssetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
			if (!insideCheckedoutSet.contains(childRel.getChildAsset())) {
				// at least one child asset available
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the user is allowed to disconnect selected assets from a document or book.
	 * If the given parameter is <code>true</code> the user can disconnect only assets in document context, in
	 * book context it is always <code>false</code>.
	 * @param	assetSelection	Selected child assets to remove
	 * @param	keepContent	Whether the content should be kept (only useful for child document assets)
	 * @return	<code>true</code> if assets can be disconnected, otherwise <code>false</code>.
	 */
	public boolean isAllowedToDisconnectAssets(AssetSelection assetSelection, boolean keepContent) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		if (selectedNodes.length == 0) {
			return false;
		}
		for (int i = 0; i < selectedNodes.length; i++) {
			if(!this.isAllowedToDisconnectAsset(selectedNodes[i], keepContent)) {
				return false;
			}
		}
		return true;
	}

	private boolean isAllowedToDisconnectAsset(AssetSelectionNode node, boolean keepContent) {
		AssetRef assetRef;
		AssetRef parentAssetRef;
		AssetRef rootAssetRef = null;

		int level = node.getLevel();
		switch(level) {
		case 1:		// placed asset
			assetRef = node.getAsset();
			parentAssetRef = node.getParentAsset();
			if (layoutApplication.isBookAsset(parentAssetRef)) {
				// Book parents take a separate path: disconnecting with keepContent is never
				// allowed, and the book detach right decides otherwise. The later checks are
				// skipped for this case.
				return !keepContent && isAllowedToDisconnectAssetFromBook(parentAssetRef, assetRef);
			}
			break;
		case 2:		// child asset of placed asset
			assetRef = node.getAsset();
			parentAssetRef = node.getParentAsset();
			rootAssetRef = node.getParent().getParentAsset();
			// Level 2 nodes are rejected if either the root or the direct parent is a book,
			// because the book detach path only handles one level.
			if (layoutApplication.isBookAsset(rootAssetRef) || layoutApplication.isBookAsset(parentAssetRef)) {
				return false;
			}
			break;
		default:
			return false;
		}
		if (assetRef.struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.ACTUAL) == null) {
			return false;
		}

		// asset not placed inside check-out
		final long parentAssetId = parentAssetRef.getId();
		if (IterableFj.exists(assetRef.struct().getParentAssetElementRelIter(AssetRelType.ACTUAL), new FunctionalJava.F<ParentAssetElementRel, Boolean>(){
			@Override
			public Boolean f(ParentAssetElementRel rel) {
				// A parent element relation with current version -2 and no external id marks this
				// asset as placed inside a check-out of the parent; such assets cannot be
				// disconnected.
				return rel.getParentAsset() == parentAssetId && rel.getParentCurrversion() == -2 && rel.getIdExtern() == null;
			}
		})) {
			return false;
		}

		// rootAssetRef is set only for level 2 nodes, so these checks apply only to children of a
		// placed asset. The parent must still be an actual child of the root and must be checked
		// out inside it.
		if (rootAssetRef != null) {
			if (parentAssetRef.getAsset().struct().getParentAssetRel(rootAssetRef.getAsset(), AssetRelType.ACTUAL) == null) {
				return false;
			}
			if (!assetManager.isCheckedoutInside(rootAssetRef, parentAssetRef)) {
				return false;
			}
		}

		/// Document asset:
		if (!com.evtator.client.support.asset.control.AssetPermissionManager.getPermissionDetach(parentAssetRef, new AssetRef[]{assetRef})) {
			return false;
		}

		// With keepContent the text element references must also be dissolvable; the detach right
		// alone is not enough.
		if (keepContent && !this.isAllowedToDissolveAsset(parentAssetRef, assetRef)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the user is allowed to disconnect an asset (i.e. page) from a book.
	 */
	protected boolean isAllowedToDisconnectAssetFromBook(AssetRef bookAssetRef, AssetRef assetRef) {
		// Book asset:
		if (assetRef.getAsset().struct().getParentAssetRel(bookAssetRef.getAsset(), AssetRelType.ACTUAL) == null) {
			return false;
		}
		if (!com.evtator.client.support.asset.control.AssetPermissionManager.getPermissionDetachFromBook(bookAssetRef, new AssetRef[]{assetRef})) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the user is allowed to dissolve the given box.
	 * @param	box	box element
	 * @param	parentAssetRef	parent asset
	 * @param	assetRef	child asset
	 * @return	true if the user is allowed to dissolve given box, otherwise false.
	 */
	public boolean isAllowedToDissolveBox(BoxInterface box, AssetRef parentAssetRef, AssetRef assetRef) {
		// A single-state text box is dissolvable only if one of the parent's version-0 element
		// relations to this asset carries the box uid as its external id. Every other box falls
		// back to the asset-wide check.
		if (!box.isMultiStateObject() && box.isTextBox()) {
			for (ChildAssetElementRel rel: parentAssetRef.getAsset().struct().getChildAssetElementRelIter(assetRef.getId(), 0, AssetRelType.ACTUAL)) {
				if (box.getUid().equals(rel.getIdExtern())) {
					return true;
				}
			}
			return false;
		}
		else {
			return this.isAllowedToDissolveAsset(parentAssetRef, assetRef);
		}
	}

	/**
	 * Returns whether the user is allowed to dissolve all text element references of the placed asset in the given document.<br>
	 * @param	parentAssetRef	parent asset
	 * @param	assetRef	child asset
	 * @return	true if the user is allowed to dissolve text element reference of given asset, otherwise false.
	 */
	public boolean isAllowedToDissolveAsset(AssetRef parentAssetRef, AssetRef assetRef) {
		// Starts false so that an asset with no actual element relations in the parent at version
		// 0 is not dissolvable. One relation that is not attributes-only, not a transformation,
		// not text, and not a frame-held InDesign or XPress document makes the whole result false.
		boolean allowed = false;

		boolean isFrameAsset = LayoutSupport.isFrameAsset(assetRef);

		for (ChildAssetElementRel rel: parentAssetRef.getAsset().struct().getChildAssetElementRelIter(assetRef.getId(), 0, AssetRelType.ACTUAL)) {
			String mimetype = rel.getChildStorageMimetype();
			if (rel.isPlacedAttributesOnly() || AssetTransformationUtil.isTransformation((AssetElementRel) rel) || LayoutSupport.isTextMimetype(mimetype) || (isFrameAsset && (LayoutSupport.isInDesignDocumentMimetype(mimetype) || LayoutSupport.isXPressDocumentMimetype(mimetype)))) {
				allowed = true;
			}
			else {
				return false;
			}
		}

		return allowed;
	}

	//
	// Checkout
	//

	/**
	 * Look if Check-Out is allowed in current context.
	 * @return Returns true, if Check-Out is allowed for the given asset selection
	 */
	public boolean isAllowedToCheckout(AssetSelection assetSelection) {
		if (assetSelection.isEmpty()) {
			return false;
		}
		AssetRef[] selectedAssets = assetSelection.getAssets();
		return com.evtator.client.support.asset.control.AssetPermissionManager.getPermissionCheckout(selectedAssets);
	}

	/**
	 * Returns whether the user is allowed to check out all child assets inside of the selected asset (i.e. selected opened layout).<br>
	 * @return	true if the user is allowed to check out all child assets inside of the selected asset, otherwise false.
	 */
	public boolean isAllowedToCheckoutInsideAllChildAssets(AssetSelection assetSelection) {
		AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();
		if (selectedNodes.length != 1) {
			return false;
		}
		AssetSelectionNode node = selectedNodes[0];
		if (node.getParent() != null) {
			return false;
		}
		Asset asset = node.getAsset().getAsset();

		if (!asset.isCheckedout()) {
			return false;
		}
		// The asset must be checked out by the current session user, not merely checked out.
		if (asset.getCheckedOutBy() != layoutApplication.getSession().getUserID()) {
			return false;
		}
		// Needs at least one actual child relation; otherwise there is nothing to check out
		// inside.
		return asset.struct().getChildAssetRelIter(AssetRelType.ACTUAL).exists();
	}

	//
	// Selections
	//

	/**
	 * Returns whether the user is allowed to select/deselect the frame element in the current layout document.
	 * @param assetSelection The selected placed asset
	 * @return <code>true</code> if the user is allowed to select/deselect the given placed asset
	 */
	public boolean isAllowedToSelectFrame(AssetSelection assetSelection) {
		// Only a single selected node is accepted, and both the document and the parent link must
		// still hold an actual child relation to the selected frame.
		if (assetSelection.size() != 1) {
			return false;
		}
		AssetSelectionNode assetNode = assetSelection.getSelectedNodes()[0];
		switch (assetNode.getLevel()) {
			case 1:		// Frame
				{
					AssetRef documentAssetRef = assetNode.getParentAsset();
					AssetRef assetRef = assetNode.getAsset();
					if (layoutApplication.isBookAsset(documentAssetRef)) {
						return false;
					}
					if (documentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetRelType.ACTUAL) == null) {
						return false;
					}
				}
				break;
			case 2:		// Frame in assetNode
				{
					AssetRef documentAssetRef = assetNode.getParent().getParentAsset();
					AssetRef parentAssetRef = assetNode.getParentAsset();
					AssetRef assetRef = assetNode.getAsset();
					if (layoutApplication.isBookAsset(documentAssetRef) || layoutApplication.isBookAsset(parentAssetRef)) {
						return false;
					}
					if (documentAssetRef.getAsset().struct().getChildAssetRel(parentAssetRef.getAsset(), AssetRelType.ACTUAL) == null) {
						return false;
					}
					if (parentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetRelType.ACTUAL) == null) {
						return false;
					}
				}
				break;
			default:
				return false;
		}

		return true;
	}

	//
	// Frame / sub frame creation
	//

	/**
	 * Returns whether the user is allowed to create new sub frame assets for the selected elements in the current document.<br>
	 */
	public boolean isAllowedToCreateNewSubFrameAsset() {
		DocumentSelection documentSelection = this.layoutApplication.getCurrentDocumentSelection();
		if (documentSelection == null) {
			return false;
		}
		// A negative asset id means the open document is not an asset-backed document.
		if (documentSelection.getDocument().getAssetID() < 0) {
			// no document or no desktop document
			return false;
		}
		if (!documentSelection.isBoxSelected()) {
			return false;
		}

		LayoutElement[] selectedElements = documentSelection.getSelectedElements();

		for (LayoutElement element: selectedElements) {
			if (element.isTextOnPath()) {
				return false;
			}
			// An anchored box is accepted only when the element two levels up, which would hold
			// the anchor text, is selected too; an anchored box with no parent element is refused.
			if (element.getType() == LayoutElementBox.TYPE && ((LayoutElementBox)element).isAnchoredBox()) {
				LayoutElement parentElement = element.getParentElement();
				if (parentElement == null) {
					return false;
				}
				parentElement = parentElement.getParentElement();
				boolean found = false;
				for (LayoutElement el: selectedElements) {
					if (el.equals(parentElement)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns whether the user is allowed to create new frame assets in the current opened document.
	 * @return	true if the user is allowed to create new frame assets, otherwise false.
	 */
	public boolean isAllowedToCreateNewFrameAsset() {
		// Always permitted; no check is applied.
		return true;
	}

	/**
	 * Returns whether the user is allowed to create new target layouts for the selected text asset or frame asset.<br>
	 * @return	<code>true</code> if the user is allowed to create new target layouts for the selected text asset, otherwise <code>false</code>.
	 */
	public boolean isAllowedToCreateNewLayout() {
		return true;
	}

	/**
	 * Returns whether the user is allowed to create new books based on the selected layout assets or adding documents to the selected books.
	 * @return	true if the user is allowed to create new books based on the selected layout assets or adding documents to the selected books, otherwise false.
	 */
	public boolean isAllowedToCreateNewBook() {
		return true;
	}

	/**
	 * Returns whether the user is allowed to create new ad task assets for the selected frame asset.
	 * @return	true if the user is allowed to create new ad task assets for the selected frame asset, otherwise false.
	 */
	public boolean isAllowedToCreateNewAd() {
		return true;
	}

	/**
	 * Returns whether the user is allowed to create a new text asset.
	 * @return	true if the user is allowed to create a new text asset file, otherwise false.
	 */
	public boolean isAllowedToCreateNewTextAsset() {
		// Always refused; no check is applied.
		return false;
	}

	/**
	 * Returns whether the user is allowed to create new sub text assets, based on the currently selected boxes.
	 * @return	<code>true</code> if the user is allowed to create a new sub text asset based on the selected boxes.
	 */
	public boolean isAllowedToCreateNewSubTextAsset() {
		return isAllowedToCreateNewSubTextAssets(false, false);
	}

	/**
	 * Returns whether the user is allowed to create new sub text assets for each of the currently selected boxes.
	 * @return	<code>true</code> if the user is allowed to create multiple new sub text assets for the selected
	 *			boxes.
	 */
	public boolean isAllowedToCreateMultipleNewSubTextAssets() {
		return isAllowedToCreateNewSubTextAssets(true, false);
	}

	/**
	 * Returns whether the user is allowed to create a new top sub text asset based on the currently selected boxes.
	 * @return	<code>true</code> if the user is allowed to create a new top sub text asset based on the selected
	 *			boxes.
	 */
	public boolean isAllowedToCreateNewTopSubTextAsset() {
		return isAllowedToCreateNewSubTextAssets(false, true);
	}

	/**
	 * Returns whether the user is allowed to create multiple new top sub text assets for each of the currently selected boxes.
	 * @return	<code>true</code> if the user is allowed to create multiple new top sub text assets for the selected
	 *			boxes.
	 */
	public boolean isAllowedToCreateMultipleNewTopSubTextAssets() {
		return isAllowedToCreateNewSubTextAssets(true, true);
	}

	private boolean isAllowedToCreateNewSubTextAssets(boolean createMultipleAssets, boolean useTextOnPath) {
		DocumentSelection documentSelection = this.layoutApplication.getCurrentDocumentSelection();
		if (documentSelection == null) {
			return false; // no document or no desktop document
		}
		LayoutDocument document = documentSelection.getDocument();
		if (document.getAssetID() < 0) {
			return false; // no document or no desktop document
		}
		LayoutElementBox[] boxes = documentSelection.getSelectedBoxes();
		// The multiple-asset variants need at least two boxes, and the single variants need at
		// least one.
		if (boxes.length < (createMultipleAssets ? 2 : 1)) {
			return false; // no box selected
		}

		for (LayoutElementBox box: boxes) {
			if (!isAllowedToCreateNewSubTextAsset(box, document, useTextOnPath)) {
				return false;
			}
		}
		return true;
	}

	private boolean isAllowedToCreateNewSubTextAsset(LayoutElementBox box, LayoutDocument document, boolean useTextOnPath) {
		if (!useTextOnPath) {
			// Without text on path, only the first box of a text chain qualifies, as shown by
			// having no previous box uid. It must hold text, and must not be anchored, a
			// multi-state object, or already carry a placed asset.
			return box.getContentType().equals("text")
					&& box.getPreviousTextBoxUid() == null
					&& !box.isAnchoredBox()
					&& !box.isMultiStateObject()
					&& !box.hasPlacedAsset();
		}

		if (!box.hasTextOnPath() || box.getTextOnPathPreviousBoxUid() != null) {
			return false;
		}
		// if top box uses linked file with placed asset not valid to use it for creating new sub text asset
		String topFilePath = box.getTextOnPathFilePath();
		if (topFilePath != null) {
			FileLink fileLink = FileLink.createFromFilePath(document, topFilePath);
			// An asset id other than -1 means the linked file of the top box belongs to a placed
			// asset, so the box cannot seed a new sub text asset.
			if (fileLink.getAssetId() != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the user is allowed to add the given selected assets to the selected frame asset part of a layout asset.<br>
	 * @param	assetSelection	selected assets to add to selected frame asset.
	 * @return	<code>true</code> if the user is allowed, otherwise <code>false</code>
	 */
	public boolean isAllowedToAddElement(AssetSelection assetSelection) {
		// Adding elements is governed first by the general sub text asset rule for the current box
		// selection.
		if (!isAllowedToCreateNewSubTextAsset()) {
			return false;
		}
		if (assetSelection.size() != 1) {
			return false;
		}
		AssetSelectionNode selectedNode = assetSelection.getSelectedNodes()[0];
		if (selectedNode.getLevel() != 1) {
			return false;
		}
		AssetRef documentAssetRef = selectedNode.getParentAsset();
		AssetRef assetRef = selectedNode.getAsset();
		Asset asset = assetRef.getAsset();
		if (!LayoutSupport.isTextAsset(asset)) {
			return false;
		}
		ChildAssetRel assetRel = documentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetRelType.ACTUAL);
		if (assetRel == null) {
			return false; // asset not placed
		}
		if (!asset.isCheckedout() || asset.getCheckedOutBy() != layoutApplication.getSession().getUserID()) {
			return false;
		}
		// The asset needs at least one master storage item, and all of them must have a text
		// mimetype; an asset without master storage is refused.
		DataObjectIterable<StorageItem> storages = asset.struct().getStorageItemIter("master");
		if (!storages.exists()) {
			return false;
		}
		for (StorageItem storage : storages) {
			if (!layoutApplication.isTextMimetype(storage.getMimetype())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the user is allowed to remove elements from the given selected frame asset part of a layout asset.<br>
	 * @param	assetSelection	selected frame asset
	 * @return	<code>true</code> if the user is allowed, otherwise <code>false</code>
	 */
	public boolean isAllowedToRemoveElement(AssetSelection assetSelection) {
		DocumentSelection documentSelection  = this.layoutApplication.getCurrentDocumentSelection();
		if (documentSelection == null) {
			return false;
		}
		if (documentSelection.getDocument().getAssetID() < 0) {
			// no document or no desktop document
			return false;
		}
		LayoutElementBox[] boxes = documentSelection.getSelectedBoxes();
		if (boxes.length == 0) {
			// nothing selected
			return false;
		}

		if (assetSelection.size() != 1) {
			return false;
		}
		AssetSelectionNode selectedNode = assetSelection.getSelectedNodes()[0];
		if (selectedNode.getLevel() != 1) {
			return false;
		}
		AssetRef documentAssetRef = selectedNode.getParentAsset();
		AssetRef assetRef = selectedNode.getAsset();
		Asset asset = assetRef.getAsset();

		// check if same placed asset is selected in layout document (check all boxes)
		long assetID = -1;
		// The first box sets the reference id and every other box must match it, so boxes from
		// different assets refuse removal. If the first box reports -1, later boxes take over as
		// the reference.
		for (LayoutElementBox box: boxes) {
			long childAssetId = box.getAssetID();
			if (assetID == -1) {
				assetID = childAssetId;
				continue;
			}
			if (childAssetId != assetID) {
				return false;	// different asset id given in two boxes
			}
		}

		if (asset.getId() != assetID) {
			return false;
		}

		if (!LayoutSupport.isTextAsset(asset)) {
			return false;
		}
		ChildAssetRel assetRel = documentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetRelType.ACTUAL);
		if (assetRel == null) {
			return false; // asset not placed
		}
		if (!asset.isCheckedout() || asset.getCheckedOutBy() != layoutApplication.getSession().getUserID()) {
			return false;
		}

		//	At least one placed box using the frame must remain after all boxes selected in the document are removed.
		List<ChildAssetElementRel> elementRels = documentAssetRef.getAsset().struct().getChildAssetElementRelIter(asset.getId(), -2, AssetRelType.ACTUAL).toList();
		if (elementRels.size() - boxes.length <= 0) {
			return false;
		}

		DataObjectIterable<StorageItem> storages = asset.struct().getStorageItemIter("master");
		if (!storages.exists()) {
			return false;
		}
		for (StorageItem storage : storages) {
			if (!layoutApplication.isTextMimetype(storage.getMimetype())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the user is allowed to add pictures which are not checked in into an open layout.
	 * @return	<code>true</code> if the user is allowed, otherwise <code>false</code>
	 */
	public boolean isAllowedToAddNotCheckedinPictures() {
		return true;
	}

	/**
	 * Returns whether placeholders defined by the evtator document model are allowed to be automatically updated.
	 * @return <code>true</code> if the user is allowed to update placeholders in a document, otherwise <code>false</code>
	 */
	public boolean isAllowedToUpdatePlaceholders() {
		return true;
	}

	/**
	 * Returns whether the user is allowed to download the high-res source image of a placed OPI and replacing the picture with it.
	 */
	public boolean isAllowedToReplaceOpi() {
		return true;
	}
}
