package com.evtator.client.support.applet.misc.var;

/**
 * This is a interface for classes that might be bound as updater to a Var using bind.
 * 
 *
 */
public interface Updater {

	/**
	 * Is called when the bound value of the binding that contains the updater has changed.
	 */
	public void update();
}
