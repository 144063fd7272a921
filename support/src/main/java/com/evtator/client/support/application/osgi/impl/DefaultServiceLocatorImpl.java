/*
 * Null-object locator. Whatever class is asked for, callers get an empty set, a null reference or
 * zero, so their not-found paths run without special casing.
 */
package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.ServiceLocator;

import java.util.Collections;

// Service locator that never finds any service.
public final class DefaultServiceLocatorImpl implements ServiceLocator {

	@Override
	public <T> Iterable<IService<T>> getServices(Class<T> service) {
		return Collections.<IService<T>>emptySet();
	}

	@Override
	public <T> IService<T> getService(Class<T> service) {
		return null;
	}

	@Override
	public int countServices(Class<?> service) {
		return 0;
	}
}
