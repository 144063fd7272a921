package com.evtator.client.support.application;

/**
 * Service owner, service models are generally conceptually owned by some instance
 */
public interface ServiceOwner {

	// empty marker interface
}
