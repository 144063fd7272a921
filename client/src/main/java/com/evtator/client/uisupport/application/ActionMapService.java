package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

import javax.swing.Action;

/**
 * Map of actions provided by the application.
 */
public interface ActionMapService extends AppService
{
	/**
	 * Get the action that is mapped to the specified key.
	 * @param key the key of the action
	 * @return the action or null if the action doesn't exist
	 */
	Action getAction(String key);
}
