package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

/**
 * Replaceable stub of an {@link AssetElement} that is used as base for document components.
 * <p>
 * The whole life cycle of a document component will always be attached to a certain asset element. However, the
 * asset holding the element may be replaced by a new representation. In such case, the stub re-resolves the element
 * by its index, and a new stub can be created via {@link #replaceElement(AssetElement)}. Client code must make sure to
 * retrieve the actual asset element before doing any data access.
 *
 */
public final class AssetElementStub {

	private final AssetRef assetRef;

	/**
	 * Fixed at construction and used to find the element again once the asset behind assetRef has
	 * been replaced.
	 */
	private final int           elementIndex;
	private       AssetElement  cachedAssetElement;

	/**
	 * The stub keeps the asset ref for later re-resolution and caches the given element until the
	 * asset changes.
	 */
	public AssetElementStub(AssetRef assetRef, AssetElement actualAssetElement) {
		this.assetRef = assetRef;
		this.elementIndex = actualAssetElement.getIdx();
		this.cachedAssetElement = actualAssetElement;
	}

	/**
	 * Replaces the element.
	 * <p>
	 * This method does not replace the element in this stub and will not replace the element in the related document
	 * component! A copy of this stub, having replaced the element, is to be used instead of this stub.
	 * </p>
	 *
	 * @param newAssetElement the new asset element
	 * @return A copy of this stub having {@code newAssetElement} set.
	 */
	AssetElementStub replaceElement(AssetElement newAssetElement) {
		// Keeps the same asset ref; the index is taken from newAssetElement, so the copy
		// re-resolves to the new element's position.
		return new AssetElementStub(assetRef, newAssetElement);
	}

	/**
	 * Returns the asset element represented by this stub.
	 * <p>
	 * If the asset referenced by the asset ref is no longer the one holding the cached element, the element is
	 * looked up again by its index in the current asset.
	 * </p>
	 *
	 * @return the asset element
	 */
	public AssetElement getAssetElement() {
		// Compares by identity: any new asset object from the ref triggers a lookup, even if it
		// has the same content. With a null ref the cached element is never refreshed.
		if (assetRef != null && cachedAssetElement.getAssetDTO() != assetRef.getAsset()) {
			// The asset has been replaced by a new representation, so resolve the element again.
			cachedAssetElement = assetRef.getAsset().struct().getAssetElementByIndexEx(
					AssetTyping.AssetRelType.ACTUAL, elementIndex);
		}
		return cachedAssetElement;
	}

	public AssetRef getAssetRef() {
		return assetRef;
	}

	public int getIndex() {
		return elementIndex;
	}

	public long getAssetId() {
		return getAssetElement().getAssetId();
	}

	public boolean hasChildElementRels() {
		// Goes through getAssetElement() so the check runs against the current representation of
		// the asset.
		AssetElement assetElement = getAssetElement();
		String key = assetElement.getKey();
		int index = assetElement.getIdx();
		// Scans every child rel of the asset and matches on both key and parent index, because the
		// rels are stored per asset, not per element.
		DataObjectIterable<ChildAssetElementRel> childRels = assetElement.getAssetDTO().getAll(
                ChildAssetElementRel.class);
		for (ChildAssetElementRel childElementRel : childRels) {
		    if (childElementRel.getKey().equals(key) && childElementRel.getParentIdx() == index) {
		        return true;
		    }
		}
		return false;
	}

	/**
	 * Returns the first child element rel (actual) of the asset element.
	 * @return the child element rel (actual)
	 */
	public ChildAssetElementRel getChildElementRel() {
		// Only the first rel is returned; when there are several, which one comes first depends on
		// the iterator's order.
		DataObjectIterable<ChildAssetElementRel> childRels = getAssetElement().struct().getChildAssetElementRelIter();
		return childRels.first();
	}

	/**
	 * Returns the placeholder group XML of the asset element.
	 */
	public AXml getPlaceholderGroupXml() {
		return getAssetElement().getPlaceholderGroupXml();
	}

	public boolean canPlaceAttributes() {
		return getAssetElement().isCanPlaceAttributes();
	}

	public boolean canPlaceContent() {
		return getAssetElement().isCanPlaceContent();
	}

	public int getNextIndex() {
		return getAssetElement().getNextIdx();
	}

}
