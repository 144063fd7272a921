package com.evtator.vfs;

/**
 * The realization  of a virtual filessystem (VFS) must provide implementations of this
 * interface to its operating system's special implementation of the Java Native Interface (JNI).<br>
 */
public interface CsVfsBackendInterface {
	/**
	 * Initialize mounting.
	 * 
	 * @throws IllegalArgumentException
	 *             if mount point is invalid.
	 * 
	 * @throws CsVfsException
	 *             if mount point is invalid.
	 */
	void init(AbstractCsVfs src, String mountPoint) throws IllegalArgumentException, CsVfsException;


	/**
	 * Releases the backend.
	 * 
	 * @throws IllegalArgumentException
	 * @throws CsVfsException 
	 */
	void release() throws IllegalArgumentException, CsVfsException;


	/**
	 * Mounts the filesystem.
	 * 
	 * @throws IllegalArgumentException
	 *             if mount point is invalid.
	 * 
	 * @throws CsVfsException
	 *             if mount point is invalid.
	 */
	void mount() throws IllegalArgumentException, CsVfsException;


	/**
	 * Returns true, if the file system is mounted.
	 */
	boolean isMounted();


	/**
	 * Returns true, if the operating system driver is loaded.
	 */
	boolean isOSDriverLoaded();

	
	/**
	 * Get the version of the OS driver.
	 * 
	 * @return The version string.
	 */
	String getOSDriverVersion();
	

	/**
	 * forceUnmount asks the backend to unmount even when the filesystem is busy.
	 */
	void unmount(boolean forceUnmount) throws CsVfsException;


	MountInfo[] getMountInfo();


	boolean isMountedOn(String mountPoint);
	
	
	void setAppIdentifer(String appIdentifier);


	/**
	 * Pairs the mounted source with its mount point as reported by the backend.
	 */
	public class MountInfo {
		public MountInfo(String mountFrom, String mountTo) {
			this.mountFrom = mountFrom;
			this.mountTo = mountTo;
		}
		private String mountFrom;
		private String mountTo;

		public String getMountFrom() {
			return mountFrom;
		}

		public String getMountTo() {
			return mountTo;
		}
	}
}
