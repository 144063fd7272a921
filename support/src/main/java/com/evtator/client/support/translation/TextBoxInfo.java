/*
 * Holds one text asset from a layout together with the box elements that show it, the relation
 * linking its first box to the asset, and the page on which it was found.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.ChildAssetElementRel;

/** Pairing of text asset with its layout info */
public class TextBoxInfo
{
    private AssetRef assetRef; // Text Asset (incl. textascontent) placed in the layout element;
    /**
     * As filled by ReadLayoutAction, the first entry is the box carrying the asset relation,
     * followed by linked boxes and other boxes showing the same asset. TextBoxPositionComparator
     * orders infos by that first entry.
     */
    private AssetElement[] elements;
    /**
     * The relation from the first box element to the text asset.
     */
    private ChildAssetElementRel elementRel;
    private AssetElement pageElement;

    public TextBoxInfo(AssetRef assetRef, AssetElement[] elements, ChildAssetElementRel elementRel, AssetElement pageElement) {
        this.assetRef = assetRef;
        this.elements = elements;
        this.elementRel = elementRel;
        this.pageElement = pageElement;
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    /**
     * Used after registration to swap in the ref returned by ensureRegistered.
     */
    public void setAssetRef(AssetRef assetRef) {
        this.assetRef = assetRef;
    }

    public AssetElement[] getElements() {
        return elements;
    }

    public void setElement(AssetElement[] elements) {
        this.elements = elements;
    }

    public ChildAssetElementRel getElementRel() {
        return elementRel;
    }

    public void setElementRel(ChildAssetElementRel elementRel) {
        this.elementRel = elementRel;
    }

    public AssetElement getPageElement() {
        return pageElement;
    }

    public void setPageElement(AssetElement pageElement) {
        this.pageElement = pageElement;
    }

    @Override
    public String toString() {
        // Lists the asset id, then each element index, then the page index; assetRef, elements and
        // pageElement must all be non-null.
        String s = "AssetID: " + assetRef.getAsset().getId();
        for(int i = 0; i < elements.length; i++){
            s += " ElementIdx: " + elements[i].getIdx();
        }
        s += " PageIdx: " + pageElement.getIdx();
        return s;
    }
}
