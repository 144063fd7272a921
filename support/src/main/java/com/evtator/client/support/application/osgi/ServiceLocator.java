package com.evtator.client.support.application.osgi;

/**
 * Finds services by interface type, singly, as an iterable, or as a count.
 */
public interface ServiceLocator {
	<T> Iterable<IService<T>> getServices(Class<T> service);
	<T> IService<T> getService(Class<T> service);
	int countServices(Class<?> service);
}
