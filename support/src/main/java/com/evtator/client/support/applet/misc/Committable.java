package com.evtator.client.support.applet.misc;

/**
 * Interface provided by components that support applying pending changes to their model.
 */
public interface Committable {
	
	public void commitChanges();
}
