/*
 * Receives type changes and submitted searches from a quick search bar.
 */
package com.evtator.client.uisupport.util;

public interface QuicksearchComponentListener {
	public void searchTypeChanged(SearchType searchType); 
	public void search(SearchType searchType, String userInput);
}
