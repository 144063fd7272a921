package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for document components.
 */
class ComponentBuilder {

	private final Document document;


	/**
	 * The true indicates that frame boxes (all boxes on a page that a placeholder box is not) are included into the
	 * document model. The false indicates the opposite (so only placeholder boxes residing on a page are included into
	 * document model).
	 * <p>Frame boxes are included when the user has any of the layout editor permissions for all boxes or for
	 * changing content or geometry of frame boxes on the document asset.</p>
	 */
	private boolean includeFrameBoxes;

	/**
	 * A map mapping a group id (of asset element) to an internal temporary group id.
	 */
	private Map<Integer,Integer> tempGroupIdsMap;


	/**
	 * @param document      the document, the new components refer to
	 */
	ComponentBuilder(Document document) {
		// The builder holds no own id counters; temporary uids and group ids are drawn from this
		// document.
		this.document = document;
		// Evaluated once per builder. Permission changes on the document asset only take effect
		// through a new builder.
		this.includeFrameBoxes = AssetPermissionManager.hasAssetPermission(
				"app_layout_editor_all", document.getDocumentAsset()) ||
				AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_content_change",
						document.getDocumentAsset()) ||
				AssetPermissionManager.hasAssetPermission("app_layout_editor_frame_boxes_geometry_change",
						document.getDocumentAsset());

	}


	public boolean isIncludeFrameBoxes() {
		return includeFrameBoxes;
	}

	/**
	 * Generates the next unique temporary document asset id.
	 */
	public String nextTempUid() {
		return document.nextTempUid();
	}

	/**
	 * Returns the temporary group id for an asset group id, creating a new one on first use.
	 * @param assetGroupId an asset group id
	 * @return the temporary group id
	 */
	public int resolveGroupId(int assetGroupId) {
		// Created lazily, so a builder that never meets a group allocates no map.
		if (tempGroupIdsMap == null) tempGroupIdsMap = new HashMap<>();
		Integer mappedId = tempGroupIdsMap.get(assetGroupId);
		// The same asset group id always maps to the same temporary id until reset(), so boxes of
		// one group stay together.
		if (mappedId != null) return mappedId;

		// Each asset group id that has no mapping yet uses up a new id from the document.
		int tempGroupId = document.nextGroupId();
		tempGroupIdsMap.put(assetGroupId, tempGroupId);
		return tempGroupId;
	}

    /**
     * Creates a new {@link Page} for an actual page.
     * @param actualAssetElement the actual asset element of the page. Must be of type 'page'.
     * @param sequenceIndex  the sequence index of the page
     * @param filterGroupId  > 0 to filter for a certain group of placeholders (group template)
     * @param elementsTreeArr the tree of asset elements of the page
     * @return the new page
     */
    public Page createPage(AssetElement actualAssetElement, int sequenceIndex, int filterGroupId,
                           AssetElement[] elementsTreeArr) {

        // init runs after construction, so the page exists before its children are built and can
        // be given to them as parent.
        Page page = new Page(this, document, actualAssetElement, sequenceIndex);
        page.init(this, filterGroupId, elementsTreeArr);

        return page;
    }


	/**
	 * Creates a new {@link Box} for an actual placeholder.
	 * @param parentComponent    the parent document component should be the (immediate) parent of the box
	 * @param assetRef           the asset ref
	 * @param actualAssetElement the actual asset element of the box
	 * @param isNew              true if the box is a new component
	 * @return the new box
	 */
	public Box createBox(Container parentComponent, AssetRef assetRef, AssetElement actualAssetElement, boolean isNew) {

		// The box is fully initialized before it is returned.
		Box box = new Box(this, parentComponent, assetRef, actualAssetElement, isNew);
		box.init(this);

		return box;
	}

	/**
	 * Creates a new {@link Pagearea} for an actual pagearea.
	 * @param parentComponent    the parent document component should be the (immediate) parent of the pagearea
	 * @param assetRef           the asset ref
	 * @param actualAssetElement the actual asset element of the pagearea
	 * @param isNew              true if the pagearea is a new component
	 * @return the new pagearea
	 */
	public Pagearea createPagearea(Container parentComponent, AssetRef assetRef, AssetElement actualAssetElement, boolean isNew) {

		// Child components are not created here. Container.init builds them, with the element tree
		// and the group filter passed in.
		Pagearea pagearea = new Pagearea(this, parentComponent, assetRef, actualAssetElement, isNew);
		pagearea.init(this);

		return pagearea;
	}


	/**
	 * Creates a new {@link Snippet} for an actual snippet.
	 * @param parentComponent    the parent document component should be the (immediate) parent of the snippet
	 * @param assetRef           the asset ref
	 * @param actualAssetElement the actual asset element of the snippet
	 * @param widthMm    the width of the snippet in mm
	 * @param heightMm   the height of the snippet in mm
	 */
	public Snippet createSnippet(Container parentComponent, AssetRef assetRef, AssetElement actualAssetElement,
            double widthMm, double heightMm) {

		// Size is given in millimetres, unlike the point-based preview values.
		Snippet snippet = new Snippet(this, parentComponent, assetRef, actualAssetElement, widthMm, heightMm);
		snippet.init(this);

		return snippet;
	}

	public Document getDocument() {
		return document;
	}

	public void reset() {
		// After a reset, an asset group id already seen receives a new temporary id on its next
		// use.
		if (tempGroupIdsMap != null) {
			tempGroupIdsMap.clear();
			tempGroupIdsMap = null;
		}
	}
}
