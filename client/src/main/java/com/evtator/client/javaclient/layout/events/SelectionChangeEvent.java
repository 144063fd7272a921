package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Iterator;

/**
 * A LayoutEvent for a change of the selection in the 
 * layout application.
 */
public class SelectionChangeEvent extends LayoutEvent
{
	public static final String TYPE = "selectionchange";
	
	/**
	 * Set directly by the selection constructor, or built lazily from the XML in getSelection.
	 */
	private DocumentSelection selection;

	// If we get notified about our own triggered selection change
	private boolean isInternalEvent = false;
	
	/**
	 * Constructor for a selection-change event.
	 * @param layoutApplication layout application of document
	 * @param content xml content with selection
	 */
	public SelectionChangeEvent(LayoutApplication layoutApplication, AXml content) 
	{
		super(layoutApplication, TYPE, content);
	}
	
	/**
	 * Constructor for a selection change event with document selection (which might
	 * be null for no document)
	 * @param layoutApplication layout application of document
	 * @param selection selection for a document or null
	 */
	public SelectionChangeEvent(LayoutApplication layoutApplication, 
			DocumentSelection selection) 
	{
		super(layoutApplication, TYPE, null);
		// Rejects a selection whose document belongs to another layout application, so the event
		// and its document always share one application.
		if (selection != null && 
				layoutApplication != selection.getDocument().getLayoutApplication()) {
			throw new IllegalStateException("layout application of document is wrong");
		}
		this.selection = selection;
	}
	
	/**
	 * @return uid of the document in which the selection has changed
	 */
	public String getDocumentUid() {
		// An explicit selection takes precedence over the XML; with neither present the result is
		// null.
		if (selection != null) {
			return selection.getDocument().getUid();
		}
		if (this.content == null) return null;
		return content.get("document@uid", null);
	}
	
	/**
	 * @return asset id of the document in which the selection has changed
	 */
	public long getDocumentAssetId() {
		if (selection != null) {
			return selection.getDocument().getAssetID();
		}
		// -1 means no asset id is known, both without content and when the path is absent.
		if (this.content == null) return -1;
		return content.getLong("document.slug.asset@id", -1);
	}
	
	/**
	 * @return document name of the document in which the selection has changed
	 */
	public String getDocumentName() {
		if (selection != null) {
			return selection.getDocument().getName();
		}
		// Without content this returns null, but with content and no name it returns an empty
		// string.
		if (this.content == null) return null;
		return content.get("document@docname", "");
	}

	/**
	 * @return document for which this selection is
	 */
	public LayoutDocument getDocument() {
		DocumentSelection selection = getSelection();
		return selection != null ? selection.getDocument() : null;
	}
	
	/**
	 * @return a specification of the selection in the document or null
	 */
	public DocumentSelection getSelection() {
		// Only builds a selection when a uid exists, which also guarantees content is non-null for
		// the lookup below.
		if (selection == null && getDocumentUid() != null) {
			// lazily create selection
			LayoutDocument document = layoutApplication.createDocument(content.findEx("document"));
			// Cached so later calls return the same selection instance.
			selection = document.createSelection();
		}
		return selection;
	}
	
	/**
	 * @return all selected elements in the current document
	 */
	public LayoutElement[] getSelectedElements() {
		DocumentSelection selection = getSelection();
		// Returns an empty array, never null, when no document is open.
		return selection != null ? selection.getSelectedElements() : new LayoutElement[0];
	}

	/**
	 * Notifies all LayoutListener objects that the selection
	 * of the document has changed.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
		for (Iterator<LayoutListener> iter = listeners.iterator(); iter.hasNext(); ) {
			LayoutListener l = iter.next();
			l.layoutDocumentSelectionChanged(this);
		}
	}
	
	@Override
	public String toString() {
		// A null uid is taken to mean that no document is open.
		if (getDocumentUid() != null) {
			return "SelectionChangeEvent[uid=" + getDocumentUid() + 
			", name=" + getDocumentName() + "]";						
		} else {
			return "SelectionChangeEvent[no document open]";
		}
	}

	public final void setInternalEvent(boolean isInternalEvent) {
		this.isInternalEvent = isInternalEvent;
	}

	public final boolean isInternalEvent() {
		return isInternalEvent;
	}

}
