package com.evtator.client.javaclient.layout.eventhandlers;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutApplicationInteractive;
import com.evtator.client.javaclient.layout.events.PlacementChangeEvent;
import com.evtator.client.support.action.ActionManager;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Queues placement change events per document and handles them
 * in a background action.
 */

public final class PlacementChangeEventHandler {

	private static final Logger logger = Logger.getLogger(PlacementChangeEventHandler.class.getName());

	private final LayoutApplication layoutApplication;

	/**
	 * Holds at most one event per document UID, which the replacement logic in handleEvent
	 * enforces.
	 */
	private final List<PlacementChangeEvent> eventQueue = new LinkedList<PlacementChangeEvent>();

	/**
	 * Non-null while a background action is processing the queue. Every change happens under this
	 * handler's lock.
	 */
	private PlacementChangeEventAction action;



	/**
	 * Constructor for interactive application.
	 */
	public PlacementChangeEventHandler(LayoutApplication layoutApplication, LayoutApplicationInteractive layoutApplicationInteractive) {
		// The interactive application parameter is not stored.
		this.layoutApplication = layoutApplication;
	}


	/**
	 * @return The layout application associated with this handler.
	 */
	LayoutApplication getLayoutApplication() {
		return layoutApplication;
	}


	/**
	 * Queues the event and starts handling if no action is running.
	 *
	 * @param event The event.
	 */
	public synchronized void handleEvent(PlacementChangeEvent event) {
		String docUid = event.getDocumentUid();
		if (docUid == null) {
			return;
		}

		// ensure that only one event per document is queued

		boolean found = false;

		for (int i=0, n=eventQueue.size(); i<n; ++i) {
			if (eventQueue.get(i).getDocumentUid().equals(docUid)) {
				// Replaces the event in place, so the document keeps its queue position but is
				// handled with the newest event.
				eventQueue.set(i, event);
				found = true;
				break;
			}
		}

		if (!found) {
			eventQueue.add(event);
		}


		// The running action picks up the new event through nextEvent, so no second action is
		// started.
		if (action != null) {
			return; // there is already an action running
		}

		// start handling
		action = new PlacementChangeEventAction(this, event);
		ActionManager.execute(action);
	}


	/**
	 * @return Next event or null if the queue is empty. If the action passed is not
	 * the active action, null will be returned regardless if there are events queued!
	 */
	synchronized PlacementChangeEvent nextEvent(PlacementChangeEventAction action) {
		if (this.action != action) {
			logger.warning("Illegal state: active action " + action + " != current action " + this.action);
			return null;
		}
		if (eventQueue.isEmpty()) {
			// Clearing the action under the same lock as the emptiness check means an event queued
			// afterwards starts a new action instead of being lost.
			finished(action);
			return null;
		}
		return eventQueue.remove(0);
	}


	synchronized PlacementChangeEvent peekEvent() {
		return eventQueue.isEmpty() ? null : eventQueue.get(0);
	}


	/**
	 * Removes the action.
	 */
	synchronized void finished(PlacementChangeEventAction action) {
		// A stale action must not clear the slot of the currently active one.
		if (this.action != action) {
			logger.warning("Illegal state: active action " + action + " != current action " + this.action);
		} else {
			this.action = null;
		}
	}
}
