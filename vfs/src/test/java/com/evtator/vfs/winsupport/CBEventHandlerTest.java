/*
 * Calls the CBEventHandler callbacks directly against the SampleVfs tree, with a CBFSConnect built
 * on that handler passed as the sender. The directory tests pass one CBDirectoryEnumerationInfo
 * through successive calls, so the handler's position is carried in it from call to call. Closing
 * the enumeration must clear it. Ids reported by onGetFileInfo must later resolve back to paths
 * through onGetFileNameByFileId.
 */
package com.evtator.vfs.winsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import renrirel.cbfsconnect.CBDirectoryEnumerationInfo;
import renrirel.cbfsconnect.CBFSConnect;
import renrirel.cbfsconnect.CBFileInfo;
import renrirel.cbfsconnect.ECBFSConnectError;
import renrirel.cbfsconnect.boolRef;
import renrirel.cbfsconnect.dateRef;
import renrirel.cbfsconnect.longRef;
import renrirel.cbfsconnect.stringRef;

public class CBEventHandlerTest {
	private CBEventHandler handler;
	private CBFSConnect volume;

	/**
	 * Both fields are rebuilt before each test, so no enumeration or id state leaks between tests.
	 */
	@Before
	public void setUp() throws Exception {
		handler = new CBEventHandler(SampleVfs.sample());
		volume = new CBFSConnect(handler);
	}

	/** One onEnumerateDirectory call; returns "name size allocation attributes", or null when none was found. */
	private String next(CBFileInfo dir, CBDirectoryEnumerationInfo enumeration, String mask, boolean restart) throws Exception {
		// Preset to true, so a null result proves the handler itself cleared the flag.
		boolRef found = new boolRef(true);
		stringRef name = new stringRef();
		longRef size = new longRef(), allocation = new longRef(), attributes = new longRef();
		// Holders for values the tests never check are fresh throwaway instances.
		handler.onEnumerateDirectory(volume, dir, null, enumeration, mask, 0, restart, found, name, new stringRef(), new dateRef(), new dateRef(),
				new dateRef(), new dateRef(), size, allocation, new longRef(), attributes, new longRef());
		// For a.txt, allocation 1024 is its 1000 bytes rounded up, and the directory gets 0. The
		// attributes 128 and 16 are the Windows normal-file and directory flags.
		return found.getValue() ? name.getValue() + " " + size.getValue() + " " + allocation.getValue() + " " + attributes.getValue() : null;
	}

	@Test
	public void enumeratesDirectoryAsTheSystemAsksForIt() throws Exception {
		CBFileInfo dir = new CBFileInfo(volume, "\\docs");
		CBDirectoryEnumerationInfo enumeration = new CBDirectoryEnumerationInfo();
		// Entries come back in the order SampleVfs added them: a.txt, then sub.
		assertEquals("a.txt 1000 1024 128", next(dir, enumeration, "*", true));
		assertEquals("sub 0 0 16", next(dir, enumeration, "*", false));
		assertNull(next(dir, enumeration, "*", false));
		// restart scan begins again at the first entry
		assertEquals("a.txt 1000 1024 128", next(dir, enumeration, "*", true));
		handler.onCloseDirectoryEnumeration(volume, dir, enumeration);
		// Closing releases the per-enumeration context the handler had stored.
		assertNull(enumeration.getUserContext());
	}

	@Test
	public void maskNamesOneEntryAndNothingToListEndsAtOnce() throws Exception {
		// DiskPath is set before the upper-case mask is expected to match the lower-case name.
		handler.setMountType(CBEventHandler.MountType.DiskPath);
		CBFileInfo dir = new CBFileInfo(volume, "\\docs");
		CBDirectoryEnumerationInfo enumeration = new CBDirectoryEnumerationInfo();
		assertEquals("a.txt 1000 1024 128", next(dir, enumeration, "A.TXT", true));
		assertNull(next(dir, enumeration, "A.TXT", false));
		// A mask with no match and an empty directory both end on the very first call.
		assertNull(next(dir, new CBDirectoryEnumerationInfo(), "missing.txt", true));
		assertNull(next(new CBFileInfo(volume, "\\empty"), new CBDirectoryEnumerationInfo(), "*", true));
	}

	@Test
	public void missingDirectoryIsAnErrorNotAnEmptyListing() throws Exception {
		try {
			next(new CBFileInfo(volume, "\\gone"), new CBDirectoryEnumerationInfo(), "*", true);
			fail("a missing directory must not be listed as empty");
		} catch (ECBFSConnectError e) {
			// A missing path raises an error and must not end the listing as if it were empty.
			assertEquals(CsVfsNodeMapping.ERROR_FILE_NOT_FOUND, e.getErrorCode());
		}
	}

	@Test
	public void fileIdMapsBackToThePathItWasFoundUnder() throws Exception {
		boolRef found = new boolRef();
		longRef id = new longRef();
		handler.onGetFileInfo(volume, "\\docs\\sub\\c.txt", found, new dateRef(), new dateRef(), new dateRef(), new dateRef(), new longRef(),
				new longRef(), id, new longRef(), new longRef(), new longRef(), new stringRef(), new stringRef());
		// 5 is the id SampleVfs gave c.txt when it was added.
		assertEquals(5, id.getValue());
		stringRef path = new stringRef();
		handler.onGetFileNameByFileId(volume, 4, path);
		// Only c.txt was looked up, yet its parent directory's id 4 also resolves, so the
		// directories walked on the way were recorded too.
		assertEquals("\\docs\\sub", path.getValue());
		handler.onGetFileNameByFileId(volume, 5, path);
		assertEquals("\\docs\\sub\\c.txt", path.getValue());
		try {
			// Id 6 exists in SampleVfs as "empty" but was never reached by a lookup here, so it
			// has no path.
			handler.onGetFileNameByFileId(volume, 6, path);
			fail("an id never looked up has no path");
		} catch (ECBFSConnectError e) {
			assertEquals(CsVfsNodeMapping.ERROR_FILE_NOT_FOUND, e.getErrorCode());
		}
	}
}
