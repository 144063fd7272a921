/*
 * Finds services through the framework's own BundleContext and hands them out wrapped in
 * OSGiIServiceImpl, each holding one acquired use that the caller gives back with release().
 * getServices returns a lazy iterable whose iterators walk the references found at call time,
 * probing each one and skipping those whose service has gone. getService takes the single
 * reference the framework ranks highest. countServices counts only references whose service can be
 * obtained right now. The framework context is fetched again on every call.
 */
package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.application.osgi.ServiceLocator;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Implementation of a {@link ServiceLocator} using an OSGi {@link Framework}.
 */
public final class OSGiServiceLocatorImpl implements ServiceLocator {
	
	private Framework framework;
	
	public OSGiServiceLocatorImpl(OSGiFramework framework) {
		// Relies on getFrameworkImpl returning the launch Framework, as OSGiFrameworkImpl does.
		this.framework = (Framework) framework.getFrameworkImpl();
	}

	@Override
	public <T> Iterable<IService<T>> getServices(Class<T> c) {
		BundleContext ctx = framework.getBundleContext();
		// Without a context nothing can be found; a fresh exception is logged only for its stack
		// trace, and an empty result is returned.
		if (ctx == null) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "No context avialable for OSGi framework", new IllegalStateException());
			return Collections.emptyList();
		}
		Collection<ServiceReference<T>> refs = getServiceReferences(ctx, c);
		// The references are listed now, but each one is resolved to a service only as the result
		// is iterated.
		if (refs.isEmpty()) {
			return Collections.emptySet();
		}
		return new IServiceIterable<T>(refs);
	}

	private <T> Collection<ServiceReference<T>> getServiceReferences(BundleContext ctx, Class<T> c) {
		try {
			// A null filter has nothing to parse, so the checked exception is rethrown unchecked.
			return ctx.getServiceReferences(c, null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public <T> IService<T> getService(Class<T> c) {
		BundleContext ctx = framework.getBundleContext();
		// The framework picks the reference with the highest service ranking; the result is null
		// when none is registered.
		ServiceReference<T> ref = ctx.getServiceReference(c);
		if (ref == null) {
			return null;
		}
		T service = ctx.getService(ref);
		if (service == null) {
			return null;
		}
		// The wrapper keeps the use acquired by getService above, and the caller must release it.
		return new OSGiIServiceImpl<T>(service, ref, ctx);
	}

	@Override
	public int countServices(Class<?> c) {
		int count = 0;
		BundleContext ctx = framework.getBundleContext();

		if (ctx == null) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "No context avialable for OSGi framework", new IllegalStateException());
		} else {
			// Each obtainable service is counted and its use returned at once, so use counts are
			// left unchanged. For example, three references where one service was unregistered
			// meanwhile give 2.
			for (ServiceReference<?> ref : getServiceReferences(ctx, c)) {
				Object service = ctx.getService(ref);
				if (service != null) {
					++count;
					ctx.ungetService(ref);
				}
			}
		}
		return count;
	}

	/**
	 * Iterable that returns IService<T> instances for the {@link ServiceReference}s passed via the
	 * constructor.
	 */
	private final class IServiceIterable<T> implements Iterable<IService<T>> {
		private final Collection<ServiceReference<T>> serviceRefs;

		IServiceIterable(Collection<ServiceReference<T>> serviceRefs) {
			this.serviceRefs = serviceRefs;
		}

		@Override
		public Iterator<IService<T>> iterator() {
			// Each call starts a new pass over the same reference collection.
			return new IServiceIterator<T>(serviceRefs);
		}
	}

	/**
	 * Iterator that returns IService<T> instances for the {@link ServiceReference}s passed via the
	 * constructor.
	 */
	private final class IServiceIterator<T> implements Iterator<IService<T>> {
		private final Iterator<ServiceReference<T>> iter;
		private ServiceReference<T> cachedNextRef; // cached ref, because hasNext and next must work
		
		IServiceIterator(Collection<ServiceReference<T>> serviceRefs) {
			iter = serviceRefs.iterator();
		}
		
		@Override
		public boolean hasNext() {
			// Repeated hasNext calls return the cached reference instead of moving past it.
			return nextRef() != null;
		}

		@Override
		public IService<T> next() {
			ServiceReference<T> ref = nextRef();
			if (ref == null) {
				throw new NoSuchElementException();					
			}
			// Clearing the cache lets the next hasNext or next call move on to the following
			// reference.
			cachedNextRef = null;

			BundleContext ctx = framework.getBundleContext();
			// This second getService is the use the returned wrapper holds. The service can vanish
			// between the probe in nextRef and this call, which is the case the check below
			// handles.
			T service = ctx.getService(ref);
			if (service == null) {
				// the service was unregistered since it was found by nextRef()
				throw new IllegalStateException("Service no longer available: " + ref);
			}
			return new OSGiIServiceImpl<T>(service, ref, ctx);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}

		private ServiceReference<T> nextRef() {
			if (cachedNextRef == null) {
				BundleContext ctx = framework.getBundleContext();
				while (iter.hasNext()) {
					ServiceReference<T> ref = iter.next();
					// Probes availability; a reference whose service is gone is consumed and
					// skipped.
					T service = ctx.getService(ref);
					if (service != null) {
						// found one
						// service already retrieved so we can now immediately unget it
						ctx.ungetService(ref);

						cachedNextRef = ref;
						break;
					}
				}
			}
			return cachedNextRef;
		}
	}
	
}
