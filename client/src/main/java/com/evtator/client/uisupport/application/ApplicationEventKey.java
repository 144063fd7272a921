package com.evtator.client.uisupport.application;

/**
 * Application event key.
 */
public class ApplicationEventKey {

	public static final ApplicationEventKey WINDOW_DEFINITIONS_CHANGED = new ApplicationEventKey("WINDOW_DEFINITIONS_CHANGED");
	public static final ApplicationEventKey WINDOW_CONTENT_CHANGED = new ApplicationEventKey("WINDOW_CONTENT_CHANGED");

	/**
	 * Event key name - used by toString
	 */
	protected final String name;

	/**
	 * Constructor
	 * @param name the name.
	 */
	public ApplicationEventKey(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// A null name gives the generic class label, so toString never returns null.
		return (name != null ? name : "ApplicationEventKey");
	}

}
