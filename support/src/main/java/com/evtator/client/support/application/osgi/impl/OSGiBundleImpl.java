/*
 * Wraps one OSGi Bundle and answers descriptive and service queries about it, reading everything
 * live from the bundle on each call rather than caching it. Service lookups go through
 * getServiceOfBundle, which returns an OSGiIServiceImpl holding one acquired use of a service
 * registered by this very bundle. getPeer and getDebugInfo call it and release that use once the
 * service object is obtained. getDebugInfo builds an XML dump from the bundle's identity, manifest
 * headers and services in use, then lets the bundle's own EvtatorBundleService add to it.
 */
package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.osgi.EvtatorBundlePeer;
import com.evtator.client.support.application.osgi.EvtatorBundleService;
import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of {@link com.evtator.client.support.application.osgi.OSGiBundle}.
 */
public class OSGiBundleImpl implements OSGiBundle {
	
	private final Bundle bundle;

	/**
	 * Package-private; OSGiFrameworkImpl creates a new wrapper each time it hands out a bundle.
	 */
	OSGiBundleImpl(Bundle bundle) {
		this.bundle = bundle;
	}
	
	@Override
	public long getBundleId() {
		return bundle.getBundleId();
	}
	
	@Override
	public String getName() {
		// Prefers the manifest Bundle-Name header. With no Bundle-Name and symbolic name "a.b" the
		// result is "a.b", and it can be null if the symbolic name is missing too.
		String name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
		if (name == null || name.isEmpty()) {
			name = bundle.getSymbolicName();
		}
		return name;
	}

	@Override
	public String getSymbolicName() {
		return bundle.getSymbolicName();
	}
	
	@Override
	public String getVersion() {
		return bundle.getVersion().toString();
	}
	
	@Override
	public <T> IService<T> getServiceOfBundle(Class<T> c) {
		// bundles that are not started have no context and thus no registered services
		BundleContext context = bundle.getBundleContext();
		// Only a bundle that is starting, active or stopping has a BundleContext, so for any other
		// bundle no service can be found.
		if (context == null) {
			return null;
		}
		try {
			// We need to iterate over all services with this class name, in order to make sure
			// that we find the one that is exported by the right bundle.
			for (ServiceReference<T> ref : context.getServiceReferences(c, null)) {
				// Identity check against the registering bundle. Services of the same class from
				// other bundles are skipped, and so is a matching reference whose service has
				// gone, because getService then yields null.
				if (ref.getBundle() == bundle) {
					// This is our service!
					T service = context.getService(ref);
					if (service != null) {
						// The getService call above counted one use against this bundle's context;
						// the wrapper owns that use and the caller must call release() to give it
						// back.
						return new OSGiIServiceImpl<T>(service, ref, context);
					}
				}
			}
			// If we get here then we really couldn't find a suitable service.
			return null;
		} catch (InvalidSyntaxException e) {
			// A null filter leaves nothing to parse, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public List<String> getBundleInfo() {
		// Five display lines; the first is the bare name and the rest are labelled.
		return Arrays.asList(
				getName(),
				"Version: " + getVersion(),
				"Symbolic Name: " + getSymbolicName(),
				"URI: " + bundle.getLocation(),
				"Last modified: " + TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, bundle.getLastModified()));
	}
	
	@Override
	public AXml getDebugInfo() {
		AXml xml = AXml.createElement("bundle");
		xml.setAttr("id", bundle.getBundleId());
		xml.setAttr("name", getName());

		AXml infoXml = xml.create("info");
		infoXml.setAttr("symbolic-name", bundle.getSymbolicName());
		infoXml.setAttr("version", bundle.getVersion().toString());
		// Identity hash of the wrapped Bundle object, as opposed to the bundle ID above.
		infoXml.setAttr("object-id", System.identityHashCode(bundle));
		infoXml.setAttr("location", bundle.getLocation());
		infoXml.setAttr("state", bundle.getState());
		infoXml.setAttr("last-modified", TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, bundle.getLastModified()));

		// if this bundle provides a EvtatorBundleService: add information about it
		IService<EvtatorBundleService> bundleIService = getServiceOfBundle(EvtatorBundleService.class);
		// get() re-checks availability and throws IllegalStateException if the service has gone
		// since the lookup. The use is released right away, and the service object itself is kept
		// for the class name and the addDebugInfo call below.
		EvtatorBundleService bundleService = bundleIService != null ? bundleIService.get() : null;
		if (bundleService != null) {
			assert bundleIService != null;
			bundleIService.release();

			AXml evtatorServiceNd = xml.create("evtator-bundle-service");
			evtatorServiceNd.setAttr("class", bundleService.getClass().getName());
			evtatorServiceNd.setAttr("object-id", System.identityHashCode(bundleService));
		}

		// add manifest entries of this bundle
		AXml manifestXml = xml.create("manifest");
		// One entry element per manifest header, in the dictionary's enumeration order.
		Dictionary<String, String> dict = bundle.getHeaders();
		Enumeration<String> keys = dict.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object value = dict.get(key);

			AXml entryXml = manifestXml.appendNewChild("entry");
			entryXml.setAttr("key", key);
			entryXml.setAttr("value", value);
		}

		// add services used by bundle
		if (bundle.getBundleContext() != null) {
			// Only reached for bundles with a context; getServicesInUse returns null when none are
			// in use, hence the check below.
			AXml servicesXml = xml.create("used-services");
			ServiceReference<?>[] servicRefs = bundle.getServicesInUse();
			if (servicRefs != null) {
				for (ServiceReference<?> ref : servicRefs) {
					// Each service is got and ungot in pairs, so the bundle's use counts end where
					// they started; references whose service is gone are skipped.
					Object service = bundle.getBundleContext().getService(ref);
					if (service != null) {
						AXml serviceXml = servicesXml.appendNewChild("service");
						serviceXml.setAttr("class", service.getClass().getName());
						serviceXml.setAttr("object-id", System.identityHashCode(service));

						bundle.getBundleContext().ungetService(ref);
					}
				}
			}
		}

		if (bundleService != null) {
			// Called last, so the bundle's own service can see and extend every element built
			// above.
			bundleService.addDebugInfo(xml);
		}
		return xml;
	}

	@Override
	public String toString() {
		// A symbolic name of "a.b" and ID 7 give "a.b[ID7, #", then the Bundle's identity hash,
		// then "]".
		return getSymbolicName() + "[ID" + getBundleId() + ", #" + System.identityHashCode(bundle) + "]";
	}

	@Override
	public EvtatorBundlePeer getPeer() {
		// Looks only among services registered by this bundle; the result is null when there is
		// none or when the bundle is not started.
		IService<EvtatorBundlePeer> service = getServiceOfBundle(EvtatorBundlePeer.class);
		if(service == null) {
			return null;
		}
		EvtatorBundlePeer peer = service.get();
		// The use is released straight away, so the returned peer is a plain object reference with
		// no held service use.
		service.release();
		return peer;
	}
}
