package com.evtator.client.support.vfs;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.MiscUtilities;
import com.evtator.vfs.AbstractCsVfsNode;

import java.io.File;
import java.net.MalformedURLException;
import java.text.Normalizer;
import java.util.logging.Logger;

/**
 * <p>Specific virtual file system utilities, e.g. handle file URLs like
 * file:/C:/evtator/web/service/assets/asset/id/45<br>
 * Here, the file url shows paths of the virtual file system resources REST url
 * <code>evtator://service/assets/asset/id/45</code></p>
 *
 */
public class VFileSystemUtil {

	/**
	 * <p>Default regex pattern of file names to be excluded from the virtual file system.</p>
	 */
	public final static String DEFAULT_EXCLUDE_PATTERN = ".*\\.idlk$|^~.*|^\\._.*"; // lock and temporary files

	private final static String ASSET_SERVICE_PRAEFIX = "/service/assets/asset/id/";
	private final static String ASSET_SERVICE_SHORT_PRAEFIX = "/service/assets/short/";
	private final static String RESOURCE_SERVICE_PRAEFIX = "/service/resources/";

	static final Logger logger = Logger.getLogger(VFileSystemUtil.class.getName());

	/**
	 * <p>Whether given absolute path might be a VFS URL, i.e. contains one
	 * of prefixes defined in {@link #indexOfResourcePath(String)}</p>
	 *
	 * @param uri absolute URL (with starting <code>file:</code>)
	 * @return whether given uri might actually be a VFS url
	 */
	public static boolean isVirtualFileSystemURL(String uri) {
		if ((uri != null) && URLUtil.isAbsoluteFilePath(uri)) {
			// The index must be greater than zero, not just found, so a prefix at the very start
			// of the string does not count; a mount point must come before it.
			return (VFileSystemUtil.indexOfResourcePath(uri) > 0);
		} else {
			return false;
		}
	}

	/**
	 * Get first index of any valid VFS resource path prefix, defined by
	 * {@link #ASSET_SERVICE_SHORT_PRAEFIX}, {@link #ASSET_SERVICE_PRAEFIX} and
	 * {@link #RESOURCE_SERVICE_PRAEFIX}, in given uri.
	 *
	 * @param uriPart uri to search in
	 * @return index of the prefix or -1 if none is found
	 */
	private static int indexOfResourcePath(String uriPart) {
		// Prefixes are tried in a fixed order and the first one found wins, not the leftmost of
		// the three.
		int i = uriPart.indexOf(ASSET_SERVICE_PRAEFIX);
		if (i == -1) {
			i = uriPart.indexOf(ASSET_SERVICE_SHORT_PRAEFIX);
		}
		if (i == -1) {
			i = uriPart.indexOf(RESOURCE_SERVICE_PRAEFIX);
		}
		return i;
	}

	/**
	 * <p>Convert given file URL, e.g.<br>
	 * <code>file:/C:/evtator/web/service/assets/asset/id/45</code><br>
	 * to rest url, i.e.<br>
	 * <code>evtator://service/assets/asset/id/45</code><br>
	 * Returns <code>null</code> if url does not contain a virtual file system resource path.</p>
	 *
	 * @param fileUrl file URL
	 * @return rest URL
	 */
	public static String fileUrlToRestUrl(String fileUrl) {
		if ((fileUrl != null) && URLUtil.isAbsoluteFilePath(fileUrl)) {
			int i = indexOfResourcePath(fileUrl);
			if (i == -1) {
				return null;
			} else {
				return "evtator://" + fileUrl.substring(i);
			}
		} else {
			return null;
		}
	}

	//-------------------------------------------------------------------------
	// File name utilities
	//-------------------------------------------------------------------------

	/**
	 * <p>Make output file name valid:<br>
	 *
	 * <pre>
	 * - replace forbidden chars in file names
	 * - if name starts with other than alphanumeric or ["-_+="], cut them off
	 * - if nothing is left, use "_"
	 * </pre>
	 *
	 * </p>
	 *
	 * @param fileName actual file name (not a URL)
	 * @returns valid file name
	 */
	public static String createValidFileName(String fileName) {
		fileName = MiscUtilities.replaceCharsForbiddenInFileNames(fileName, AppEnvironment.isWindows());
		// Strips every leading character that is not a letter, digit or one of "-_+="; for example
		// "~.tmp" becomes "tmp".
		while (!fileName.isEmpty() && !isValidFileNameFirstChar(fileName.charAt(0))) {
			fileName = fileName.substring(1);
			// while anything in front, cut off
		}
		if (fileName.isEmpty()) {
			fileName = "_";
		}
		return fileName;
	}

