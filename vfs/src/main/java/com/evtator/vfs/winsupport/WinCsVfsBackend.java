/*
 * Adapts a CBFSConnect storage driver to CsVfsBackendInterface. init wraps the given AbstractCsVfs
 * in a CBEventHandler that receives driver callbacks, then configures and creates the storage.
 * mount attaches that storage at a drive letter, UNC name or existing directory, and unmount
 * removes the mount points and deletes the storage. init must run before mount, and the mp, cbFs
 * and cbEvt fields carry state between these calls. The driver-status queries also work before
 * init by using a temporary driver object.
 */
package com.evtator.vfs.winsupport;

import renrirel.cbfsconnect.CBFSConnect;
import renrirel.cbfsconnect.ECBFSConnectError;
import renrirel.cbfsconnect.ServiceStatus;
import renrirel.cbfsconnect.boolRef;
import renrirel.cbfsconnect.longRef;

import com.evtator.vfs.AbstractCsVfs;
import com.evtator.vfs.CsVfsBackendInterface;
import com.evtator.vfs.CsVfsException;

import java.io.File;
import java.util.logging.Logger;

public class WinCsVfsBackend implements CsVfsBackendInterface {
	private final static String CBFSCONNECT_KEY_V2017 = "YOUR_CBFSCONNECT_REGISTRATION_KEY";
	
	
	/**
	 * Module name passed to initialize and getModuleStatus; setAppIdentifer only affects init if
	 * called before it.
	 */
	private String PRODUCT_NAME = "com.evtator.vfs.EvtatorFS";
	/**
	 * Milliseconds passed to mountMedia, set in init.
	 */
	private int timeoutMS = 0;

	private String mp;
	private CBFSConnect cbFs;
	private CBEventHandler cbEvt;

	private final static Logger logger = Logger.getLogger(CBEventHandler.class.getName());

    @Override
	public void setAppIdentifer(String appIdentifier) {
  	  this.PRODUCT_NAME = appIdentifier;
	}
	
