package com.evtator.client.javaclient.layout.events;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

/**
 * Base class for events of the LayoutApplication
 * @see LayoutApplication
 * @see LayoutListener
 */
public abstract class LayoutEvent
{
	private String type;
	protected LayoutApplication layoutApplication;
	protected AXml content;
	
	/**
	 * Subclasses pass a fixed type and may pass null content for internally created events.
	 */
	protected LayoutEvent(LayoutApplication layoutApplication, String type, AXml content) {
		this.layoutApplication = layoutApplication;
		this.type = type;
		this.content = content;
	}
	
	/**
	 * @return type of the event
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return xml content of the event (raw data structure)
	 */
	public AXml getContent() {
		return content;
	}

	/**
	 * @return layout application to which this event belongs
	 */
	public LayoutApplication getForApplication() {
		return layoutApplication;
	}
	
	/**
	 * Create the specific event from the event xml of the layout application. This method 
	 * always creates an event but may return a default 'unknown' one for unknown events
	 */
	public static LayoutEvent create(LayoutApplication layoutApplication, AXml eventXml) {
		// Dispatches on the type attribute; a missing or unmatched type falls through to
		// UnknownLayoutEvent instead of failing.
		String eventType = eventXml.get("@type");
		if (SelectionChangeEvent.TYPE.equals(eventType)) {
			return new SelectionChangeEvent(layoutApplication, eventXml);
		}
		else if (ActivateEvent.TYPE_ACTIVATE.equals(eventType)) {
			return new ActivateEvent(layoutApplication, eventXml, true);
		}
		else if (ActivateEvent.TYPE_DEACTIVATE.equals(eventType)) {
			return new ActivateEvent(layoutApplication, eventXml, false);
		}
		else if (LockingViolationEvent.TYPE.equals(eventType)) {
			return new LockingViolationEvent(layoutApplication, eventXml);
		}
		else if (PlacementChangeEvent.TYPE.equals(eventType)) {
			return new PlacementChangeEvent(layoutApplication, eventXml);
		}
		else if (DocClosingEvent.TYPE.equals(eventType)) {
			return new DocClosingEvent(layoutApplication, eventXml);
		}
		else if (DropEvent.TYPE.equals(eventType) || 
				DropEvent.MULTI_DROP_TYPE.equals(eventType)) {
			// The original type is passed so DropEvent can tell a multi drop from a single one.
			return new DropEvent(layoutApplication, eventXml, eventType);
		}
		else if (QuitEvent.TYPE.equals(eventType)) {
			return new QuitEvent(layoutApplication, eventXml);
		}
		// Never returns null, so callers may call notifyListeners on the result without checking.
		return new UnknownLayoutEvent(layoutApplication, eventXml);
	}

	/**
	 * Each subclass decides which listener callback to fire; some leave this empty.
	 */
	abstract public void notifyListeners(ThreadSafeListeners<LayoutListener> listeners);

	@Override
	public String toString() {
		return type;
	}
}
