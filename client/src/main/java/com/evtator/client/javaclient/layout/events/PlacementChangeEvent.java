package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

/**
 * A LayoutEvent for a change of a placement in a document.
 */
public class PlacementChangeEvent extends LayoutEvent
{
	/**
	 * Must match the type attribute LayoutEvent.create compares against.
	 */
	public static final String TYPE = "placement-change";

	public PlacementChangeEvent(LayoutApplication layoutApplication, AXml content) {
		super(layoutApplication, TYPE, content);
	}
	
	/**
	 * @return uid of document in which the placement has changed
	 */
	public String getDocumentUid() {
		// Returns null when the XML has no document uid, while the name falls back to an empty
		// string.
		return content.get("document@uid", null);
	}

	/**
	 * @return document name of the document in which the placement has changed
	 */
	public String getDocumentName() {
		return content.get("document@docname", "");
	}
	
	/**
	 * Does not notify any LayoutListener objects.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
	}
	 	 
	@Override
	public String toString() {
		return "PlacementChangeEvent[doc-uid=" + getDocumentUid() + 
		", name=" + getDocumentName() + "]";
	}
}
