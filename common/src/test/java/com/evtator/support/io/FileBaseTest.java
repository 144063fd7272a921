/*
 * Checks file handles over a temporary folder. Children of an AppleDoubleMacFile keep that kind,
 * and existence follows the disk. The "._" companion of a document is left out of listings and
 * follows copies and renames. Plain files cover a rename onto an existing target, recursive
 * deletion and extension splitting.
 */
package com.evtator.support.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void childFilesKeepTheKindAndExistenceFollowsTheDisk() throws IOException {
        FileBase folder = new AppleDoubleMacFile(tmp.getRoot());
        FileBase child = folder.getChildFile("a.txt");
        assertTrue(child instanceof AppleDoubleMacFile);
        assertFalse(child.exists());
        // exists() reflects the disk at call time: false before this write, true after it.
        Files.write(child.toPath(), new byte[] { 1 });
        assertTrue(child.exists());
        assertEquals(folder, child.getParentFile());
        assertTrue(child.getParentFile() instanceof AppleDoubleMacFile);
    }

    @Test
    public void companionDataMovesWithTheFileAndIsNotListed() throws IOException {
        FileBase src = new AppleDoubleMacFile(tmp.newFile("doc.indd"));
        File fork = new File(tmp.getRoot(), "._doc.indd");
        Files.write(fork.toPath(), new byte[] { 7, 8 });

        // The folder holds doc.indd and ._doc.indd, yet only one entry is listed because the
        // companion is left out.
        assertEquals(1, new AppleDoubleMacFile(tmp.getRoot()).listFiles().length);

        FileBase copy = new AppleDoubleMacFile(new File(tmp.getRoot(), "sub/copy.indd"));
        // Copying into the not yet existing sub folder also writes the companion as ._copy.indd
        // with the same two bytes.
        copy.copyFrom(src);
        assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(tmp.getRoot(), "sub/._copy.indd").toPath()));

        FileBase moved = copy.getParentFile().getChildFile("moved.indd");
        // Renaming moves the companion along and leaves no ._copy.indd behind.
        moved.renameFrom(copy);
        assertFalse(copy.exists());
        assertTrue(new File(tmp.getRoot(), "sub/._moved.indd").exists());
        assertFalse(new File(tmp.getRoot(), "sub/._copy.indd").exists());
    }

    @Test(expected = IOException.class)
    public void renameOntoAnExistingFileFails() throws IOException {
        // Both a and b exist, so renaming a onto b throws IOException.
        new PlainFile(tmp.newFile("b")).renameFrom(new PlainFile(tmp.newFile("a")));
    }

    @Test
    public void deleteAllRemovesAFolderTree() throws IOException {
        FileBase folder = new PlainFile(tmp.newFolder("x"));
        folder.getChildFile("y").makeDirs();
        Files.write(folder.getChildFile("y").getChildFile("z").toPath(), new byte[0]);
        assertTrue(folder.deleteAll());
        assertFalse(folder.exists());
    }

    @Test
    public void extensionIncludesTheDot() {
        FileBase f = new PlainFile("/x/report.v2.pdf");
        // The extension starts at the last dot and includes it. A name that only starts with a
        // dot, or has a dot only in a folder name, gives an empty extension.
        assertEquals(".pdf", f.getFileExtension());
        assertEquals("report.v2", f.getFileNameWithoutExtension());
        assertEquals("", FileURL.getFileExtension(".profile"));
        assertEquals("", FileURL.getFileExtension("dir.d/file"));
    }
}
