package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;

/**
 * Layout application listener interface. 
 *
 * This interface needs to be implemented to receive events notified by 
 * the LayoutApplication associated with a document. 
 * 
 */
public interface LayoutListener {
	
	/** 
	 * Dispatched if the document selection has changed. 
	 * 
	 * @param event the layout event
	 */		
	void layoutDocumentSelectionChanged(SelectionChangeEvent event);
	
	/** 
	 * Dispatched if the document is being closed. 
	 * 
	 * @param event the layout event
	 */	
	void layoutDocumentClosing(DocClosingEvent event);
	
	/** 
	 * Dispatched if the online state changes. 
	 * 
	 */	
	void layoutOnlineStateChanged(boolean newOnlineState);

	/** 
	 * Dispatched if the activation state of the layout application changes. 
	 * 
	 */	
	void layoutApplicationActivationChanged(boolean isActive);

	/**
	 * Dispatched if the layout application was quit. 
	 */
	void layoutApplicationQuit();

	/** 
	 * Dispatched if the layout application was quit and then restarted. 
	 */
	void layoutApplicationRestarted();

}
