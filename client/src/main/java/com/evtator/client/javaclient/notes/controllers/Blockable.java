package com.evtator.client.javaclient.notes.controllers;

/**
 * Interface for changing UI after receiving events
 * 
 */
public interface Blockable {

	/**
	 * Lock the controller to prevent user from changing state 
	 */
	public void block();

	/**
	 * Reset the lock
	 */
	public void unblock();

}
