package com.evtator.client.uisupport.dateeditor;

/**
 * Notified after every model change with the changed model.
 */
public interface DateModelListener {
	
	/**
	 * sent by DateModel when ever anything changes
	 * 
	 * @param m the model that changed
	 */
	public void dateChanged(DateModel m);

	
}
