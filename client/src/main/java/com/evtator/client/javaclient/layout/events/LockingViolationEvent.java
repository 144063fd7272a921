package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

/**
 * A LayoutEvent for a locking violation in a document.
 */
public class LockingViolationEvent extends LayoutEvent
{
	public static final String TYPE = "locking-violation";

	private final LayoutDocument document;
	
	public LockingViolationEvent(LayoutApplication layoutApplication, AXml content) {
		super(layoutApplication, TYPE, content);
		// Built eagerly in the constructor, unlike DocClosingEvent, so every call returns the same
		// instance.
		document = layoutApplication.createDocument(content.find("document"));
	}
	
	/**
	 * @return document of the locking violation
	 */
	public LayoutDocument getDocument() {
		return document;
	}
	
	/**
	 * @return uid of document of the locking violation
	 */
	public String getDocumentUid() {
		return content.get("document@uid", null);
	}

	/**
	 * @return document name of the document of the locking violation
	 */
	public String getDocumentName() {
		return content.get("document@docname", "");
	}
	
	public String getDeleteNotAllowedMessage() {
		// Uses the default text when the message attribute is absent.
		return content.getAttr("message", "Deletion not allowed");
	}
	
	/**
	 * @return true if the modifier key was pressed, i.e. the default action should be forced
	 */
	public boolean isForce() {
		// Reads false when the attribute is absent, so the default action is forced only on
		// explicit input.
		return content.getAttrBoolean("modifier_key_pressed", false);
	}

	/**
	 * Does not notify any LayoutListener objects.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
	}
	 	 
	@Override
	public String toString() {
		return "LockingViolationEvent[doc-uid=" + getDocumentUid() + 
		", name=" + getDocumentName() + "]";
	}
}
