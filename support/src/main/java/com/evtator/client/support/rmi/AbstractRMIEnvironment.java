package com.evtator.client.support.rmi;

import com.evtator.support.rmi.RMIClientType;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide different methods to give information about the rmi connected environment.
 */
public abstract class AbstractRMIEnvironment implements RMIEnvironment {
	
	protected static final Logger logger = Logger.getLogger(AbstractRMIEnvironment.class.getName());

	/** Return the current client type of the application. */
	@Override
	public abstract RMIClientType getClientType();

	/** {@inheritDoc} */
	@Override
	public File getHostsXmlFile(boolean forWrite) {
		// A read-only master file in the system-wide location takes precedence; writes always go
		// to the per-user file.
		if (!forWrite) {
			// can only be master, if not for write
			File hostsFile = getMasterResource("hosts.xml");
			if (hostsFile != null) return hostsFile;
		}
		String userHome = System.getProperty("user.home");
		String osName = System.getProperty("os.name");
		// Default path for other systems, relative to the user's home directory, e.g.
		// ~/.evtator/hosts.xml.
		String filePath = ".evtator/hosts.xml";
		// On Windows the folder has no leading dot; on macOS it sits under Library/Preferences.
		if (osName!=null && osName.toLowerCase().startsWith("windows")) {
			filePath = "evtator/hosts.xml";
		} else if (osName!=null && osName.toLowerCase().startsWith("mac")) {
			filePath = "Library/Preferences/evtator/hosts.xml";
		}
		File userHomeFile = new File(userHome);
		File hostsFile = new File(userHomeFile, filePath);
		return hostsFile;
	}
	
	/** Check if a master resource is provided in the OS specific location (read only). */
	private File getMasterResource(String resourceName) {
		logger.info("Check for master resource file: " + resourceName);
		String osName = null;
		osName = System.getProperty("os.name");
		if (osName == null) {
			osName = "";
		} else {
			osName = osName.toLowerCase();
		}
		// osName is never null here; it was replaced by an empty string above.
		boolean isWindows = (osName != null && osName.startsWith("windows"));
		boolean isMac = (osName != null && osName.startsWith("mac"));
		
		File masterResFile = new File(System.getProperty("user.home"));
		String masterFileWin = "evtator\\" + resourceName;
		String masterFileUnix = "evtator/" + resourceName;
		try {
			if (isWindows) {
				// "xp" names use the All Users folder next to the home directory; every other
				// Windows name, which always contains "windows", uses Public.
				if (osName.contains("xp")) {
					masterResFile = masterResFile.getParentFile();
					masterResFile = new File(masterResFile.getAbsolutePath() + "\\All Users\\" + masterFileWin);
				} else if (osName.contains("vista") || osName.contains("windows")) {
					masterResFile = masterResFile.getParentFile();
					masterResFile = new File(masterResFile.getAbsolutePath() + "\\Public\\" + masterFileWin);
				}
			} else if(isMac) {
				masterResFile = new File("/Library/Preferences/" + masterFileUnix);
			} else if (osName.contains("linux")) {
				// Systems other than Windows, macOS and Linux keep the home directory itself,
				// which isFile() then rejects, so null is returned.
				masterResFile = new File("/usr/share/" + masterFileUnix);
			} /* else master resource not supported */

			// The path must be an existing regular file; a directory with that name does not
			// count.
			if (masterResFile.exists() && masterResFile.isFile() && masterResFile.getAbsolutePath().contains(resourceName)) {
				logger.info("Master resource " + resourceName + " found at " + masterResFile.getAbsolutePath() + ", no user definitions for this file possible!");
				return masterResFile;
			} else {
				logger.finest("No master resource for " + resourceName + " found at: " + masterResFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			// Any error while probing is logged and treated as no master file.
			logger.log(Level.WARNING, "Error checking for master resource: " + resourceName, ex);
		}
		return null;
	}
	
	/** Return the current client version. */
	@Override
	public String getClientVersion() {
		return "1.0.0";
	}

	/** Callback after logout. */
	@Override
	public void logoutCallback(String hostname) {
	}

	/** Return the debug level of server logging. */
	@Override
	public String getServerLogginLevelStr() {
		return null;
	}

	/** Caller is just informed that there was a server invoked log. */
	@Override
	public void serverLog(String log) {
	}
	
	/** Return the auto login file inside the client work directory. */
	@Override
	public File getAutoLoginFileInWorkingDir(String filename) {
		return null;
	}
	
	/** Return the auto login file at the default location. */
	@Override
	public File getAutoLoginFile(String filename, boolean forWrite) {
		return null;
	}
}