	private static boolean isValidFileNameFirstChar(char c) {
		return (Character.isLetterOrDigit(c) || ("-_+=".indexOf(c) >= 0));
	}
	/**
	 * <p>Returns the evtator:/// REST URL with encoded parts (asset name) from given {@link StorageItem}.</p>
	 *
	 * <p>The asset is taken from {@link StorageItem#getAssetDTO()}.</p>
	 *
	 * @throws InternalError in case the path cannot be computed
	 */
	public static String createUrlForStorage(StorageItem storage) {
		return "evtator:///" + createFilePathForStorage(storage, true);
	}

	/**
	 * <p>Returns the path (without URL prefix 'evtator:///') from given {@link StorageItem}, with
	 * the asset name not encoded.</p>
	 *
	 * <p>The asset is taken from {@link StorageItem#getAssetDTO()}.</p>
	 *
	 * @throws InternalError in case the path cannot be computed
	 */
	public static String createFilePathForStorage(StorageItem storage) {
		return createFilePathForStorage(storage, false);
	}

	/**
	 * @param storage storage item to create the path for
	 * @param urlEncode whether the file name part is URL encoded
	 * @return full path with maybe encoded parts (asset name) of given storage item
	 */
	private static String createFilePathForStorage(StorageItem storage, boolean urlEncode) {
		try {
			Asset asset = storage.getAssetDTO();
			Mimetype mimetype;
			 // A mimetype given directly on the storage item takes precedence over the one looked
			 // up by its key.
			 if (storage.getMimetypeInternal() == null) {
			     mimetype = ApplicationSession.getSession().getCachedTables().getEntry(storage.getMimetypeKey());
			 } else {
			     mimetype = ApplicationSession.getSession().getCachedTables().getEntry(Mimetype.newPk(storage.getMimetypeInternal()));
			 }
			AssetElement actual = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
			int i = storage.getElementIdx();
			// Only the element at index 0 that is also the root actual element gets no
			// "/element/actual/<i>" part; a value of -1 marks this case for the path built below.
			if ((i == actual.getIdx()) && (i == 0)) {
				// storage is on the root actual element with index 0,
				// so no element part is added to the path
				i = -1;
			}

			String name = createValidFileName(asset.getName());
			String ext = mimetype.getExtension();
			if (ext == null) {
			    ext = "";
			}
			// Drops an extension already present in the asset name, compared case-insensitively,
			// so that "Report.PDF" with ".pdf" does not end up as "Report.PDF.pdf".
			if (!ext.isEmpty() && name.toLowerCase().endsWith(ext.toLowerCase())) {
				name = name.substring(0, name.length() - ext.length());
			}

			// by default, no suffix - just asset name plus extension
			String suffix = "";
			// get sequence index for given element
			int seqIndex = storage.getElementEx().struct().getSequenceIndex();
			// if sequence index is greater 0 or if there is more than 1 storage item with this key
			if (seqIndex > 0 || storage.getAsset().struct().getStorageItemIter(storage.getKey()).count() > 1) {
				// add "_<element-idx>" to file name
				suffix = "_" + i;
			}
			// so we have "<asset-name>_<element-idx><ext>", e.g. "Product Folder_4.doc"
			// or just "<asset-name><ext>" otherwise
			suffix = suffix + ext;

			name = name + suffix;
			// The suffix is passed along so that shortening keeps the element index and the
			// extension, cutting only the asset name.
			name = AbstractCsVfsNode.truncateFileName(name, suffix);
			if (urlEncode) {
				name = URLUtil.encodePart(name);
			}

			String filePath = ASSET_SERVICE_PRAEFIX.substring(1) + asset.getId() + ((asset.getCurrversion() == 0) ? "" : "/version/" + asset.getVersion()) +
					((i == -1) ? "" : "/element/actual/" + i) + "/storage/" + storage.getKey() + "/file/" + name;
			return filePath;
		} catch (Throwable t) {
			throw new InternalError(t.getMessage());
		}
	}

