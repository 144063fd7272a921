/*
 * Collects static file helpers: picking a non-colliding file name within a length limit, copying
 * with verification afterwards, comparing java.io.File paths, running privileged file operations
 * and formatting byte counts for display. getUniqueFile relies on truncateFileName to fit each
 * candidate name into the limit. Apart from the logger and size constants, the class holds no
 * state.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.exception.AuthorizationFailedException;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
    private static final Logger logger = Logger.getLogger(FileUtil.class.getName());
    private static final String SYSTEM_ASSET_RESOURCE_URL = "evtator:///service/assets/asset;evtator:resource-key=evtator:system";

    // File size constants
    private static final double SPACE_KB = 1024.0;
    private static final double SPACE_MB = 1024.0 * 1024.0;
    private static final double SPACE_GB = 1024.0 * 1024.0 * 1024.0;
    private static final double SPACE_TB = 1024.0 * 1024.0 * 1024.0 * 1024.0;
    
    /**
     * Checks if file name is unique in its folder. If the file already exists an alternative name is generated (path is the same).
     * 
     * @return A file with unique name
     */
    public static FileBase getUniqueFile(FileBase f, int maxLength) {
        // Requires a limit of at least three characters; a null file yields null and a file that
        // does not yet exist is returned unchanged.
        Check.isTrue(maxLength >= 3, "getUniqueFile: maxLength must be >= 3");
        
        if (f == null) {
            return null;
        }
        
        if (!f.exists()) {
            return f;
        }
        
        FileBase uniqueFile = f;
        String fileName = f.getFileNameWithoutExtension();
        String fileExtension = f.getFileExtension();
        FileBase parentFolder = f.getParentFile();
        
        // An over-long existing name is first shortened keeping its extension; the loop below only
        // adds numbers if that shortened name is taken too.
        if (f.getName().length() > maxLength) {
            String uniqueFileName = truncateFileName(fileName, fileExtension, maxLength);
            uniqueFile = parentFolder.getChildFile(uniqueFileName);
        } 
        
        // Counts up from 1 until a free name is found, truncating the base name so base,
        // underscore, counter and extension stay within maxLength; there is no upper bound on
        // attempts.
        int counter = 1;
        while (uniqueFile.exists()) {
            String suffix = "_" + counter + fileExtension;
            String uniqueFileName = truncateFileName(fileName, suffix, maxLength);
            uniqueFile = parentFolder.getChildFile(uniqueFileName);
            counter++;
        }
        
        return uniqueFile;
    }

    /**
     * Shortens the file name so that file name + suffix fit into maxLength
     * 
     * @param fileName  base filename
     * @param suffix    part appended to the file name
     * @return          complete filename (file name + suffix)
     */
    public static String truncateFileName(String fileName, String suffix, int maxLength) {
        Check.isTrue(maxLength > 0, "truncateFileName: maxLength must be > 0");
        Check.isTrue(suffix.length() <= maxLength, "extension part is too long: {0}, limit={1}", suffix, maxLength);
        // Only the base name is cut; the suffix is kept whole. For fileName abcdefgh, suffix
        // _12.txt and maxLength 10, 8 + 7 exceeds 10, so the base becomes abc and the result
        // abc_12.txt. A suffix exactly maxLength long leaves an empty base.
        if (fileName.length() + suffix.length() > maxLength) {
            fileName = fileName.substring(0, maxLength - suffix.length());
        }
        return fileName + suffix;
    }
    
    /**
     * Return maximum filename length supported on the system
     * 
     * @return 250
     */
    public static int getMaxFilenameLength() {
        // Fixed value, not queried from the file system.
        return 250;
    }

    /**
     * Return maximum directory name length (without path) supported on the system
     * 
     * @return 250 or 244 on Windows
     */
    public static int getMaxDirnameLength() {
        if (AppEnvironment.isWindows()) {
            // The Windows APIs have a limit of MAX_PATH (260) characters. This limit restricts fully qualified path names to fewer than 260 characters (including the terminating null character). 
            return 244;
        } else {
            // Any environment AppEnvironment does not report as Windows gets 250.
            return 250;
        }
    }
    
    public static void copy(FileBase sourceFile, FileBase targetFile) throws IOException {
        // Source length is read before copying so the final size check compares against the source
        // as it was when the copy began.
        long length = sourceFile.length();
        logger.fine("copy (" + length + " bytes): " + sourceFile + " --> " + targetFile);

        try {
            targetFile.copyFrom(sourceFile);
        } catch (IOException ex) {
            // On failure these checks run in order and replace the exception with the first
            // matching, more specific message; when none matches, the original exception is
            // rethrown.
            if (!sourceFile.exists()) {
                throw new IOException("copy failed: source file does not exist: " + sourceFile);
            }
            if (!sourceFile.canWrite()) {
                throw new IOException("copy failed: no write access on source file: " + sourceFile);
            }
            if (!targetFile.getParentFile().isDirectory()) {
                throw new IOException("copy failed: target folder does not exist: " + targetFile.getParentFile());
            }
            if (!targetFile.getParentFile().canWrite()) {
                throw new IOException("copy failed: no write access on target folder: " + targetFile.getParentFile());
            }
            if (targetFile.exists() && !targetFile.canWrite()) {
                throw new IOException("copy failed: no write access on existing target file: " + targetFile);
            }
            // rethrow exception
            throw ex;
        }

        // file MUST be there
        if (!targetFile.exists()) {
            throw new IOException("copy failed: target file does not exist");
        }

        // check expected size
        if (targetFile.length() != length) {
            throw new IOException("copy failed: size of target file is wrong (source=" + length + ", target=" + targetFile.length());
        }
    }
    
    /**
     * Same as {@link File#equals(Object)} but takes into account drive-letter capitalization and ".." in the path.
     */
    public static boolean isSameFile(File f1, File f2) {
        if (f1 == null || f2 == null) {
            return false;
        }
        // Plain equals is tried first since it needs no file system access.
        if (f1.equals(f2)) {
            return true;
        }
        
        // add a check with getCanonicalFile
        File cf1 = null;
        File cf2 = null;
        try {
            // Canonical forms resolve .. segments and symbolic links; if either cannot be computed
            // the error is logged and the files count as different.
            cf1 = f1.getCanonicalFile();
            cf2 = f2.getCanonicalFile();
        } catch (IOException e1) {
            logger.log(Level.SEVERE, "unexpected error at isSameFile", e1);
        }
        if (cf1 != null && cf2 != null) {
            return (cf1.equals(cf2));
        } else {
            logger.severe("isSameFile: no canonical file(s)");
        }
        return false;
    }
    
    /**
     * Each privileged operation is delegated to MacFileUtil on Macintosh only; on every other
     * platform it throws UnsupportedOperationException.
     */
    public static void touchFilePrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        if (AppEnvironment.isMacintosh()) {
            MacFileUtil.touchFilePrivileged(file);
        } else {
            throw new UnsupportedOperationException("touchFilePrivileged not implemented for this platform");
        }
    }
    
    public static void makeDirectoriesPrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        if (AppEnvironment.isMacintosh()) {
            MacFileUtil.makeDirectoriesPrivileged(file);
        } else {
            throw new UnsupportedOperationException("makeDirectoriesPrivileged not implemented for this platform");
        }
    }
    
    public static void deleteFileOrDirectoryPrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        if (AppEnvironment.isMacintosh()) {
            MacFileUtil.deleteFileOrDirectoryPrivileged(file);
        } else {
            throw new UnsupportedOperationException("deleteFileOrDirectoryPrivileged not implemented for this platform");
        }
    }
    
    public static void copyFileOrDirectoryPrivileged(FileBase from, FileBase to) throws Exception, AuthorizationFailedException {
        if (AppEnvironment.isMacintosh()) {
            MacFileUtil.copyFileOrDirectoryPrivileged(from, to);
        } else {
            throw new UnsupportedOperationException("copyFileOrDirectoryPrivileged not implemented for this platform");
        }
    }
    
    public static void moveFileOrDirectoryPrivileged(FileBase from, FileBase to) throws Exception, AuthorizationFailedException {
        if (AppEnvironment.isMacintosh()) {
            MacFileUtil.moveFileOrDirectoryPrivileged(from, to);
        } else {
            throw new UnsupportedOperationException("moveFileOrDirectoryPrivileged not implemented for this platform");
        }
    }

    /**
     * Picks the largest 1024-based unit the size reaches and prints at most two fraction digits in
     * the default locale's format. 1536 gives 1.5 KB; 5000000 gives 4.77 MB since 5000000 /
     * 1048576 is about 4.768. Negative sizes stay in the byte branch.
     */
    public static String bytes2String(long sizeInBytes) {
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        try {
            if( sizeInBytes < SPACE_KB ) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if( sizeInBytes < SPACE_MB ) {
                return nf.format(sizeInBytes / SPACE_KB) + " KB";
            } else if( sizeInBytes < SPACE_GB ) {
                return nf.format(sizeInBytes / SPACE_MB) + " MB";
            } else if( sizeInBytes < SPACE_TB ) {
                return nf.format(sizeInBytes / SPACE_GB) + " GB";
            } else {
                return nf.format(sizeInBytes / SPACE_TB) + " TB";
            }
        } catch(Exception ex) {
            // If formatting fails, the raw byte count is returned without grouping or unit
            // scaling.
            return sizeInBytes + " Byte(s)";
        }
    }
}
