package com.evtator.client.support.vfs;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.vfs.AbstractCsVfs;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory and singleton for {@link VirtualFs} creation.
 *
 */
public final class VFileSystemFactory {

	private static final Logger logger = Logger.getLogger(VFileSystemFactory.class.getName());

	/** The one instance of the virtual filesystem or {@code null} if none has been created. */
	private static VirtualFs impl;


	/**
	 * Get OS resp. Virtual FS driver information.
	 *
	 * @return Info
	 */
	public static String getSplashInfo() {
		String backendName, result;
		if (AppEnvironment.isMacintosh()) {
			backendName = "com.evtator.vfs.macsupport.MacCsVfsBackend";
			result = "VFS Mac: ";
		} else if (AppEnvironment.isWindows()) {
			backendName = "com.evtator.vfs.winsupport.WinCsVfsBackend";
			result = "VFS Win: ";
		} else {
			return "VFS: not available";
		}
		try {
			String appIdentifier = RMIHostsConfig.VirtualFilesystemDef.getAppIdentifier();
			if (AbstractCsVfs.isOSDriverLoaded(backendName, appIdentifier)) {
				result += AbstractCsVfs.getOSDriverVersion(backendName, appIdentifier);
			} else {
				result += "not installed";
			}

		} catch (Throwable ex) {
			result += "not available";
		}
		return result;
	}


	/**
	 * Get OS VFS driver version.
	 *
	 * @return Version or {@code null}
	 */
	public static String getOSDriverVersion() {
		String backendName;
		if (AppEnvironment.isMacintosh()) {
			backendName = "com.evtator.vfs.macsupport.MacCsVfsBackend";
		} else if (AppEnvironment.isWindows()) {
			backendName = "com.evtator.vfs.winsupport.WinCsVfsBackend";
		} else {
			return null;
		}
		try {
			String appIdentifier = RMIHostsConfig.VirtualFilesystemDef.getAppIdentifier();
			if (AbstractCsVfs.isOSDriverLoaded(backendName, appIdentifier)) {
				return AbstractCsVfs.getOSDriverVersion(backendName, appIdentifier);
			}
		} catch (Throwable ex) {
			// no virtual filesystem available on that platform.
		}
		return null;
	}


	/**
	 * Create or get the virtual filesystem if available and mounted. Never throws an exception!
	 *
	 * @return File system or {@code null}
	 */
	public static synchronized VirtualFs getOrCreateVirtualFs() {
		// Any failure, including errors, is turned into null, so callers cannot tell "no VFS
		// configured" from "creation failed".
		try {
			return getOrCreateVirtualFsEx();
		} catch (Throwable ex) {
			// errors are swallowed here
			return null;
		}
	}


	/**
	 * Create or get the virtual filesystem if available and mounted.
	 *
	 * @return File system or {@code null}
	 * @throws Exception on error
	 */
	public static synchronized VirtualFs getOrCreateVirtualFsEx() throws Exception {
		VirtualFs virtualFs = impl;

		ApplicationSession appSession = ApplicationSession.getSession();
		// When offline the existing instance is returned as is, without the mounted or alive
		// checks.
		if (!appSession.isOnline()) {
			return virtualFs;
		}

		// check for non-existing (unmounted) file system
		if (virtualFs == null || !virtualFs.isMounted() || !virtualFs.isAlive()) {
			if (virtualFs != null) {
				VFileSystemUtil.logger.warning("Virtual file system no longer available at " + virtualFs.getPhysicalURL());
			}
			virtualFs = null;

			// create in that case
			RMIHostsConfig.VirtualFilesystemDef vfsDef = appSession.getRMIConnection().getHost().getVirtualFsDef();
			if (vfsDef != null) {
				virtualFs = createAndMountFileSystem(vfsDef);
			}
		}
		return virtualFs;
	}


	/** creates, registers and mounts a new file system.
	 */
	private static VirtualFs createAndMountFileSystem(RMIHostsConfig.VirtualFilesystemDef vfsDef) throws Exception {
		// before we create a new instance we must dispose the old one
		if (impl != null) {
			// The old instance must be released before create() overwrites impl, or it would never
			// be disposed.
			impl.dispose();
			impl = null;
		}

		VirtualFs fs = null;
		try {
			logger.info("[vfs] Creating virtual filesystem \"" + vfsDef.name + "\"");
			fs = create(vfsDef);

		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Failed to create virtual filesystem \"" + vfsDef.name + "\": " + ex.getMessage(), ex);
			System.err.println("Failed to create virtual filesystem \"" + vfsDef.name + "\": " + ex.getMessage());
			ex.printStackTrace();

			// Rethrows after logging, so the statements below run only when create succeeded.
			Action.throwThrowable(ex);
		}

