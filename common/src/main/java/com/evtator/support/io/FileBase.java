package com.evtator.support.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A local file of one kind (plain or one of the ways Mac files keep their resource fork). Files
 * reached from it (parent, children, listings) are of the same kind; copying, moving and deleting
 * take the kind's companion files (resource fork, Finder info) along, and listings leave them out.
 */
public abstract class FileBase extends FileURL {

    private static final long serialVersionUID = 1L;

    /**
     * Files to delete at shutdown, kept in the order they were added, each file once; this set
     * also guards hookAdded.
     */
    private static final Set<File> DELETE_ON_EXIT = new LinkedHashSet<File>();
    private static boolean hookAdded;

    protected FileBase(String pathname) {
        super(pathname);
    }

    protected FileBase(File file) {
        super(file);
    }

    protected FileBase(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    protected FileBase(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    /** A file of this kind for the given path. */
    abstract FileBase create(File file);

    /** The files keeping this file's companion data; none for a plain file. */
    File[] getCompanionFiles() {
        return new File[0];
    }

    /** Whether a file in a listing holds companion data of another file. */
    boolean isCompanionFile(File file) {
        return false;
    }

    public FileBase getChildFile(String fileName) {
        return create(new File(this, fileName));
    }

    @Override
    public FileBase getParentFile() {
        // Takes the plain parent and wraps it, so the parent is of the same kind as this file.
        File parent = getParentFileOrg();
        return parent == null ? null : create(parent);
    }

    @Override
    public FileBase[] listFiles() {
        return wrap(listFilesOrg());
    }

    @Override
    public FileBase[] listFiles(FileFilter filter) {
        return wrap(listFilesOrg(filter));
    }

    @Override
    public FileBase[] listFiles(FilenameFilter filter) {
        return wrap(listFilesOrg(filter));
    }

    /** The parent as a plain java.io.File. */
    protected File getParentFileOrg() {
        return super.getParentFile();
    }

    /** The children as plain java.io.Files, companion files included. */
    protected File[] listFilesOrg() {
        return super.listFiles();
    }

    protected File[] listFilesOrg(FileFilter filter) {
        return super.listFiles(filter);
    }

    protected File[] listFilesOrg(FilenameFilter filter) {
        return super.listFiles(filter);
    }

    private FileBase[] wrap(File[] files) {
        // A null listing (not a folder, or the folder could not be read) stays null, so callers
        // can tell it apart from an empty folder.
        if (files == null) {
            return null;
        }
        List<FileBase> result = new ArrayList<FileBase>(files.length);
        for (File f : files) {
            if (!isCompanionFile(f)) {
                result.add(create(f));
            }
        }
        return result.toArray(new FileBase[result.size()]);
    }

    /** The extension of the name with its dot, e.g. ".pdf"; "" if there is none. */
    public String getFileExtension() {
        return getFileExtension(getName());
    }

    public String getFileNameWithoutExtension() {
        // Only the last extension is removed, e.g. "a.tar.gz" gives "a.tar".
        String name = getName();
        return name.substring(0, name.length() - getFileExtension(name).length());
    }

    /** Creates this folder and the missing parent folders. */
    public void makeDirs() throws IOException {
        // mkdirs also returns false when the folder already exists or was created meanwhile, so
        // only a folder still missing afterwards is an error.
        if (!isDirectory() && !mkdirs() && !isDirectory()) {
            throw new IOException("cannot create folder: " + getPath());
        }
    }

    /**
     * Copies the source file (with its companion data) or folder (recursively) to this file,
     * replacing an existing file and creating missing parent folders.
     */
    public void copyFrom(FileBase srcFile) throws IOException {
        if (srcFile.isDirectory()) {
            makeDirs();
            // Listings leave out companion files, so they are not copied as children; each child's
            // copy takes its own companions along.
            FileBase[] children = srcFile.listFiles();
            if (children == null) {
                throw new IOException("cannot list folder: " + srcFile.getPath());
            }
            for (FileBase child : children) {
                getChildFile(child.getName()).copyFrom(child);
            }
            return;
        }
        // A missing source is not a directory either, so it is caught here and not in the folder
        // branch.
        if (!srcFile.exists()) {
            throw new IOException("file does not exist: " + srcFile.getPath());
        }
        FileBase parent = getParentFile();
        if (parent != null) {
            parent.makeDirs();
        }
        // COPY_ATTRIBUTES keeps the data file's times; the companion copies below do not keep
        // theirs.
        Files.copy(srcFile.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        File[] src = srcFile.getCompanionFiles();
        File[] dest = getCompanionFiles();
        // Companions are paired by index, and the kinds may differ, so only as many as both sides
        // have are copied; e.g. an AppleDouble source and a plain target copy none.
        for (int i = 0; i < src.length && i < dest.length; i++) {
            if (src[i].isFile()) {
                // Creates a companion folder such as ".rsrc" that the target folder may not have
                // yet.
                dest[i].getParentFile().mkdirs();
                Files.copy(src[i].toPath(), dest[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Moves the source file (with its companion data) to this file, which must not exist. */
    public void renameFrom(FileBase srcFile) throws IOException {
        if (exists()) {
            throw new IOException("cannot rename " + srcFile.getPath() + ": target exists: " + getPath());
        }
        // Taken before the move, while the source still exists; MacOSXMacFile gives no companions
        // for a folder, and that test needs the source in place.
        File[] src = srcFile.getCompanionFiles();
        if (!srcFile.renameTo(this)) {
            throw new IOException("cannot rename " + srcFile.getPath() + " to " + getPath());
        }
        File[] dest = getCompanionFiles();
        for (int i = 0; i < src.length && i < dest.length; i++) {
            if (src[i].isFile()) {
                dest[i].getParentFile().mkdirs();
                // The result is not checked: a companion that cannot be moved stays at the source
                // while the data file has moved.
                src[i].renameTo(dest[i]);
            }
        }
    }

    /** Moves the source to this file, or copies it and deletes the source if it cannot be moved. */
    public void renameFromOrCopy(FileBase srcFile) throws IOException {
        // Moving also fails when the target exists, and copyFrom then replaces it.
        try {
            renameFrom(srcFile);
        } catch (IOException e) {
            copyFrom(srcFile);
            // Reached only after the copy succeeded, so a failed copy leaves the source in place.
            srcFile.deleteAllEx();
        }
    }

    /** Deletes the file and its companion data. */
    @Override
    public boolean delete() {
        // Companions are removed only once the data file is gone, so a failed delete leaves the
        // file and its companion data together.
        boolean result = super.delete();
        if (result) {
            for (File f : getCompanionFiles()) {
                f.delete();
            }
        }
        return result;
    }

    /** Deletes the file; an existing file that cannot be deleted is an error. */
    public void deleteEx() throws IOException {
        // A file that was already missing is not an error.
        if (!delete() && exists()) {
            throw new IOException("cannot delete " + getPath());
        }
    }

    /** Deletes the file or the folder with all its content; whether nothing is left. */
    public boolean deleteAll() {
        if (isDirectory()) {
            // The plain listing includes companion entries such as "._" files or ".rsrc", so the
            // folder can end up empty.
            File[] children = listFilesOrg();
            if (children != null) {
                for (File child : children) {
                    FileBase f = create(child);
                    // A companion entry that cannot be deleted does not stop the walk; the
                    // folder's own delete below decides the result.
                    if (!f.deleteAll() && !isCompanionFile(child)) {
                        return false;
                    }
                }
            }
        }
        // A file that is already gone counts as deleted.
        return delete() || !exists();
    }

    public void deleteAllEx() throws IOException {
        if (!deleteAll()) {
            throw new IOException("cannot delete " + getPath());
        }
    }

    /** Deletes the file or folder with all its content when the program ends. */
    public void deleteAllOnExit() {
        // The hook is registered once, on the first call; later calls only add to the set.
        synchronized (DELETE_ON_EXIT) {
            DELETE_ON_EXIT.add(this);
            if (!hookAdded) {
                hookAdded = true;
                Runtime.getRuntime().addShutdownHook(new Thread("deleteAllOnExit") {
                    @Override
                    public void run() {
                        synchronized (DELETE_ON_EXIT) {
                            // Holds the same lock as deleteAllOnExit, so a registration during
                            // shutdown waits until the deletions are done.
                            for (File f : DELETE_ON_EXIT) {
                                ((FileBase) f).deleteAll();
                            }
                        }
                    }
                });
            }
        }
    }
}
