package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.book.BookEntryDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSet;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.LinkedList;

/**
 * An event for the drop of an asset into the layout application.
 * The LayoutDocument is given with this event together with the drop target box
 * of a page based document.
 */
public final class DropEvent extends LayoutEvent
{
	public static final String TYPE = "drop";
	
	/**
	 * Both this and TYPE map to DropEvent in LayoutEvent.create, but the stored type is always
	 * TYPE; only isMultiDrop keeps the difference.
	 */
	public static final String MULTI_DROP_TYPE = "multi-drop";
	
	private final LayoutDocument document;
	
	private final LayoutElementBox dropBox;
	
	private final boolean isMultiDrop;
	private final boolean isNewBox;
	
	private final double dropPageX;
	private final double dropPageY;
	
	// if in same application then set here
	private AssetRef[] dragSourceAssetRefs;
	
	public DropEvent(LayoutApplication layoutApplication, AXml content, String type) {
		super(layoutApplication, TYPE, content);
		isMultiDrop = type.equals(MULTI_DROP_TYPE);
		
		// The document built from the event XML is marked read-only before findDropBox reads it.
		document = layoutApplication.createDocument(content.find("document"));
		document.setReadonly(true);

		// Throws IllegalStateException unless a page-based document holds exactly one box, so a
		// malformed drop fails during construction.
		dropBox = findDropBox();
		// Without a box, as on a book document, isNewBox is false.
		isNewBox = dropBox != null && dropBox.getAttributeBoolean("newbox", false);
		if (dropBox != null) {
			// Falls back to the box position when the drop coordinates are absent from the box
			// attributes.
			dropPageX = dropBox.getAttributeDouble("drop_page_x", dropBox.getPageX());
			dropPageY = dropBox.getAttributeDouble("drop_page_y", dropBox.getPageY());
		} else {
			// Book drops have no page position, so both coordinates are 0.
			dropPageX = 0;
			dropPageY = 0;
		}
	}
	
	/**
	 * @return uid of document being dropped to
	 */
	public String getDocumentUid() {
		return content.get("document@uid", null);
	}
	
	/**
	 * @return document name of the document being dropped to
	 */
	public String getDocumentName() {
		return content.get("document@docname", "");
	}
	
	/**
	 * @return true if target drop box doesn't exist in document.
	 */
	public boolean isNewBox() {
		return isNewBox;
	}
	
	/**
	 * @return document being dropped to
	 */
	public LayoutDocument getDocument() {
		return document;
	}
	
	/**
	 * @return the box being dropped to or null if dropped on top of book document
	 */
	public LayoutElementBox getDropBox() {
		return dropBox;
	}
	
	/**
	 * @return x coordinate of the drop position in page based document
	 */
	public double getDropPageX() {
		return dropPageX;
	}
	
	/**
	 * @return y coordinate of the drop position in page based document
	 */
	public double getDropPageY() {
		return dropPageY;
	}
	
	/**
	 * @return the box being dropped to or null if dropped on top of book document
	 */
	public LayoutElementBox findDropBox() {
		// A book document yields null; every other document is cast to a page-based one.
		if (getDocument().isBook()) {
			return null;
		}
		else {
			PageBasedDocument doc = PageBasedDocument.cast(getDocument());
			LinkedList<LayoutElementBox> boxes = new LinkedList<LayoutElementBox>();
			doc.getAllBoxes(boxes);
			if (boxes.isEmpty()) {
				throw new IllegalStateException("no drop target box returned in DropEvent");
			}
			if (boxes.size() > 1) {
				throw new IllegalStateException("more than one drop target box returned in DropEvent");
			}
			return boxes.get(0);
		}
	}
	
	/**
	 * @return the book entry being dropped to or null if not dropped on a book document
	 */
	public BookEntryDocument findBookEntryDocument() {
		// Returns null for page-based documents; a book must carry exactly one entry or an
		// exception is thrown.
		if (!getDocument().isBook()) {
			return null;
		}
		
		BookDocument doc = BookDocument.cast(getDocument());
		LayoutElementSet<BookEntryDocument> documents = doc.getDocuments();
		if (documents.isEmpty()) {
			throw new IllegalStateException("no drop target document returned in DropEvent");
		}
		if (documents.size() > 1) {
			throw new IllegalStateException("more than one drop target document returned in DropEvent");
		}
		return documents.get(0);
	}
	
	/**
	 * Set the drag source asset refs. Added to event for internal drag and drop.
	 * @param assetRefs asset refs of the drag source
	 */
	public void setDragSourceAssetRefs(AssetRef[] assetRefs) {
		dragSourceAssetRefs = assetRefs;
	}
	public AssetRef[] getDragSourceAssetRefs() {
		// A single drop returns the array as set, which may be null before setDragSourceAssetRefs
		// is called.
		if (!isMultiDrop) {
			return dragSourceAssetRefs;
		}
		// A multi drop narrows the drag source to the one asset whose id is on the drop box, e.g.
		// assetid 42 picks the ref with id 42.
		LayoutElementBox box = findDropBox();
		if (box == null) { // may happen but shouldn't
			throw new IllegalStateException("No drop box set on multi drop event");
		}
		// get asset id from drop box
		long assetId = box.xml().getAttrLong("assetid", -1);
		// A missing assetid reads as -1, so any negative value counts as unset.
		if (assetId < 0) {
			throw new IllegalStateException("asset ID not set on multi drop event");
		}
		AssetRef assetRef = AssetUtil.findById(dragSourceAssetRefs, assetId);
		if (assetRef == null) {
			throw new IllegalStateException("asset ID returned in multi drop event not found in drag source: " + assetId);
		}
		return new AssetRef[] {assetRef};
	}

	/**
	 * Does not notify any LayoutListener objects.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
	}	 
	
	@Override
	public String toString() {
		return "DropEvent[uid=" + getDocumentUid() + 
				", name=" + getDocumentName() + ", dropBox=" + dropBox + "]";
	}
}
