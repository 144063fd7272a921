package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.WinAppHandles;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.win.COMUtil;
import com.evtator.client.support.win.Dispatch;
import com.evtator.client.support.win.WinUtil;
import com.evtator.support.io.FileBase;

import java.io.File;
import java.util.logging.Level;

/**
 * Implementation of native methods for Windows.
 *
 */
final class LayoutAppNativeUtilWin extends LayoutAppNativeUtil {
	
	
	private volatile static boolean libLoaded;

	/**
	 * Loads the native windows lib once and registers as COM server.
	 * @throws Exception if lib can't be loaded or registered as COM server.
	 */
	static void initStatic() throws Exception {
		// Set before either step, so a failed load or COM registration is never retried on a later
		// call. The check and set are not atomic.
		if (!libLoaded) {
			libLoaded = true;
            try {
                System.loadLibrary("EvtaTor-Win");
            }
            catch (Exception e) {
            	logger.log(Level.SEVERE, "Can't load native library 'EvtaTor-Win'", e);
                throw e;
            }
            // Registration runs only after the library loaded, because a failed load throws before
            // this point.
            try {
	            COMUtil.registerServer();
            }
            catch (Exception e) {
            	logger.log(Level.SEVERE, "Can't register as COM server (not running with Administrator rights?)", e);
            	throw e;
            }
		}
	}	

	
	protected LayoutAppNativeUtilWin() {
	}


	/**
	 * Creates an id for the default plugin version of that instance/application from its class member
	 * informations.
	 */
	@Override
	public LayoutProcessId getDefaultProcessId(LayoutApplication layoutApplication) {
		return LayoutProcessId.createForWindows(layoutApplication.getName(), layoutApplication.getName(), 
			layoutApplication.getApplicationType(), -1, layoutApplication.getWinAppHandles().getProgID());
	}


	/**
	 * Windows implementation of converting a path to
	 * an application into a plugin path: unchanged.
	 */
	@Override
	public String toPluginPath(String path, LayoutProcessId processId) {
		return path;
	}


	/**
	 * Windows implementation of converting a path from an application into a 'normal'
	 * file path for the evtator client: unchanged.
	 */
	@Override
	public String fromPluginPath(String path, LayoutProcessId processId) {
		return path;
	}


	/**
	 * Windows implementation of getting the PID, not needed, returns 0.
	 */
	@Override
	public long getPid() {
		return 0;
	}

	/**
	 * Windows specific implementation of starting a layout application:
	 * Only calls CreateInstance or GetActiveObject on the prog id.
	 */
	@Override
	public void startLayoutApplication(LayoutProcessId processId, LayoutApplication layoutApplication) throws LayoutException {
		if (processId == null) {
			throw new NullPointerException("startLayoutApplication: no processId given");
		}
		boolean coInitializeDone = false;
		try {
            logger.info("Will launch layout app " + processId.getName() + " (if not running) ...");
    	    logger.fine("Using prog id "+processId.getProgId()+" for starting.");
	    	// The mode is 2 in server mode and 0 otherwise. coUninitialize runs only if this call
	    	// returned normally.
	    	COMUtil.coInitialize(
	    			(layoutApplication.isServerMode()) ? 2 : 0);
	    	coInitializeDone = true;
			WinAppHandles appHandles = layoutApplication.getWinAppHandles();
			Dispatch d;
			if (appHandles.canCreateInstance()) {
				d = COMUtil.createInstanceByProgID(processId.getProgId());
			} else {
				d = COMUtil.getActiveObjectByProgID(processId.getProgId());
			}
			// The dispatch is only needed to start or reach the app, so it is released at once.
			d.release();
			d = null;
		} catch(Error e) {
			throw e;
		} catch(RuntimeException e) {
			// A RuntimeException from any COM step is logged and reported as LayoutException.
			// Errors pass through and checked throwables become LayoutException.
			logger.log(Level.SEVERE, "Can't launch layout app " + processId.getName(), e);
			throw new LayoutException(e);
		} catch(Throwable e) {
			throw new LayoutException(e);
		} finally {
			if (coInitializeDone) {
		    	COMUtil.coUninitializeNoEx();
			}
		}
	}


	@Override
	protected String getApplicationImpl(LayoutProcessId processId) {
        assert processId.getProgId() != null : "progId not set in processId";
        // null means: check both kinds of apps
        Boolean use32Bit = processId.use32BitApp();
        String path;
        // When use32BitApp is null both registrations are tried, 64-bit first. An empty 64-bit
        // result also falls through to the 32-bit lookup.
        if (use32Bit == null) {
        	// try the 64bit app first, then the 32bit one
        	path = WinUtil.getPathForProgID(processId.getProgId(), false);
        	if (path == null || path.isEmpty()) {
        		path = WinUtil.getPathForProgID(processId.getProgId(), true);
        	}
        } else {
            path = WinUtil.getPathForProgID(processId.getProgId(), processId.use32BitApp());
        }

        // the installed program version has to match the expected app version
        if (path != null) {
            VersionNumber version = new VersionNumber(WinUtil.getProgramVersion(path));
	        // This is a prefix match on the string form. For example, an expected version of "8"
	        // matches an installed "8.1.2", but it also matches "80.0".
	        if (!version.toString().startsWith(processId.getAppVersion().toString())) {
	        	return null;
	        }
        }
        
        return path;
	}

	@Override
	public FileBase getApplicationFolder(LayoutProcessId processId) {
		String path = getApplication(processId);
		if (path == null || path.length() == 0) {
			return null;
		}
		// The path may name the executable and not a folder. A path that does not exist is
		// returned as it is, not as its parent.
		FileBase installDir = ClientFileFactory.getInstance().toFileBase(new File(path));
		if (installDir.exists() && !installDir.isDirectory()) {
			installDir = installDir.getParentFile();
		}
		return installDir;
	}


	@Override
	public boolean checkForRunningProcessNative(LayoutProcessId processId) {
	    Boolean use32Bit = processId.use32BitApp();
	    boolean isProgIdInstanceRunning = false;
        if (use32Bit == null) {
        	// try the 64bit app first, then the 32bit one
	        isProgIdInstanceRunning = WinUtil.checkForRunningInstance(processId.getProgId(), false);
    		if (!isProgIdInstanceRunning) {
	        	isProgIdInstanceRunning = WinUtil.checkForRunningInstance(processId.getProgId(), true);
    		}
        } else {
	        isProgIdInstanceRunning = WinUtil.checkForRunningInstance(processId.getProgId(), use32Bit);
        }
        // A registered running instance alone is not enough: it counts only if the dummy message
        // check also succeeds.
        if (isProgIdInstanceRunning) {
			// check that the running instance is actually reachable
        	return checkAppVersionViaDummyMessage(processId);
        } else {
        	return isProgIdInstanceRunning;
        }
	}
}
