/*
 * Performs file operations that need elevated rights on macOS by running the system commands
 * touch, mkdir, rm, cp and mv through Authorization.callWithPrivileges. Each path is first passed
 * through convertPathToCString. After the command, the code polls the file system until the
 * expected state appears, and reports a timeout as IOException. The nested
 * Authorization.AuthorizationFailedException is rethrown as the support package's
 * AuthorizationFailedException.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.exception.AuthorizationFailedException;
import com.evtator.client.support.mac.Authorization;
import com.evtator.support.io.FileBase;

import java.io.IOException;

/**
 * Utilities for file access which needs special privileges (via Mac OS Authorization).
 */
final class MacFileUtil {
    
    /**
     * Privileged touch for a file.
     */
    static void touchFilePrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        try {
            String path = Authorization.convertPathToCString(file.getAbsolutePath());
            Authorization.callWithPrivileges("/usr/bin/touch", path);
            // Returns only after the file is seen to exist, waiting up to about two seconds.
            waitForExist(file);
        } catch (Authorization.AuthorizationFailedException e) {
            throw new AuthorizationFailedException(e);
        }
    }


    /**
     * Privileged recursive directory creation (mkdir -p).
     */
    static void makeDirectoriesPrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        try {
            // An existing directory needs no command; an existing non-directory fails before mkdir
            // is run.
            if (file.exists()) {
                if (!file.isDirectory())
                    throw new IOException("Cannot create directory: Destination file with same name already exists: " + file.getAbsolutePath());
            } else {
                String path = Authorization.convertPathToCString(file.getAbsolutePath());
                // With -p, mkdir also creates any missing parent directories.
                Authorization.callWithPrivileges("/bin/mkdir", "-p", path);
 
                waitForExist(file);
                // Existence alone is not enough; the result must also be a directory.
                if (!file.isDirectory())
                    throw new IOException("creation of directory failed (not a directory): " + file.getAbsolutePath());
            }
        } catch (Authorization.AuthorizationFailedException e) {
            throw new AuthorizationFailedException(e);
        }
    }


    /**
     * Privileged file / directory deletion (recursive).
     */
    static void deleteFileOrDirectoryPrivileged(FileBase file) throws Exception, AuthorizationFailedException {
        try {
            String path = Authorization.convertPathToCString(file.getAbsolutePath());
            // With -rf, rm removes directories recursively without prompting; the call returns
            // once the path is gone.
            Authorization.callWithPrivileges("/bin/rm", "-rf", path);
            waitForNotExist(file);
        } catch (Authorization.AuthorizationFailedException e) {
            throw new AuthorizationFailedException(e);
        }
    }


    /**
     * Privileged file / directory copy (recursive).
     */
    static void copyFileOrDirectoryPrivileged(FileBase from, FileBase to) throws Exception, AuthorizationFailedException {
        try {
            String fromPath = Authorization.convertPathToCString(from.getAbsolutePath());
            String toPath = Authorization.convertPathToCString(to.getAbsolutePath());
            Authorization.callWithPrivileges("/bin/cp", "-Rf", fromPath, toPath);
    
            waitForExist(to);
            // Only directory copies get a type check; a file copy is judged by existence alone.
            if (from.isDirectory() && !to.isDirectory())
                throw new IOException("copy of directory failed (not a directory): " + to.getAbsolutePath());
        } catch (Authorization.AuthorizationFailedException e) {
            throw new AuthorizationFailedException(e);
        }
    }


    /**
     * Privileged file / directory move / rename.
     */
    static void moveFileOrDirectoryPrivileged(FileBase from, FileBase to) throws Exception, AuthorizationFailedException {
        try {
            String fromPath = Authorization.convertPathToCString(from.getAbsolutePath());
            String toPath = Authorization.convertPathToCString(to.getAbsolutePath());
            Authorization.callWithPrivileges("/bin/mv", "-f", fromPath, toPath);
    
            // A move counts as done only when the target appears and the source has vanished.
            waitForExist(to);
            waitForNotExist(from);
        } catch (Authorization.AuthorizationFailedException e) {
            throw new AuthorizationFailedException(e);
        }
    }

    private static void waitForExist(FileBase file) throws IOException, InterruptedException {
        // Twenty polls 100 ms apart give a limit of about two seconds before the IOException; an
        // interrupt during sleep propagates as InterruptedException.
        for (int i = 0; i < 20; i++) {
            if (file.exists()) {
                return;
            } else {
                Thread.sleep(100);
            }
        }
        throw new IOException("file does not exist: " + file.getAbsolutePath());
    }
    
    private static void waitForNotExist(FileBase file) throws IOException, InterruptedException {
        // The same two-second limit applies when waiting for a path to disappear.
        for (int i = 0; i < 20; i++) {
            if (!file.exists()) {
                return;
            } else {
                Thread.sleep(100);
            }
        }
        throw new IOException("file does still exist: " + file.getAbsolutePath());
    }
}