	/**
	 * <p>Convert given JAVA file URL to {@link File} that might be on virtual file system.<br>
	 * <b>NOTE</b>: This takes resource path into account, i.e. if given URL points to
	 * a resource on the VFS (containing e.g. "/service/assets/asset/id/45/version/5..."), only the
	 * mount point part and the file name are decoded.</p>
	 *
	 * @param fileUrl the file url that might point to a resource path from virtual file system
	 * @return File the file in FS
	 */
	public static File urlToFile(String fileUrl) throws MalformedURLException {
		if (fileUrl == null) {
			throw new MalformedURLException("no URL");
		}

		if (!isVirtualFileSystemURL(fileUrl)) {
			// not a VFS file -> regular URL to file
			File result = URLUtil.urlToFile(fileUrl);
	        // Mac desktop paths are converted to decomposed Unicode form; web mode leaves them
	        // unchanged.
	        if (AppEnvironment.isMacintosh() && !AppEnvironment.isWeb()) {
	            String p = MacPathUtil.toDecomposedHFSPathUnicode(result.getPath());
	            result = new File(p);
	        }
	        return result;

		} else {
			// check, starts with file:	(no prefix allowed)
			if (!(fileUrl.startsWith("file:"))) {
				throw new MalformedURLException("Illegal file URL (wrong protocol): " + fileUrl);
			}

			// the URL ends with the file name preceded by a slash
			int i = fileUrl.lastIndexOf('/');
			// Both values count from just after "file:", which is 5 characters long.
			assert (i >= 5);	// file:/

			int j = fileUrl.indexOf("/service/");
			assert (j >= 5);	// file:/

			String fileName = URLUtil.decodePart(fileUrl.substring(i + 1, fileUrl.length()));
			// Only the mount point and the file name are decoded; the service path between them is
			// used as it stands.
			String mountPoint = URLUtil.decodePart(fileUrl.substring(5, j));
			String path = fileUrl.substring(j, i + 1);
			String fsPath = mountPoint + path + fileName;

			// For example "///C:/..." becomes "C:/...", and "///Volumes/..." becomes
			// "/Volumes/...".
			if (fsPath.startsWith("///")) {
				if (URLUtil.isDriveLetter(fsPath, 3)) {
					fsPath = fsPath.substring(3);	// remove all three slashes (and keep drive, containing colon)
				} else {
					fsPath = fsPath.substring(2);	// remove first two slashes
				}
			} else if (fsPath.startsWith("//")) {
				// A leading "//" marks a network share, which uses backslashes on Windows.
				if (File.separatorChar == '\\') {
					fsPath = fsPath.replace('/', '\\');
				}
			} else if (fsPath.startsWith("/")) {
				// /C:/
				if (URLUtil.isDriveLetter(fsPath, 1)) {
					fsPath = fsPath.substring(1);
				}
			}
	        if (AppEnvironment.isMacintosh() && !AppEnvironment.isWeb()) {
	            fsPath = MacPathUtil.toDecomposedHFSPathUnicode(fsPath);
	        }
			return new File(fsPath);
		}
	}

	/**
	 * <p>Convert given File to valid file URL. Path parts from the VFS resource path
	 * ("service/assets" or "service/resources") on are not escaped.</p>
	 *
	 * @param file a java file
	 * @return String
	 */
	public static String fileToUrl(File file) {
		String path = file.getPath();
		if (File.separatorChar != '/') {
			path = path.replace(File.separatorChar, '/');
		}
		// check whether this is actually a resource path on file system
		boolean isVFSPath = (indexOfResourcePath(path) > 0);

		// For example "C:/a" becomes "/C:/a", so joining the parts after "file:" gives
		// "file:/C:/a".
		if (URLUtil.isDriveLetter(path, 0)) {
			// must be absolute on windows due to device letter
			path = '/' + path;
		}
		// Names are composed to NFC before encoding, so the same name gives the same URL whatever
		// Unicode form the file system returned.
		path = Normalizer.normalize(path, Normalizer.Form.NFC);

		// encode the path parts, e.g. "C:\Ab Empfänger.mp3" gives "file:/C:/Ab%20Empf%C3%A4nger.mp3"
		String[] x = path.split("/");

		boolean mustEscape = true;
		for (int i = 0; i < x.length; i++) {
			// The last part, the file name, is always encoded, even inside a VFS path.
			if (i == x.length - 1) {
				x[i] = URLUtil.encodePart(x[i]);
			} else {
				// After the leading slash is added, index 1 holds the drive letter, which stays
				// unencoded.
				if ((i == 1) && URLUtil.isDriveLetter(x[i], 0)) {
					// the device letter - we keep it
				} else {
					// element in path
					// from the start of either service/assets or service/resources on, do not escape any part
					if (isVFSPath
							&& x[i].equals("service")
							&& (x[i + 1].equals("assets") || x[i + 1].equals("resources"))) {
						mustEscape = false;
					}
					if (mustEscape) {
						x[i] = URLUtil.encodePart(x[i]);
					}
				}
			}
		}
		StringBuilder buf = new StringBuilder("file:");
		for (int i = 0; i < x.length; i++) {
			if (i > 0) {
				buf.append('/');
			}
			buf.append(x[i]);
		}
		return buf.toString();
	}
}
