package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Iterator;

/**
 * A LayoutEvent for the closing of a document.
 */
public final class DocClosingEvent extends LayoutEvent
{
	/**
	 * Must match the type attribute LayoutEvent.create compares against.
	 */
	public static final String TYPE = "docclosing";

	private LayoutDocument document;
	
	public DocClosingEvent(LayoutApplication layoutApplication, AXml content) {
		super(layoutApplication, TYPE, content);
	}
	
	/**
	 * @return uid of document being closed
	 */
	public String getDocumentUid() {
		return content.get("document@uid", null);
	}

	/**
	 * @return document being closed
	 */
	public LayoutDocument getDocument() {
		if (document == null) {
			// Created on first call and cached; later calls return the same document even if
			// content changes.
			document = layoutApplication.createDocument(content.find("document"));
		}
		return document;
	}

	/**
	 * Call the handler for the layout-document-closing event on all of our 
	 * LayoutListener objects
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
		for (Iterator<LayoutListener> iter = listeners.iterator(); iter.hasNext(); ) {
			LayoutListener l = iter.next();
			// Listeners receive this event and may call getDocument, which builds the document
			// lazily.
			l.layoutDocumentClosing(this);
		}
	}
	 	 
	@Override
	public String toString() {
		// The uid comes from the XML, so toString does not force creation of the document.
		return "DocClosingEvent[uid=" + getDocumentUid() + "]";
	}
}
