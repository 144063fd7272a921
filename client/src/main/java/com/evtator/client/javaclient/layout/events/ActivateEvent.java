package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Iterator;

/**
 * A LayoutEvent for the activation or deactivation of the layout application
 * window.
 */
public class ActivateEvent extends LayoutEvent
{
	/**
	 * These strings double as the event type read by LayoutEvent.create, so changing them stops
	 * matching incoming events.
	 */
	public static final String TYPE_ACTIVATE = "activate";
	public static final String TYPE_DEACTIVATE = "deactivate";
	
	private boolean isActivated;
	
	/**
	 * Constructor for an activation or deactivation event
	 */
	public ActivateEvent(LayoutApplication layoutApplication, AXml content, 
			boolean isActivated) {
		
		// The type string is chosen from the flag, so getType and isActivated always agree.
		super(layoutApplication, isActivated ? TYPE_ACTIVATE : TYPE_DEACTIVATE, 
				content);
		
		this.isActivated = isActivated;
	}
	
	/**
	 * Constructor for an activation or deactivation event
	 * used for internal events (events not from layout app process) 
	 */
	public ActivateEvent(LayoutApplication layoutApplication, boolean isActivated) {
		// No XML content is kept for internal events, so getContent returns null here.
		super(layoutApplication, isActivated ? TYPE_ACTIVATE : TYPE_DEACTIVATE, null);
		
		this.isActivated = isActivated;
	}
	
	/**
	 * @return whether the layout application has been activated or deactivated
	 */
	public boolean isActivated() {
		return isActivated;
	}

	/**
	 * Notify all LayoutListener objects that the activation state of 
	 * the layout application has changed.
	 */
	@Override
	public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners) {
		// Each listener gets only the boolean, not this event.
		for (Iterator<LayoutListener> iter = listeners.iterator(); iter.hasNext(); ) {
			LayoutListener l = iter.next();
			l.layoutApplicationActivationChanged(isActivated);
		}
	}

	@Override
	public String toString() {
		return "ActivateEvent[activated=" + isActivated + "]";
	}
	
}
