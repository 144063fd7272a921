package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.osgi.EvtatorBundlePeer;
import com.evtator.client.support.application.osgi.EvtatorBundleService;
import com.evtator.client.support.application.osgi.Extender;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.support.io.FileBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs an embedded Apache Felix framework whose storage cache lives in the preferences folder, one
 * directory per client type. Starting creates the framework, publishes it through
 * OSGiFrameworkImpl.setFramework and starts it, retrying once after wiping a cache that already
 * existed. loadBundlesFromServer installs bundles through an action chain when online, starts
 * inactive bundles, and wraps each EvtatorBundleService in a peer registered back into its bundle.
 * Shutdown stops the published framework and clears the static reference.
 */
public final class ExtenderImpl implements Extender {

	@Override
	public void startOSGiFramework(final Logger logger) throws Exception {
		FileBase cacheDir = getCacheDir();
		// Recorded before starting. If start fails on a newly created cache, deleting it cannot
		// help, so the cache is removed and the error rethrown. If the cache already existed, the
		// start is retried once on a clean directory, and a second failure propagates.
		boolean cacheDirExisted = cacheDir.exists();
		try {
			startInternal(cacheDir, logger);
		} catch (Exception e) {
			deleteRecursive(cacheDir);
			if (!cacheDirExisted)
				throw e;
			logger.log(Level.WARNING,
					"Failed to start OSGi framework. Will delete local cache and try again.",
					e);
			startInternal(cacheDir, logger);
		}
	}

	private FileBase getCacheDir() {
		// For a client type named "desktop" this yields preferences/felix-osgi-cache-desktop, so
		// different client types never share a cache.
		FileBase cacheDir = AbstractApplication.getPreferencesFolder().getChildFile("felix-osgi-cache-" + AbstractApplication.getInstance().getClientType().getName());
		return cacheDir;
	}

	private void startInternal(FileBase cacheDir, Logger logger) throws Exception {
		try {
			logger.info("Installing OSGi framework");
			FrameworkFactory factory = new org.apache.felix.framework.FrameworkFactory();
	        Map<String, String> properties = new HashMap<>();
			cacheDir.mkdirs();
			logger.info("OSGi cache dir: " + cacheDir.getAbsolutePath());
			properties.put("org.osgi.framework.storage", cacheDir.getAbsolutePath());
			String bootDelegation = getBootDelegationProperty(logger);
			// Packages listed here are loaded from the parent class loader instead of being
			// imported through bundle wiring.
			properties.put("org.osgi.framework.bootdelegation", bootDelegation);
			// use the "app" class loader as parent for the framework class loader
			properties.put("org.osgi.framework.bundle.parent", "app");
	        Framework framework = factory.newFramework(properties);
	        framework.init();
			OSGiFrameworkImpl f = new OSGiFrameworkImpl(framework, cacheDir);
			// Published after init and before start, so OSGiFramework.getFramework() already
			// returns it while bundles start.
			OSGiFrameworkImpl.setFramework(f);
			logger.info("Starting OSGi framework");
			framework.start();
			logger.info("OSGi framework started");
		} catch (Exception e) {
			// Stops the framework and clears the static so a retry starts fresh.
			shutdownOSGiFramework(logger, true, 0);
			OSGiFrameworkImpl.setFramework(null);
			throw e;
		}
	}

	/**
	 * Precedence is the JVM system property, then the user preference osgi@boot-delegation, then
	 * the built-in default list. On any Throwable a warning is logged and the value found so far,
	 * possibly null, is returned.
	 */
	private String getBootDelegationProperty(Logger logger) {
		String result = null;
		try {
			// default uses jvm property
			result = System.getProperty("evtator.osgi.framework.bootdelegation");
			if (result == null) {
				result = ApplicationSession.getSession().getUserPreferencesXml().get("osgi@boot-delegation",
						null);
			}
			if (result == null)
				return "com.evtator.*,javafx.*,com.sun.javafx.*";
		} catch (Throwable e) {
			logger.log(Level.WARNING,
					e.getMessage(), e);
		}
		logger.info("OSGi BootDelegation: " + result);
		return result;
	}