		if(fs != null) {
			File mountPoint = null;
			try {
				mountPoint = fs.getMountPoint();

				// check if it is mounted at all
				if (fs.isMountedOn(mountPoint.getAbsolutePath())) {
					logger.info("[vfs] Found existing virtual filesystem \"" + fs.getName() + "\" at " + fs.getPhysicalURL());

					// switch to the remote implementation if the existing file system is alive
					VirtualFs remoteFs = createRemoteImpl(vfsDef);
					if (!remoteFs.isAlive()) {
						logger.warning("[vfs] Found \"dead\" virtual filesystem \"" + fs.getName() + "\" at " +
								fs.getPhysicalURL());
					} else {
						// createRemoteImpl has already stored remoteFs in impl; the local instance
						// is disposed here.
						fs.dispose();
						fs = remoteFs;
					}
				}

				String version = fs.getOSDriverVersion();

				logger.info("[vfs] Mounting virtual filesystem (V." + version + ") \"" + fs.getName()
						+ "\" at " + fs.getPhysicalURL() + " (" + mountPoint.getPath() + ")");
				System.out.println("[vfs] Mounting virtual filesystem (V." + version + ") \"" + fs.getName()
						+ "\" at " + fs.getPhysicalURL() + " (" + mountPoint.getPath() + ")");
				fs.mount();
				// Mounting counts only if the volume is now on the expected mount point; a silent
				// mount failure becomes an IOException.
				if (!fs.isMounted() || !fs.isMountedOn(mountPoint.getAbsolutePath())) {
					throw new IOException("Mount command failed");
				}
			} catch (Exception ex) {
				if (mountPoint != null) {
					logger.log(Level.WARNING, "Failed to mount virtual filesystem \"" + vfsDef.name +
							"\" at " +
							fs.getPhysicalURL() + " (" + mountPoint.getPath() + "): "
									+ ex.getMessage(), ex);
					System.err.println("Failed to mount virtual filesystem \"" + vfsDef.name +
							"\" at " +
							fs.getPhysicalURL() + " (" + mountPoint.getPath() + "): "
									+ ex.getMessage());
				} else {
					logger.log(Level.WARNING, "Failed to mount virtual filesystem \"" + vfsDef.name +
							"\" at " + fs.getPhysicalURL() + ": "
									+ ex.getMessage(), ex);
					System.err.println("Failed to mount virtual filesystem \"" + vfsDef.name +
							"\" at " + fs.getPhysicalURL() + ": "
									+ ex.getMessage());
				}
				ex.printStackTrace();
				// The failed instance is released here (logout, exit or a retry no longer reach
				// it through impl).
				fs.dispose();
				impl = null;
				Action.throwThrowable(ex);
			}
		}
		// Reached only on success; after a mount failure the instance has been disposed and impl
		// cleared.
		impl = fs;
		return fs;
	}


	/**
	 * Creates a new instance of the evtator VFS.
	 * @param vfsdef virtual file system definition object
	 * @return instance of type VirtualFs
	 * @throws Exception
	 */
	private static VirtualFs create(RMIHostsConfig.VirtualFilesystemDef vfsdef) throws Exception {
		if (!vfsdef.isEvtatorVFs()) {
			throw new IllegalArgumentException("Unsupported file system: " + vfsdef.mode);
		}
		impl = new CsVfsImpl(vfsdef);
		return impl;
	}


	/**
	 * Creates a new remote implementation.
	 *
	 * @param vfsdef File system definition
	 * @return File system
	 * @throws Exception on error
	 * @see CsVfsRemoteImpl
	 */
	private static VirtualFs createRemoteImpl(RMIHostsConfig.VirtualFilesystemDef vfsdef) throws Exception {
		if (!vfsdef.isEvtatorVFs()) {
			throw new IllegalArgumentException("Remote implementation can only be created for a evtator VFS");
		}

		impl = new CsVfsRemoteImpl(vfsdef);
		return impl;
	}


	/** get the one instance of a mounted virtual filesystem or {@code null} if none exists.
	 */
	public static synchronized VirtualFs get() {
		return impl;
	}


	/** dispose the given file system.
	 */
	public static void dispose(VirtualFs fs) {
		// Disposes outside the lock; impl is cleared only if it is still this instance, so a newer
		// one stays in place.
		fs.dispose();

		synchronized (VFileSystemFactory.class) {
			if (impl == fs) {
				impl = null;
			}
		}
	}

}
