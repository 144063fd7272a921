/*
 * Adapts an OSGi launch Framework to the OSGiFramework API. It exposes the framework's bundles as
 * OSGiBundleImpl wrappers, builds a debug XML dump from them and creates service locators bound to
 * this instance; the cache directory is only stored and handed back.
 */
package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.application.osgi.ServiceLocator;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.io.File;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Implementation of {@link OSGiFramework}. 
 */
final class OSGiFrameworkImpl extends OSGiFramework {
	private final Framework frameworkImpl;

	private final File cacheDir;

	OSGiFrameworkImpl(Framework framework, File cacheDir) {
		frameworkImpl = framework;
		this.cacheDir = cacheDir;
	}

	@Override
	public Object getFrameworkImpl() {
		return frameworkImpl;
	}

	File getCacheDir() {
		return cacheDir;
	}

	static void setFramework(OSGiFrameworkImpl framework) {
		// Stores the instance in the currentFramework field inherited from OSGiFramework.
		currentFramework = framework;
	}

	@Override
	public Iterable<OSGiBundle> getBundles() {
		// The bundle array is read once, when getBundles is called, so bundles installed
		// afterwards are not included; each Bundle gets a fresh OSGiBundleImpl wrapper.
		return IterableFj.map(IterableFj.arrayIterable(frameworkImpl.getBundleContext().getBundles()), new FunctionalJava.F<Bundle, OSGiBundle>() {
			@Override
			public OSGiBundle f(Bundle b) {
				return new OSGiBundleImpl(b);
			}
		});
	}

	@Override
	public OSGiBundle getBundle(long bundleId) {
		Bundle bundle = frameworkImpl.getBundleContext().getBundle(bundleId);
		// Null for an ID that no bundle in the framework has.
		if (bundle == null) {
			return null;
		}
		return new OSGiBundleImpl(bundle);
	}

	@Override
	public AXml getDebugInfo() {
		AXml xml = AXml.createElement("osgi-framework");
		AXml bundlesXml = xml.create("bundles");
		// One child per bundle, each built by OSGiBundleImpl.getDebugInfo.
		for (OSGiBundle bundle : getBundles()) {
			bundlesXml.appendChild(bundle.getDebugInfo());
		}
		return xml;
	}

	@Override
	public ServiceLocator createServiceLocator() {
		return new OSGiServiceLocatorImpl(this);
	}

}
