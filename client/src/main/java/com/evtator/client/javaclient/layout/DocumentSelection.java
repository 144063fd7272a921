/*
 * Holds one document together with the elements selected in it, both fixed at construction, and
 * offers filtered views of those elements: frame boxes, boxes, and elements with a placed asset.
 * The public constructor requires a non-null document and element array and a document that
 * belongs to the given layout application; the package-private one builds the empty selection with
 * no document. Each filter method builds a new list or array on every call, except for empty
 * selections, which get a shared empty list or a fresh empty array.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A DocumentSelection holds the current document and the selected document elements.
 * Document and elements never change, the selection is immutable.
 * It's simply the data container for the current selection that keeps together the document and elements.
 */
public final class DocumentSelection {

    /** empty selection without a document */
    DocumentSelection() {
        // Only this constructor leaves document null; toString reports that case as an empty
        // selection.
        this.document = null;
        this.selectedElements = new LayoutElement[0];
    }

    private final LayoutDocument document;
    private final LayoutElement[] selectedElements;

    public DocumentSelection(LayoutApplication layoutApplication, LayoutDocument document, 
            LayoutElement[] selectedElements) {
        if (document == null) {
            throw new NullPointerException("document is null");
        }
        if (selectedElements == null) {
            throw new NullPointerException("selectedElements is null");
        }
        // An identity comparison: the document's layout application must be the very object passed
        // in.
        if (layoutApplication != document.getLayoutApplication()) {
            throw new IllegalStateException("DocumentSelection: layout application of document is wrong");
        }
        this.document = document;
        this.selectedElements = selectedElements;
    }

    public LayoutDocument getDocument() {
        return this.document;
    }

    public long getAssetID() {
        return this.document.getAssetID();
    }

    public LayoutElement[] getSelectedElements() {
        return this.selectedElements;
    }

    public boolean haveSelectedElements() {
        return this.selectedElements.length > 0;
    }

    public int countElements() {
        return this.selectedElements.length;
    }

    /**
     * -1 is the asset id this class treats as a new document.
     */
    public boolean isNewDocument() {
        return getAssetID() == -1L;
    }

    /**
     * Keeps elements that are both frames and of the box type, so it can return fewer than
     * getSelectedBoxes, which checks only the type.
     */
    public List<LayoutElementBox> getSelectedFrames() {
        if (this.selectedElements.length == 0) {
            return Collections.emptyList();
        }
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        for (int i = 0; i < this.selectedElements.length; i++) {
            LayoutElement element = this.selectedElements[i];
            if (element.isFrame() && element.getType() == LayoutElementBox.TYPE) {
                boxes.add((LayoutElementBox) element);
            }
        }
        return boxes;
    }

    public List<LayoutElement> getSelectedElementsWithAssetPlacements() {
        if (this.selectedElements.length == 0) {
            return Collections.emptyList();
        }
        ArrayList<LayoutElement> result = new ArrayList<LayoutElement>();
        for (int i = 0; i < this.selectedElements.length; i++) {
            LayoutElement element = this.selectedElements[i];
            if (element.hasPlacedAsset()) {
                result.add(element);
            }
        }
        return result;
    }

    public boolean isBoxSelected() {
        for (int i = 0; i < this.selectedElements.length; i++) {
            if (this.selectedElements[i].getType() == LayoutElementBox.TYPE) {
                return true;
            }
        }
        return false;
    }

    public LayoutElementBox[] getSelectedBoxes() {
        if (this.selectedElements.length == 0) {
            return new LayoutElementBox[0];
        }
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        getSelectedBoxes(boxes);
        return boxes.toArray(new LayoutElementBox[boxes.size()]);
    }

    /**
     * Appends to the caller's collection without clearing it, so boxes from several selections can
     * be gathered into one collection.
     */
    public void getSelectedBoxes(Collection<LayoutElementBox> result) {
        for (int i = 0; i < this.selectedElements.length; i++) {
            LayoutElement element = this.selectedElements[i];
            if (element.getType() == LayoutElementBox.TYPE) {
                result.add((LayoutElementBox) element);
            }
        }
    }

    @Override
    public String toString() {
        if (this.document == null) {
            return "empty selection";
        }
        // Book documents get the prefix "book"; others get no prefix.
        String prefix = this.document.isBook() ? "book" : "";
        long assetId = this.document.getAssetID();
        if (this.selectedElements.length == 0) {
            return prefix + "[documentUid=" + this.document.getUid()
                + ", assetId=" + assetId + "]";
        }
        // Up to 10 elements are listed in full; beyond that only the count, the first and last
        // element's uid and slug asset id, and the document are shown. Example: 12 elements give
        // "[size=12, first: uid=..., last: uid=..., documentUid=..., assetId=...]".
        if (this.selectedElements.length <= 10) {
            return prefix + Arrays.toString(this.selectedElements);
        }
        LayoutElement firstElement = this.selectedElements[0];
        LayoutElement lastElement = this.selectedElements[this.selectedElements.length-1];
        return prefix + "[size=" + this.selectedElements.length
            + ", first: uid=" + firstElement.getUid() + ", asset=" + firstElement.getSlug().getAssetID()
            + ", last: uid=" + lastElement.getUid() + ", asset=" + lastElement.getSlug().getAssetID()
            + ", documentUid=" + this.document.getUid() + ", assetId=" + assetId
            + "]";
    }

}
