/*
 * Platform-specific process helpers for layout applications: resolving an application string per
 * process id, checking whether a process is running, sending quit, and starting an application.
 * The static create picks a Mac or Windows subclass, or null elsewhere, and
 * create(LayoutApplication) also stores the application used for the version check. Process ids
 * with a SOAP URL are checked by a SOAP ping followed by a version comparison through a dummy
 * message; the others go to the subclass's native check. doStaticInitialization runs the matching
 * subclass's static setup.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.support.io.FileBase;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutAppNativeUtil {

	protected static final Logger logger = Logger.getLogger(LayoutAppNativeUtil.class.getName());


	/**
	 * Keyed by processId.toString(), shared by all instances and guarded by its own monitor.
	 */
	private final static HashMap<String, String> applicationCache = new HashMap<>();

	/**
	 * After clearing, the next getApplication call for each key computes its value again.
	 */
	public static final void resetApplicationCache() {
		synchronized (applicationCache) {
			applicationCache.clear();
		}
	}

	/**
	 * The first call per key computes through the subclass and stores even a null result, since
	 * containsKey sees null entries; the lock is held during getApplicationImpl, so concurrent
	 * lookups for other keys wait.
	 */
	public final String getApplication(LayoutProcessId processId) {
		String key = processId.toString();
		synchronized (applicationCache) {
			if (!applicationCache.containsKey(key)) {
				applicationCache.put(key, getApplicationImpl(processId));
			} // if
			return applicationCache.get(key);
		} // synchronized
	} // getApplication()


	protected abstract String getApplicationImpl(LayoutProcessId processId);


	public abstract FileBase getApplicationFolder(LayoutProcessId processId);

	public abstract String toPluginPath(String winPath, LayoutProcessId processId);

	public abstract String fromPluginPath(String macPath, LayoutProcessId processId);

	public abstract LayoutProcessId getDefaultProcessId(LayoutApplication layoutApplication);


	public static void doStaticInitialization() throws Exception {
		// On any other platform there is nothing to initialize.
		if (AppEnvironment.isMacintosh()) LayoutAppNativeUtilMac.initStatic();
		else if (AppEnvironment.isWindows()) LayoutAppNativeUtilWin.initStatic();
	}


	public static LayoutAppNativeUtil create() {
		if (AppEnvironment.isMacintosh()) return new LayoutAppNativeUtilMac();
		if (AppEnvironment.isWindows()) return new LayoutAppNativeUtilWin();
		return null;
	}

	public static LayoutAppNativeUtil create(LayoutApplication layoutApplication) {
		LayoutAppNativeUtil util = create();
		if (util != null) {
			util.layoutApplication = layoutApplication;
		}
		return util;
	}

	public final boolean checkForRunningProcess(LayoutProcessId processId, boolean logError) {
		try {
			if (processId.getSoapURL() != null) {
				// use SOAP
				LayoutAppCommunicationSOAP comm = new LayoutAppCommunicationSOAP();
				comm.init();
				// A failed ping means the process counts as not running; a reply goes on to the
				// version check.
				if (comm.sendPing(processId, false, 5)) {
					return checkAppVersionViaDummyMessage(processId);
				}
				else {
					return false;
				}
			}
			else {
				return checkForRunningProcessNative(processId);
			}
		}
		catch (Throwable e) {
			if (logError) {
				logger.log(Level.WARNING, "checkForRunningProcess: " + processId + " --> " + e.getMessage(), e);
			} else {
				logger.info("checkForRunningProcess: " + processId + " --> " + e.getMessage());
			}
			return false;
		}
	}

	protected abstract boolean checkForRunningProcessNative(LayoutProcessId processId);

	private LayoutApplication layoutApplication;

	/**
	 * Compares the running application version with the app version of the process id
	 * via a dummy message. Uses the layoutApplication given at creation, or a temporary
	 * one matching the application type if none was given.
	 */
	protected boolean checkAppVersionViaDummyMessage(LayoutProcessId processId) {
		// With no stored application a temporary one is created for the check and disposed in
		// finally, even when the check throws.
		if (this.layoutApplication == null) {
			// create a temporary LayoutApplication to compare the running application version with the given app version via dummy message:

			LayoutApplication layoutApplication = null;
			try {

				LayoutProcessId.Application applicationType = processId.getApplicationType();
				// Other application types leave it null, and the check below then returns true.
				if (applicationType == LayoutProcessId.Application.INDESIGN || applicationType == LayoutProcessId.Application.INDESIGN_SERVER) {
					layoutApplication = InDesignApplication.createInstance(true, false);
				}
				else if (applicationType == LayoutProcessId.Application.INCOPY) {
					layoutApplication = InCopyApplication.createInstance();
				}
				return checkAppVersionViaDummyMessage(processId, layoutApplication);
			} finally {
				if (layoutApplication != null) {
					layoutApplication.dispose();
				}
			}
		}
		else {
			return checkAppVersionViaDummyMessage(processId, this.layoutApplication);
		}
	}

	private boolean checkAppVersionViaDummyMessage(LayoutProcessId processId, LayoutApplication layoutApplication) {
		try {
			// With no application to ask, the process is accepted.
			if (layoutApplication == null) return true; // no application to ask

			VersionNumber runningAppVersion = null;

			// create a dummy message:
			LayoutMessage message = layoutApplication.createMessage();
			// The dummy command asks the running process to reply, and the reply's plugin element
			// carries its application_version.
			message.appendDummyCommand(processId);
			layoutApplication.executeMessage(message, processId, false, false, 10);
			String versionStr = message.getOutputXml().get("plugin@application_version");
			if (versionStr != null) {
				runningAppVersion = new VersionNumber(versionStr);
			}

			VersionNumber appVersion = processId.getAppVersion();
			// Only major and minor are compared: a running 15.1.3 matches an expected 15.1.0, but
			// 15.2 does not match 15.1. A missing version attribute counts as a match.
			if (runningAppVersion == null || (runningAppVersion.major == appVersion.major && runningAppVersion.minor == appVersion.minor)) {
				return true;
			} else {
				return false;
			}
		}
		catch (Exception e) {
			// dummy message not available
			logger.log(Level.WARNING, "Can't compare running application version with given app version via ping message", e);
			// Any failure of the dummy message counts as a match, so the check rejects a process
			// only on a proven version difference.
			return true;
		}
	}

	public final boolean sendQuit(LayoutProcessId processId, boolean logError) {
		try {
			if (processId.getSoapURL() != null) {
				// use SOAP
				LayoutAppCommunicationSOAP comm = new LayoutAppCommunicationSOAP();
				comm.init();
				return comm.sendQuit(processId, true, 5);
			}
			else {
				// Without a SOAP URL there is no way to send quit, so false is returned.
				return false;
			}
		}
		catch (Throwable e) {
			if (logError) {
				logger.info("Failed to execute Soap-Command \"quit\". " + e.getMessage());
			}
			return false;
		}
	}

	public abstract void startLayoutApplication(LayoutProcessId processId, LayoutApplication layoutApplication) throws LayoutException;

	public abstract long getPid();

}
