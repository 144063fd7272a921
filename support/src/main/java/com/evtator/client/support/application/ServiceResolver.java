/*
 * Declares lookups of application services by type: one instance, every instance, or one instance
 * accepted by a given predicate.
 */
package com.evtator.client.support.application;

import com.evtator.support.fj.FunctionalJava;

public interface ServiceResolver {

	<T extends AppService> T getService(Class<T> serviceType);
	
	<T extends AppService> Iterable<T> getServices(Class<T> serviceType);
	
	<T extends AppService> T getService(Class<T> serviceType, FunctionalJava.F<T, Boolean> predicate);
}
