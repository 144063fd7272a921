package com.evtator.client.support.serveractions;

/**
 * Listener interface for changes of the server action list. This
 * action are associated with the application session which holds a
 * session-wide available list of actions. This list can be changed at
 * runtime on the server and the server informs the client about it
 * with CommandManager events. This listener is fired to inform about
 * changes on the server action list.
 */
public interface ServerActionListener
{
	/**
	 * this method is called when the serverActions list has changed
	 */
	public void serverActionsChanged();
}
