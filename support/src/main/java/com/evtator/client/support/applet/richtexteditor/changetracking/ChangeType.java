package com.evtator.client.support.applet.richtexteditor.changetracking;

/**
 * Enum of change types.
 * 
 */
public enum ChangeType {
	/** insert type */
	INSERT,
	/** delete type */
	DELETE,
	/** text moved type */
	MOVED
}