	// per one instance only support one FileSystem:
    @Override
	public void init(final AbstractCsVfs obj, final String mountPoint) throws IllegalArgumentException, CsVfsException {
    	int poolSize = 0;
		if (obj == null )
			throw new IllegalArgumentException("obj must not be null");
		if (mountPoint == null )
			throw new IllegalArgumentException("mountPoint must not be null");
		// A zero capacity is replaced by a fixed large size whose used bytes leave 0x40000000
		// bytes (1 GiB) free.
		if (obj.getCapacity() == 0) {
			obj.setCapacity(0x3FFFFFFFFFFFFFFFL);
			obj.setUsedBytes(   0x3FFFFFFFBFFFFFFFL);
		}
		// For example, 3 wait units give 15000 ms.
		timeoutMS = obj.getMaxWaitUnitsOnReply() * 5000;
		mp = mountPoint;
		poolSize = obj.getMaxNumParallelRequests();
		try {
	    	  cbEvt = new CBEventHandler(obj);
	    	  cbFs = new CBFSConnect(cbEvt);
			  cbFs.setRegistrationKey(CBFSCONNECT_KEY_V2017);
			  logger.warning("try to load driver for " + PRODUCT_NAME);
			  // A false return from initialize is reported as DeviceNotConfigured rather than as a
			  // driver error.
			  if (!cbFs.initialize(PRODUCT_NAME)) {
				  throw new CsVfsException(CsVfsException.ErrorCode.DeviceNotConfigured, "initialization of CBFS failed for " + PRODUCT_NAME);
			  }
			  cbFs.setChangeTimeAttributeSupported(true);
			  cbFs.setMaxWorkerThreadCount(poolSize);
			  cbFs.setMetaDataCacheEnabled(false);
			  cbFs.setMinWorkerThreadCount(0);
			  // A pool size of 1 serializes callbacks and disables parallel processing; any other
			  // size allows up to poolSize worker threads at once.
			  cbFs.setParalleledProcessingAllowed( (poolSize != 1));
			  cbFs.setProcessRestrictionsEnabled(false);
			  cbFs.setSerializeCallbacks( (poolSize == 1));
			  cbFs.setShortFileNameSupport(false);
			  cbFs.setStorageCharacteristics(2);
			  cbFs.setUseFileCreationFlags(true);
			  cbFs.createStorage();
		} catch(ECBFSConnectError e) {
			logger.throwing("WinCsVfsBackend", "init", e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

    @Override
	public void release() throws IllegalArgumentException, CsVfsException {
		// Only drops the driver reference, so isMounted returns false and mount and unmount treat
		// the backend as uninitialized.
		cbFs = null;
	}

    @Override
	public void mount() throws IllegalArgumentException, CsVfsException {
		String mountPath = mp;
        try {
        	if (cbFs == null)
        		throw new IllegalArgumentException("Filesystem isn't initialized. call init() first");
			// The media is mounted before any mount point is added.
			cbFs.mountMedia(timeoutMS);
			//test if Harddisk or Path
			if( mp.endsWith("\\"))
				mountPath = mp.substring(0, mp.length()-1);
			// A trailing backslash was stripped above, so "X:\" and "X:" both take this
			// drive-letter branch.
			if ((mountPath.length() == 2) && mountPath.endsWith(":")) { //we assume it to be Harddisk
				cbFs.addMountingPoint(mountPath); // take only Harddisk letter
				cbEvt.setMountType(CBEventHandler.MountType.DiskLetter);
			} else if (mountPath.startsWith("\\\\")) {				// we assume it to be unc-Name
				// For \\server\share, pos is 8, so uncPath becomes ";server;share" and "share" is
				// added as a separate mount point.
				final int pos = mountPath.indexOf('\\',2);
				if (pos < 0) {
					throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument );
				}
				String uncPath = ";" + mountPath.substring(2, pos) + ";" + mountPath.substring(pos+1);
				cbFs.addMountingPoint(mountPath.substring(pos+1));
				cbFs.addMountingPoint(uncPath, 268697602, null);
				cbEvt.setMountType(CBEventHandler.MountType.UNCPath);
			} else {
				//we assume it to be a Path
				final File test = new File(mountPath);
				// A plain directory path must already exist before it can be used as a mount
				// point.
				if (!test.exists()) {
					throw new CsVfsException(CsVfsException.ErrorCode.InvalidArgument);
				}  
				cbFs.addMountingPoint(mountPath, 131072, null);
				cbEvt.setMountType(CBEventHandler.MountType.DiskPath);
			}
		} catch (ECBFSConnectError e) {
			logger.warning("Can't create mountpoint\"" + mountPath + "\": " + e);
    		throw new IllegalArgumentException(e.getMessage());
		}
	}
	
    @Override
	public boolean isMounted() {
		try {
	    	if (cbFs == null)
	    		return false;
	    	// Driver errors while querying are reported as not mounted.
	    	return cbFs.getActive();
		} catch (ECBFSConnectError e) {
			return false;
		}
	}
	
    @Override
	public void unmount(boolean forceUnmount) throws CsVfsException {
    	if (cbFs == null)
    		return;
		try {
			cbFs.unmountMedia(forceUnmount);
			// Deleting index 0 until the count reaches zero removes every mount point even as the
			// remaining ones shift down; storage is deleted only afterwards.
			while (cbFs.getMountingPointCount() != 0) {
				cbFs.deleteMountingPoint(0);
			}
			cbFs.deleteStorage(forceUnmount);
		} catch(ECBFSConnectError e) {
			logger.throwing("WinCsVfsBackend", "unmount", e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
    @Override
	public boolean isOSDriverLoaded() {
		final boolRef installed = new boolRef();
		final longRef highVersion = new longRef();
		final longRef lowVersion = new longRef();
		final ServiceStatus status = new ServiceStatus();
		try {
			// Uses a temporary driver object when init has not run, so the query also works before
			// init.
			CBFSConnect tmpFs = cbFs  == null ? new CBFSConnect() : cbFs;
			tmpFs.getModuleStatus(PRODUCT_NAME, 2, installed, highVersion, lowVersion, status);
		} catch (ECBFSConnectError cce) {
			installed.setValue(false);
		}
		return installed.getValue();
	}
	
    @Override
	public String getOSDriverVersion() {
		String result = "";
		final boolRef installed = new boolRef();
		final longRef highVersion = new longRef();
		final longRef lowVersion = new longRef();
		final ServiceStatus status = new ServiceStatus();
		try {
			CBFSConnect tmpFs = cbFs  == null ? new CBFSConnect() : cbFs;
			tmpFs.getModuleStatus(PRODUCT_NAME, 2, installed, highVersion, lowVersion, status);
			if (installed.getValue()) {
				result = "" + (highVersion.getValue() >> 16);
				result += "." + (highVersion.getValue() & 0xffff);
				result += "." + (lowVersion.getValue() >> 16);
				result += "." + (lowVersion.getValue() & 0xffff);
			}
		} catch (ECBFSConnectError cce) {
		}
		return result;
	}

    @Override
    public MountInfo[] getMountInfo() {
        return null;
    }

    @Override
    public boolean isMountedOn(String mountPoint) {
		// Outside the exact stored mount point, a drive letter or UNC name counts as mounted
		// whenever that path exists.
		if (isMounted() && mountPoint.equals(mp)) {
			return true;
		} else if (((mountPoint.length() == 2) && mountPoint.endsWith(":")) || mountPoint.startsWith("\\\\")) {		// we assume it to be Harddisk or unc-Name
			final File file = new File(mountPoint);
			return file.exists();
		} 
		return false;
    }
}
