/*
 * Callback that AppleEvent.handleEvent looks up by event class plus ID, and whose short result it
 * returns.
 */
package com.evtator.client.support.mac;

public interface AppleEventHandler
{
	short handleEvent(AppleEvent event, String eventClass, String eventID);
}
