package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Syncs the OSGi framework's installed bundles with the local -bundles directories and the bundle
 * list the server returns for this client.
 */
public class LoadExtensionsAction extends Action {

	private Framework framework;

	public LoadExtensionsAction(Framework framework) {
		if (framework == null) {
			throw new NullPointerException("No OSGi framework");
		}
		if (framework.getBundleContext() == null) {
			throw new NullPointerException("OSGi framework without BundleContext");
		}
		this.framework = framework;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		if (framework == null) {
			throw new NullPointerException("No OSGi framework");
		}
		if (framework.getBundleContext() == null) {
			throw new NullPointerException("OSGi framework without BundleContext");
		}
		// Get all cached bundles. A copy of the returned array is created, so we can safely iterate over it
		List<Bundle> cachedBundles = new ArrayList<>(Arrays.asList(framework.getBundleContext().getBundles()));

		// Log all existing bundles
		if (logger.isLoggable(Level.INFO)) {
			for (Bundle bundle : cachedBundles) {
				logger.info("found cached bundle: id #" + bundle.getBundleId() + ", " + bundle.getSymbolicName() + ", " + bundle.getLocation());
			}
		}

		// install all bundle dirs passed with -bundles
		String bundlesDirectoryPath = null;
		String[] args = AbstractApplication.getInstance().getCommandLineArguments();
		// Only the last -bundles value counts; a trailing -bundles with no value is ignored.
		for (int i = 0; i < args.length; ++i) {
			if ("-bundles".equals(args[i])) {
				++i;
				if (i < args.length) {
					bundlesDirectoryPath = args[i];
				}
			}
		}
		if (bundlesDirectoryPath != null) {
			List<File> bundlesDirectories = new ArrayList<>();
			// Several directories may be given, split on the platform path separator, for example
			// "a:b" on Unix gives two directories.
			StringTokenizer tok = new StringTokenizer(bundlesDirectoryPath, File.pathSeparator);
			while (tok.hasMoreTokens()) {
				bundlesDirectories.add(new File(tok.nextToken()));
			}
			for (File bundlesDir : bundlesDirectories) {
				// listFiles returns null when the path is not a readable directory, so that
				// directory is skipped.
				File[] files = bundlesDir.listFiles();
				if (files != null) {
					for (File entry : files) {
						if(entry.isHidden()) {
							// ignore hidden entries
						} else if (entry.isFile() && entry.getName().endsWith(".jar")) {
							installBundle(entry.toURI().toString());
						} else if(entry.isDirectory()) {
							// support bundle base directories that contain a manifest
							File manifestFile = new File(entry, "META-INF/MANIFEST.MF");
							if(manifestFile.exists()) {
								// The "reference:" prefix makes the framework use the directory in
								// place instead of copying it into its cache.
								installBundle("reference:" + entry.toURI().toString());
							}
						}
					}
				}
			}
		}

		// Retrieve remote bundles to install
		RMIRequest request = new RMIRequest();
		request.expectResultSlots(new String[]{"data"});
		request = appSession.executeSyncRmiCommand("client.osgi.load-osgi-bundles", request, new CancelerImpl(this)).getRequest();

		AXml responseXml = request.getXmlSlot("data");
		// This first pass only matches server bundles against cached ones; nothing is installed
		// until the uninstall loop below has run.
		for (AXml bundleXml : responseXml.findAll("bundle")) {
			long assetid = bundleXml.getLongEx("@asset-id");
			String fileId = bundleXml.getEx("@file-id");
			String symbolicName = bundleXml.getEx("@symbolic-name");
			String bundleVersion = bundleXml.get("@version", "");
			// For asset 42 and file id "f1" this gives
			// "evtator:/service/assets/asset/id/42/storage/master/file/f1", which must equal the
			// location of an earlier install to count as cached.
			String url = "evtator:/service/assets/asset/id/" + assetid + "/storage/master/file/" + fileId;

			logger.info("OSGI bundle to install: " + symbolicName + " (" + bundleVersion + ") - " + url);

			// check if bundle is already installed
			Bundle cachedBundle = findInstalledBundle(cachedBundles, symbolicName, bundleVersion, url);
			if (cachedBundle != null) {
				logger.info("Bundle is already cached locally: " + symbolicName + " (" + bundleVersion + ") - " + url);

				// remove from list so that all remaining bundles can be uninstalled
				cachedBundles.remove(cachedBundle);
			}
		}

		// Uninstall all other bundles loaded from evtator (those still requested have been removed from the list before)
		for (Bundle bundle : cachedBundles) {
			// Only bundles with a evtator: location are removed; locally installed and framework
			// bundles are left alone.
			if (bundle.getLocation().startsWith("evtator:")) {
				logger.info("Uninstalling cached OSGi bundle: " + bundle.getSymbolicName() + " (" + bundle.getVersion() + ") - " + bundle.getLocation());
				uninstallBundle(bundle);
			}
		}

		// Now install all bundles delivered by the server
		for (AXml bundleXml : responseXml.findAll("bundle")) {
			long assetid = bundleXml.getLongEx("@asset-id");
			String fileId = bundleXml.getEx("@file-id");
			String symbolicName = bundleXml.getEx("@symbolic-name");
			String bundleVersion = bundleXml.get("@version", "");
			String url = "evtator:/service/assets/asset/id/" + assetid + "/storage/master/file/" + fileId;

			// finally, after the other bundles are stopped and removed, install the bundle from url
			logger.info("Installing OSGi bundle: " + symbolicName + " (" + bundleVersion + ") - " + url);
			// For an already cached bundle the call fails, and installBundle only logs that and
			// returns null.
			installBundle(url);
		}
	}

	/**
	 * A match needs the same symbolic name, the same Bundle-Version header (absent counts as "")
	 * and the same location; a null symbolic name never matches.
	 */
	private Bundle findInstalledBundle(Collection<Bundle> bundles, String symbolicName, String bundleVersion, String location) {
		for (Bundle bundle : bundles) {
			String cName = bundle.getSymbolicName();
			String cVersion = bundle.getHeaders().get(Constants.BUNDLE_VERSION);
			if (cVersion == null) {
				cVersion = "";
			}
			String cLocation = bundle.getLocation();

			if (cName != null && cName.equals(symbolicName) && cVersion.equals(bundleVersion) && location.equals(cLocation)) {
				return bundle;
			}
		}

		return null;
	}

	/**
	 * Returns null on any failure, so one broken bundle does not stop the others.
	 */
	private Bundle installBundle(String url) {
		try {
			return framework.getBundleContext().installBundle(url);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Failed to install OSGi bundle " + url, e);
			return null;
		}
	}

	/**
	 * Uninstall is still attempted when stop fails, and both failures are only logged.
	 */
	private void uninstallBundle(Bundle bundle) {
		try {
			bundle.stop();
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Failed to stop OSGi bundle " + bundle.getLocation(), e);
		}

		try {
			bundle.uninstall();
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Failed to uninstall OSGi bundle " + bundle.getLocation(), e);
		}
	}

}
