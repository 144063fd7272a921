package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.events.LayoutEvent;

public interface LayoutEventListener {

	/** Called if a layout event was fired. */
	public void handleLayoutEvent(LayoutEvent layoutEvent);
	
}
