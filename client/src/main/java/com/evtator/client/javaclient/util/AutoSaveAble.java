package com.evtator.client.javaclient.util;

/**
 * This interface identifies the windows (normally AppWindows) whose changes
 * can be saved automatically.
 */
public interface AutoSaveAble {
	
	/**
	 * Saves the changes of this window
	 */
	public void save();

	/**
	 * Marks if this Window has changes, which must be autosaved
	 */
	public boolean isChanged();

} // end of AutoSaveAble
