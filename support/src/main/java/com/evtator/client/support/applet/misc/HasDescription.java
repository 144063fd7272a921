package com.evtator.client.support.applet.misc;

/**
 * Objects providing a description (a.k.a. "tooltip").
 *
 */
public interface HasDescription {
	
	/**
	 * Returns the description, for example a tooltip text.
	 */
	public String getDescription();
}
