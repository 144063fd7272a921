package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.mac.MacNative;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.support.io.FileBase;

import java.io.File;
import java.util.logging.Level;

/**
 * Implementation of native methods for Mac OS X.
 *
 */
final class LayoutAppNativeUtilMac extends LayoutAppNativeUtil {

	/**
	 * Set before the load is tried, so a failed load is never retried; a later call returns
	 * without error even though the library is missing.
	 */
	private volatile static boolean libLoaded;

	/**
	 * Loads the native mac library once.
	 */
	static void initStatic() throws Exception {
		// The check and set are not atomic: two threads calling at once can both pass the check
		// and both load.
		if (!libLoaded) {
			libLoaded = true;
            try {
    			logger.info("loading macnative library");
    	        MacNative.loadNativeLib();
            }
            catch (Exception e) {
            	logger.log(Level.SEVERE, "Can't load native library 'macnative'", e);
                throw e;
            }
		}
	}	

	protected LayoutAppNativeUtilMac() {
	}

	/**
	 * Mac specific implementation of converting a path to
	 * an application into a plugin path.
	 * <p>
	 * The path is converted to a Mac path if the application uses Mac OS 9 paths,
	 * then precomposed unicode is applied.
	 */
	@Override
	public String toPluginPath(String path, LayoutProcessId processId) {
        if (path == null) {
            throw new IllegalArgumentException("toPluginPath: path not set");
        }
        if (processId == null) {
            throw new IllegalArgumentException("toPluginPath: processId not set");
        }
        try {
			String macPath = path;
			// The order is fixed: the Unix to Mac conversion runs first and the precomposed form
			// is applied to its result. fromPluginPath runs the reverse steps in the reverse
			// order.
			if (usesMacOS9Pathes(processId)) {
                macPath = MacPathUtil.convertPathUnix2Mac(macPath);
			}
            macPath = MacPathUtil.toPrecomposedUnicode(macPath);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Converted to plugin path: " + path + " --> " + macPath);
            }
            return macPath;
        } catch (Exception e) {
            // Any failure, including one from the logging, is wrapped unchecked, so callers see no
            // checked exception.
            throw new RuntimeException("Can't convert to plugin path: " + path, e);
        }
	}
	
	
	/**
	 * Returns true unless the application is InDesign, InDesign Server or InCopy
	 * with a major version of 6 or higher.
	 */
	public static boolean usesMacOS9Pathes(LayoutProcessId processId) {
		LayoutProcessId.Application app = processId.getApplicationType();
		if (app == LayoutProcessId.Application.INDESIGN
			|| app == LayoutProcessId.Application.INDESIGN_SERVER
			|| app == LayoutProcessId.Application.INCOPY ) {
			// Only these three application types look at the version: major 6 and up take Unix
			// paths, 5 and below take Mac OS 9 paths. Every other type always takes Mac OS 9
			// paths.
			return processId.getAppVersion().major < 6;
		} else {
			return true;
		}
	}


	/**
	 * Mac specific implementation of converting a path from an application into a 'normal'
	 * file path for the evtator client.
	 * <p>
	 * The path is converted to decomposed HFS+ unicode, then converted to a unix path
	 * if the application uses Mac OS 9 paths.
	 */
	@Override
	public String fromPluginPath(String path, LayoutProcessId processId) {
        if (path == null) {
            throw new IllegalArgumentException("fromPluginPath: path not set");
        }
        if (processId == null) {
            throw new IllegalArgumentException("fromPluginPath: processId not set");
        }
        try {
            // Decomposition is done before the Mac to Unix conversion, the mirror image of
            // toPluginPath.
            String unixPath = MacPathUtil.toDecomposedHFSPathUnicode(path);
    		if (usesMacOS9Pathes(processId)) {
    			unixPath = MacPathUtil.convertPathMac2Unix(unixPath);
    		}
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Converted from plugin path: " + path + " --> " + unixPath);
            }
            return unixPath;
        } catch (Exception e) {
            throw new RuntimeException("Can't convert from native path: " + path, e);
        }
	}

	/**
	 * Creates an id for the default plugin version of that instance/application from its class member
	 * informations.
	 */
	@Override
	public LayoutProcessId getDefaultProcessId(LayoutApplication layoutApplication) {
		// The version argument -1 and the null short version prefix mean this id does not tie
		// itself to one installed version.
		return LayoutProcessId.createForMac(
			layoutApplication.getName(), layoutApplication.getName(), layoutApplication.getApplicationType(), 
				-1, layoutApplication.getMacAppHandles().getAppBundleIdentifier(), null);
	}
	
	/**
	 * Returns the pid, on Mac: the process serial number.
	 */
	@Override
	public long getPid() {
		return AppleEvent.getProcessSerialNumber();
	}

	/**
	 * MacOS implementation of starting a layout app.
	 * @throws LayoutException
	 */
	@Override
	public void startLayoutApplication(LayoutProcessId processId, 
			LayoutApplication layoutAssetApplication) throws LayoutException {
        logger.info("Will launch layout app " + processId.getName() + " (if not running) ...");
        // A false return means the launch failed; an app that is already running is expected to
        // count as success.
        if (!AppleEvent.launchApplication(processId.getAppBundleIdent())) {
        	throw new LayoutException("failed to start layout application " + processId.getName());
        }
        logger.info("Launching successful");
	}
	

	@Override
	protected String getApplicationImpl(LayoutProcessId processId) {
		String appBundleIdentifier = processId.getAppBundleIdent();
		String shortVersionPrefix = processId.getShortVersionPrefix();
        assert appBundleIdentifier != null : "appBundleIdentifier not set in processId";
        assert shortVersionPrefix != null : "shortVersionPrefix not set in processId";
		String path = AppleEvent.getApp(appBundleIdentifier, shortVersionPrefix);
		return path;
	}
	
	@Override
	public FileBase getApplicationFolder(LayoutProcessId processId) {
		String appBundleIdentifier = processId.getAppBundleIdent();
		String shortVersionPrefix = processId.getShortVersionPrefix();
        assert appBundleIdentifier != null : "appBundleIdentifier not set in processId";
        assert shortVersionPrefix != null : "shortVersionPrefix not set in processId";
        String path = AppleEvent.getAppPath(appBundleIdentifier, shortVersionPrefix);
        // Both null and empty mean the app was not found. The folder returned is the parent of the
        // app path.
        if (path == null || path.length() == 0) {
        	return null;
        }
        return ClientFileFactory.getInstance().toFileBase(new File(path).getParentFile());
	}


	@Override
	public boolean checkForRunningProcessNative(LayoutProcessId processId) {
		String appBundleIdentifier = processId.getAppBundleIdent();
		String shortVersionPrefix = processId.getShortVersionPrefix();
        assert appBundleIdentifier != null : "appBundleIdentifier not set in processId";
        assert shortVersionPrefix != null : "shortVersionPrefix not set in processId";
		// The serial number is stored on processId as a side effect. Zero means no running
		// process, which also clears any earlier value.
		processId.setPsn(AppleEvent.getProcessSerialNumber2(appBundleIdentifier, shortVersionPrefix));
		return processId.getPsn() != 0;
	}


}
