package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.osgi.IService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of an {@link IService}; wraps a {@link ServiceReference} and a {@link BundleContext}
 * and provides {@link IService} methods for a safe access on the service.
 */
class OSGiIServiceImpl<T> implements IService<T> {
	/**
	 * These fields are set to null by release(); a null context marks the wrapper as released.
	 */
	private BundleContext context;
	private ServiceReference<T> ref;
	private T service;

	OSGiIServiceImpl(T service, ServiceReference<T> ref, BundleContext context) {
		if (service == null) {
			throw new NullPointerException("no service");
		}
		if (ref == null) {
			throw new NullPointerException("no service reference");
		}
		if (context == null) {
			throw new NullPointerException("no context");
		}
		this.context = context;
		this.ref = ref;
		this.service = service;
	}

	@Override
	public T get() {
		// Calling get() after release() throws instead of handing out a released service.
		if (context == null) {
			throw new IllegalStateException("getService() called on OSGiServiceRef, which was already released");
		}

		// check if service is still available
		T srv = context.getService(ref);
		if (srv == null) {
			throw new IllegalStateException("Service is no longer available: " + ref);
		}
		// The check takes a second usage count and gives it back right away, so the count held
		// since construction stays as it was.
		context.ungetService(ref);

		return service;
	}

	@Override
	public void release() {
		if (context != null) {
			try {
				context.ungetService(ref);
			} catch (Exception e) {
				Logger.getLogger(OSGiIServiceImpl.class.getName()).log(Level.WARNING, "Failed to release OSGi service: " + ref, e);
			}

			// Clearing the fields makes a second release() call do nothing and also turns off the
			// finalize warning.
			context = null;
			ref = null;
			service = null;
		}
	}

	// log a warning on forgotten release() call
	@Override
	protected void finalize() throws Throwable {
		// Errors are swallowed so that finalization always reaches super.finalize().
		try {
			if (service != null) {
				Logger.getLogger(OSGiIServiceImpl.class.getName()).warning("Reference to OSGi service was not released #" + hashCode() + ": " + ref);
				release();
			}
		} catch (Throwable t) {
		}
		super.finalize();
	}
}
