package com.evtator.client.uisupport.util;

/**
 * Constants for note icon size.
 */
public interface NoteIconSize {
	/**
	 * Standard note icon size width.
	 */
	public final static int NOTE_ICON_X = 9;
	
	/**
	 * Standard note icon size height.
	 */
	public final static int NOTE_ICON_Y = 19;
}
