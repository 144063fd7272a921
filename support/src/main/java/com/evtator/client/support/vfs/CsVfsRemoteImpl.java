package com.evtator.client.support.vfs;

import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.Normalizer;
import java.util.Arrays;

/**
 * Implementation of a remote {@link VirtualFs}.
 *
 */
public class CsVfsRemoteImpl implements VirtualFs {

	/**
	 * Holds name, physicalURL and debugLevel; all path resolution below is relative to the mount
	 * point derived from physicalURL.
	 */
	private final RMIHostsConfig.VirtualFilesystemDef fsDef;
	/**
	 * Cached after the first successful getMountPoint call and never reset; a failed check leaves
	 * it null so the next call retries.
	 */
	private volatile File mountPoint; // Mount point (volume) as File instance


	/**
	 * New instance.
	 *
	 * @param fsDef The file system definition
	 */
	CsVfsRemoteImpl(RMIHostsConfig.VirtualFilesystemDef fsDef) {
		this.fsDef = fsDef;
	}


	@Override
	public String getName() {
		return fsDef.name;
	}


	@Override
	public String getPhysicalURL() {
		return fsDef.physicalURL;
	}


	@Override
	public File getMountPoint() throws MalformedURLException {
		if (mountPoint != null) {
			return mountPoint;
		}

		// The URL must be non-null, use the file: protocol and be absolute; each failure is
		// reported as MalformedURLException so callers can treat all of them as "no mount point".
		if (fsDef.physicalURL == null) {
			throw new MalformedURLException("No physicalURL");
		} else if (!fsDef.physicalURL.startsWith("file:")) {
			throw new MalformedURLException("Illegal file URL (wrong protocol): " + fsDef.physicalURL);
		} else if (!URLUtil.isAbsoluteFilePath(fsDef.physicalURL)) {
			throw new MalformedURLException("Illegal file URL (must be an absolut URL): " + fsDef.physicalURL);
		}

		File file = VFileSystemUtil.urlToFile(fsDef.physicalURL);
		// Checked again after conversion because the string test alone does not prove the
		// resulting File is absolute on this platform.
		if (!file.isAbsolute()) {
			throw new MalformedURLException("Illegal file URL (must be an absolut URL): " + fsDef.physicalURL);
		}

		mountPoint = file;
		return file;
	}


	private static boolean hasOption(VirtualFs.ResolveOption option, VirtualFs.ResolveOption... options) {
		// A null or empty varargs array means no option was given.
		return options != null && options.length > 0 && Arrays.asList(options).contains(option);
	}


    @Override
    public File resolveFileForStorage(StorageItem storage, ResolveOption... options) throws IOException {
        // create the file path for the storage item
        String filePath = VFileSystemUtil.createFilePathForStorage(storage);

        // create a file in the virtual filesystem
        File file = new File(getMountPoint(), filePath);
        // Reading the length touches the file through the mounted volume, which this code relies
        // on to get the storage item registered; without the option the File is only built, not
        // accessed.
        if (hasOption(ResolveOption.register, options)) {
            // => make sure we are registered
            file.length();
        }
        return file;
    }


	@Override
	public File resolveFileForRestURL(String restURL, ResolveOption... options) throws IOException {
		// Only service URLs are accepted, in the single-slash or triple-slash form; anything else
		// is rejected before the mount point is touched.
		if (!(restURL.startsWith("evtator:/service/") || restURL.startsWith("evtator:///service/"))) {
			throw new MalformedURLException("Illegal or unsupported evtator REST URL: " + restURL);
		}

		// evtator:/ has two variants: evtator:/service/... or evtator:///service/... => remove above the "/service"
		String path = restURL.startsWith("evtator:///") ? restURL.substring("evtator:///".length()) : restURL.substring("evtator:/".length());

		// URL decode the file part of the evtator naming scheme
		int lastSlash = path.lastIndexOf('/');
		// Only the last segment is URL-decoded, so a decoded slash cannot split it into extra
		// directories. A trailing slash (empty last segment) skips decoding; e.g.
		// "service/a/b%20c" becomes "service/a/b c".
		if (lastSlash < path.length() - 1) {
			String filePart = URLUtil.decodePart(path.substring(lastSlash + 1));
			path = path.substring(0, lastSlash + 1) + filePart;
		}
		return new File(getMountPoint(), path);
	}


	@Override
	public void mount() throws Exception {
		// nothing to mount, we are already mounted
	}

	@Override
	public void umount() throws Exception {
		// do nothing
	}


	@Override
	public boolean isAlive() {
		try {
			// Ping via "ping" file
			File pingFile = new File(getMountPoint(), "_vfs_admin/ping");
			// The ping file reports liveness by its size: exactly one byte means alive, any other
			// size, including a missing file (length 0), means not alive.
			boolean alive = pingFile.length() == 1;	// "1" == true
			return alive;
		} catch (MalformedURLException ex) {
			// If we can't get the mount point, then we are not alive
			return false;
		}
	}


	@Override
	public boolean isMounted() {
		try {
			File volumeFile = getMountPoint();
			return volumeFile.exists() && volumeFile.canRead() && volumeFile.isDirectory();
		} catch (MalformedURLException ex) {
			return false;
		}
	}


	@Override
	public boolean isMountedOn(String mountPointPath) {
		try {
			File file = new File(mountPointPath);
			File volumeFile = getMountPoint();
			// Fast path; falls through to a canonical, NFC-normalized comparison so the same path
			// in different Unicode forms still matches.
			if (volumeFile.equals(file)){
				return true;
			}

			// On Mac we need to take care of Unicode normalization
            // File.compareTo(f) is not doing the normalization
			String cp1 = Normalizer.normalize(volumeFile.getCanonicalPath(), Normalizer.Form.NFC);
			String cp2 = Normalizer.normalize(file.getCanonicalPath(), Normalizer.Form.NFC);
			return cp1.equals(cp2);
		} catch (IOException ex) {
			return false;
		}
	}


	@Override
	public boolean isOSDriverLoaded() {
		// we have no VFS driver locally installed
		return false;
	}


	@Override
	public String getOSDriverVersion() {
		// we have no VFS driver locally installed => we return an 'unknown' version
		return "?.?.?";
	}


	@Override
	public void setExcludePattern(String excludePattern) {
		// ignored for remote implementation
	}


	@Override
	public void invalidateCachedUrl(String restUrl) {
		// do nothing for remote impl
	}


	@Override
	public void dispose() {
		// do nothing for remote impl
	}


	@Override
	public void clear() throws Exception {
		// do nothing for remote impl
	}


	/**
	 * For debugging.
	 */
	@Override
	public AXml toDebugXml() {
		AXml vfsNd = AXml.createElement("vfs");
		vfsNd.setAttr("name", fsDef.name);
		// Fails with a NullPointerException if getMountPoint has never succeeded, because
		// mountPoint is only set there.
		vfsNd.setAttr("mount-point", mountPoint.getAbsolutePath());
		vfsNd.setAttr("debug-level", fsDef.debugLevel);
		vfsNd.setAttr("physical-url", fsDef.physicalURL);
		vfsNd.setAttr("is-remote", true);
		return vfsNd;
	}

}
