package com.evtator.client.uisupport.xmleditor2;

/**
 * Empty implementation of the {@link XMLEditorListener} interface for editor events like
 * rebuild start/end or content changed. Override the methods you are interested in.
 */
public class AbstractXMLEditorListener implements XMLEditorListener {

	/**
	 * No-op defaults; the class is concrete, so it can also be instantiated directly as a listener
	 * that ignores all events.
	 */
	@Override
	public void editorRebuildBegin(String dialogName) {
	}

	@Override
	public void editorRebuildEnd(String dialogName) {
	}

	@Override
	public void contentChanged(XMLWidget changedWidget, String key) {
	}
}
