/*
 * Gives editor components a shared listener list for EditorComponentEvent handlers. addListener
 * and removeListener delegate to a ListenerSupport, and subclasses broadcast to the registered
 * handlers by calling fireEvent. selectStory does nothing unless a subclass overrides it.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ListenerSupport;

public abstract class AbstractEditorComponent implements EditorComponent {
	//
	// Object model
	//

	/** The listener support. Events are fired via {@link #fireEvent(EditorComponentEvent)}. */
	private ListenerSupport<EditorComponentEvent> listenerSupport = new ListenerSupport<EditorComponentEvent>();

	//
	// Construction
	//

	public AbstractEditorComponent() {
	}

	//
	// Implementation
	//

	/* (non-Javadoc)
	 * @see com.evtator.client.support.applet.misc.Publisher#addListener(com.evtator.client.support.applet.misc.Handler)
	 */
	@Override
	public void addListener(Handler<EditorComponentEvent> listener) {
		listenerSupport.addListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.applet.misc.Publisher#removeListener(com.evtator.client.support.applet.misc.Handler)
	 */
	@Override
	public void removeListener(Handler<EditorComponentEvent> listener) {
		listenerSupport.removeListener(listener);
	}

	//
	// Protected
	//

	protected void fireEvent(EditorComponentEvent event) {
		// Every handler registered through addListener receives the event, including the autosave
		// action's pane-change handler.
		listenerSupport.fireEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.applet.contenteditor.EditorComponent#selectStory
	 */
	@Override
	public void selectStory(String id) {
	}
}
