package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;

/**
 * Listen to changes of XMLContent.
 */
public interface XMLContentChangeListener extends CXmlEventListener {

	/**
	 * Called at the beginning of an update.
	 */
	void startModelUpdate(XMLEditor xmlEditor);

	/**
	 * Called at the end of an update.
	 */
	void endModelUpdate(XMLEditor xmlEditor);

	/**
	 * Called when a slot value has changed.
	 * It's not guaranteed that there something changed.
	 */
	void slotChanged(XMLEditor xmlEditor, String slot, AXml[] parent);
}
