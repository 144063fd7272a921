package com.evtator.client.support.application.osgi;

import com.evtator.client.support.action.Action;

import java.util.logging.Logger;

/**
 * Lifecycle of the embedded module framework: start it, install and start bundles from the server,
 * shut it down with or without waiting, and wipe its cache.
 */
public interface Extender {
	void startOSGiFramework(Logger logger) throws Exception;
	void loadBundlesFromServer(Action action, Logger logger) throws Exception;
	void shutdownOSGiFramework(Logger logger, boolean doWait, long timeout);
	void shutdownOSGiFrameworkEx(Logger logger, boolean doWait, long timeout) throws Exception;
	void deleteOSGiCache(Logger logger);
}
