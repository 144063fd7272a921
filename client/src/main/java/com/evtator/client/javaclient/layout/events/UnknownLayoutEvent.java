package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

/**
 * A LayoutEvent for an event of unknown type from the
 * layout application.
 */
public class UnknownLayoutEvent extends LayoutEvent
{
	/**
	 * Not one of the types matched in LayoutEvent.create; it marks events whose type was not
	 * recognised.
	 */
	public static final String TYPE = "unknown";
	

	/**
	 * Keeps the raw XML so the unrecognised payload stays available through getContent.
	 */
	public UnknownLayoutEvent(LayoutApplication layoutApplication, AXml content) {
		super(layoutApplication, TYPE, content);
	}
	
	/**
	 * Does not notify any LayoutListener objects.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
	}
	
	
	@Override
	public String toString() {
		return "UnknownLayoutEvent";
	}

}
