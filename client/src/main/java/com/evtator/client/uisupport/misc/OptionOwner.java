package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.misc.var.IVar;

/**
 * Gives access to named options.
 */
public interface OptionOwner {

	/**
	 * Get the option with given name.
	 */
	public IVar getOption(String name);
}
