/*
 * Gives every XMLContentChangeListener callback an empty body, so a subclass overrides only the
 * editor-level update and slot events or the element-level attribute, add, remove, content and
 * state events it needs. Every other callback does nothing. No state is kept, so instances need no
 * particular order of calls.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;

/**
 * Abstract implementation of {@link XMLContentChangeListener} interface. Override the
 * methods you are interested in.
 */
public abstract class AbstractXMLContentChangeListener implements XMLContentChangeListener {

	@Override
	public void startModelUpdate(XMLEditor xmlEditor) {
	}

	@Override
	public void endModelUpdate(XMLEditor xmlEditor) {
	}

	@Override
	public void slotChanged(XMLEditor xmlEditor, String slotName, AXml[] contentXml) {
	}

	@Override
	public void attributeModified(AXml observable, AXml element, String attributeName) {
	}

	@Override
	public void elementAdded(AXml observable, AXml element, AXml parent) {
	}

	@Override
	public void elementContentModified(AXml observable, AXml element) {
	}

	@Override
	public void elementRemoved(AXml observable, AXml element, AXml parent) {
	}

	@Override
	public void elementStateChanged(AXml observable, AXml element) {
	}
}
