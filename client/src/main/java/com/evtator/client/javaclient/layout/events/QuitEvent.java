package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Iterator;

/**
 * A LayoutEvent for the quitting of the layout application.
 */
public class QuitEvent extends LayoutEvent
{
	/**
	 * Must match the type attribute LayoutEvent.create compares against.
	 */
	public static final String TYPE = "quit";
	
	public QuitEvent(LayoutApplication layoutApplication, AXml content) {
		super(layoutApplication, TYPE, content);
	}
	
	/**
	 * Call the handler for the layout-application-quit event on all of our 
	 * LayoutListener objects
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
		for (Iterator<LayoutListener> iter = listeners.iterator(); iter.hasNext(); ) {
			LayoutListener l = iter.next();
			// The callback takes no arguments, so listeners receive no event data.
			l.layoutApplicationQuit();
		}
	}
	 	 
	@Override
	public String toString() {
		return "QuitEvent";
	}
}
