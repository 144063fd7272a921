/*
 * Parses file URLs that point into the user's local folder, laid out as local folder / database
 * name / asset id / file name, and keeps the parts as an immutable value. The check methods match
 * the URL against PATTERN and compare the database name, plus the asset id in one overload. They
 * then go three directories up from the file and compare that folder with the asset manager's
 * local folder. fromURL runs that check first, then reads an element index from the file name. Any
 * exception along the way turns into false or -1.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.MiscUtilities;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Information about a file in Layout's local folder identified by its name.
 */
public class LocalFolderFile {

	/**
	 * Group 1 is the database directory, group 2 is an asset id of at least five digits, and group
	 * 3 is the file name; for example, "file:/home/u/local/mydb/12345/plan_2.pdf" gives mydb,
	 * 12345 and plan_2.pdf.
	 */
	private static final String PATTERN = "file:.*/(.+)/(\\d{5,})/(.+)$";

    /**
     * database name
     */
    public final String dbName;
    /**
     * assetID
     */
    public final long assetId;
    /**
     * file's element index
     */
    public final int elementIdx;
    /**
     * filename
     */
    public final String fileName;

	public LocalFolderFile(String dbName, long assetId, int elementIdx, String fileName) {
		this.dbName = dbName;
		this.assetId = assetId;
		this.elementIdx = elementIdx;
		this.fileName = fileName;
	}

    @Override
    public String toString() {
        return "dbName=" + dbName + ", assetId=" + assetId + ", elementIdx=" + elementIdx + ", fileName=" + fileName;
    }

	public static boolean isLocalFolderFileURL(String url, String dbName, long assetId) {
		// This cheap substring check rejects most URLs before the regex is compiled and matched.
		if (url == null || !url.startsWith("file:") || !url.contains(String.valueOf(assetId))) {
			return false;
		}

		try {
			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(url);
			if (!matcher.matches()) {
				return false;
			}

			// check db name
			String urlDbName = URLUtil.decodePart(matcher.group(1));
			String urlAssetId = matcher.group(2);
			// The parsed id must equal assetId exactly; an id too large for a long throws
			// NumberFormatException, which the catch turns into false.
			if (Long.valueOf(urlAssetId) != assetId) {
				return false;
			}
			// The directory may hold either the raw database name or the name with
			// file-name-forbidden characters replaced for the current OS, so both forms are
			// accepted.
			if (!urlDbName.equals(dbName) && !urlDbName.equals(MiscUtilities.replaceCharsForbiddenInFileNames(dbName, AppEnvironment.isWindows()))) {
				return false;
			}

			// get local folder from url and current user's local folder and compare
			File file = VFileSystemUtil.urlToFile(url);
			// the local folder is three levels above the file
			File localFolder = file.getParentFile().getParentFile().getParentFile();
			if (localFolder == null) {
				return false;
			}
            AssetManager am = (AssetManager) AbstractApplication.getInstance().getAssetManager();
			FileBase assetLocalFolder = am.getLocalFolder(false);
			// A plain equals is tried first; the canonical-path comparison also matches paths that
			// differ only in form, and any IOException it raises also yields false.
			return localFolder.equals(assetLocalFolder) || localFolder.getCanonicalPath().equals(assetLocalFolder.getCanonicalPath());
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same check as the overload above, but without checking the asset id directory against an
	 * expected value.
	 */
	public static boolean isLocalFolderFileURL(String url, String dbName) {
        if (url == null || !url.startsWith("file:")) {
            return false;
        }
        try {
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(url);
            if (!matcher.matches()) {
                return false;
            }

            // check db name
            String urlDbName = URLUtil.decodePart(matcher.group(1));
            if (!urlDbName.equals(dbName) && !urlDbName.equals(MiscUtilities.replaceCharsForbiddenInFileNames(dbName, AppEnvironment.isWindows()))) {
                return false;
            }

            // get local folder from url and current user's local folder and compare
            File file = VFileSystemUtil.urlToFile(url);
            // the local folder is three levels above the file
            File localFolder = file.getParentFile().getParentFile().getParentFile();
            if (localFolder == null) {
                return false;
            }
            AssetManager am = (AssetManager) AbstractApplication.getInstance().getAssetManager();
            FileBase assetLocalFolder = am.getLocalFolder(false);
            return localFolder.equals(assetLocalFolder) || localFolder.getCanonicalPath().equals(assetLocalFolder.getCanonicalPath());
        }
        catch (Exception e) {
            return false;
        }
    }

	public static LocalFolderFile fromURL(String url, String dbName, long assetId) {
		if (!isLocalFolderFileURL(url, dbName, assetId)) {
			return null;
		}

		// url looks ok, extract data ...
		String fileName = URLUtil.decodePart(url.substring(url.lastIndexOf('/') + 1));
		int underlineIdx = fileName.lastIndexOf('_');
		int dotIdx = fileName.lastIndexOf('.');
		int elementIdx = 0;
        // underlineIdx > 0 ignores an underscore at position 0. For example, "plan_2.pdf" gives
        // underscore 4 and dot 6, so the index is 2; "plan_3" has no dot after the underscore, so
        // the substring runs to the end and gives 3.
        if (underlineIdx > 0) {
            // has element index
            if (dotIdx < underlineIdx) {
                // has no extension
                dotIdx = fileName.length();
            }
            try {
                elementIdx = Integer.valueOf(fileName.substring(underlineIdx + 1, dotIdx));
            }
            catch (NumberFormatException e) {
            }
        }

		return new LocalFolderFile(dbName, assetId, elementIdx, fileName);
	}

	public static long getAssetIdFromUrl(String url) {

        if (url == null || !url.startsWith("file:")) {
            return -1;
        }

        try {
        	Pattern pattern = Pattern.compile(PATTERN);
    		Matcher matcher = pattern.matcher(url);
    		
    		if (!matcher.matches()) {
    			return -1;
    		}
            
            // Returns group 2 parsed as a long; a null URL, a non-"file:" URL, no match, or an
            // unparsable number all give -1.
            return Long.parseLong(matcher.group(2));
        }
        catch (Exception e) {
            return -1;
        }
	}
	
	/**
	 * Unlike fromURL, this does not validate the URL against PATTERN; it only reads the last path
	 * segment. It returns -1 when there is no usable "_n" suffix, and it decodes and indexes url
	 * without a null check.
	 */
	public static int getElementIndexFromUrl(String url) {

		int elementIdx = -1;
		
		String fileName = URLUtil.decodePart(url.substring(url.lastIndexOf('/') + 1));
		int underlineIdx = fileName.lastIndexOf('_');
		int dotIdx = fileName.lastIndexOf('.');
		
        if (underlineIdx > 0) {
            // has element index
            if (dotIdx < underlineIdx) {
                // has no extension
                dotIdx = fileName.length();
            }
            try {
                elementIdx = Integer.valueOf(fileName.substring(underlineIdx + 1, dotIdx));
            }
            catch (NumberFormatException e) {
            }
        }
		
		return elementIdx;
	}

}