	@Override
	public void loadBundlesFromServer(Action action, Logger logger) throws Exception {
		OSGiFrameworkImpl f = (OSGiFrameworkImpl) OSGiFramework.getFramework();
		// Starts the framework lazily when this is called before startOSGiFramework.
		if (f == null) {
			logger.warning("OSGi framework not yet created. Trying to create new one.");
			this.startOSGiFramework(logger);
			f = (OSGiFrameworkImpl) OSGiFramework.getFramework();
			assert f != null;
		}
		// now we must have a framework
		Framework framework = (Framework) f.getFrameworkImpl();

		if (ApplicationSession.getSession().isOnline()) {
			// install bundles from server
			LoadExtensionsAction lac = new LoadExtensionsAction(framework);
			try {
				action.executeNextEx(lac);
			} catch (Exception e) {
				// Clears the action's exception state and rethrows, so the failure reaches this
				// method's caller.
				action.clearExceptionState();
				throw e;
			}
		}

		// start all bundles that are not active yet
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			// Any state other than ACTIVE, such as INSTALLED or RESOLVED, gets a start attempt;
			// bundles that fail are uninstalled in startBundle.
			if (bundle.getState() != Bundle.ACTIVE)
				startBundle(bundle, logger);
		}

		BundleContext context = framework.getBundleContext();
		// A null filter matches every registration. Each service object is wrapped in a peer and
		// initialized, and the peer is registered through the providing bundle's own context, so
		// that bundle owns the registration. If peer.init throws, the exception leaves the loop
		// and later services are not processed.
		for (ServiceReference<EvtatorBundleService> ref : context.getServiceReferences(EvtatorBundleService.class, null)) {
			Bundle bundle = ref.getBundle();
			EvtatorBundleService service = context.getService(ref);
			if (service != null) {
        		EvtatorBundlePeerImpl peer = new EvtatorBundlePeerImpl(bundle, service);
        		peer.init();
        		bundle.getBundleContext().registerService(EvtatorBundlePeer.class, peer, null);
        		context.ungetService(ref);
			}
    	}
	}

	/**
	 * Catches Throwable, so linkage errors from a bundle are also logged; the failed bundle is
	 * then uninstalled so it is not retried on the next pass.
	 */
	private void startBundle(Bundle bundle, Logger logger) {
		try {
			logger.info("Starting OSGi bundle: " + bundle.getSymbolicName() + "[" + bundle.getBundleId() + "]");
			bundle.start();
		}
		catch (Throwable e) {
			logger.log(Level.SEVERE, "Failed to start OSGi bundle " + bundle.getSymbolicName(), e);
			try {
				bundle.uninstall();
			}
			catch (Throwable e2) {
				logger.log(Level.SEVERE, "Failed to uninstall OSGi bundle " + bundle.getSymbolicName(), e2);
			}
		}
	}

	@Override
	public void shutdownOSGiFramework(Logger logger, boolean doWait, long timeout) {
		try {
			shutdownOSGiFrameworkEx(logger, doWait, timeout);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Failed to shutdown OSGi framework", e);
		}

	}

	@Override
	public void shutdownOSGiFrameworkEx(Logger logger, boolean doWait, long timeout) throws Exception {
		OSGiFrameworkImpl f = (OSGiFrameworkImpl) OSGiFramework.getFramework();
		if (f != null) {
			logger.info("Shutdown of OSGi framework");
			@SuppressWarnings("resource")
			Framework framework = (Framework) f.getFrameworkImpl();
			framework.stop();
			// The static is cleared after stop() is requested but before waiting. With a timeout
			// of 0, waitForStop waits without limit, as startInternal's cleanup call does.
			OSGiFrameworkImpl.setFramework(null);
			if (doWait)
				framework.waitForStop(timeout);
		}
	}

	/**
	 * Depth-first: children are removed before their directory because a directory delete only
	 * succeeds when it is empty.
	 */
	private void deleteRecursive(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	@Override
	public void deleteOSGiCache(Logger logger) {
		FileBase cacheDir = getCacheDir();
		logger.info("Deleting OSGi cache directory: " + cacheDir);
		deleteRecursive(cacheDir);
	}

}
