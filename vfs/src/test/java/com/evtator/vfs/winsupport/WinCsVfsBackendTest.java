/*
 * Checks that mounting fails when the driver refuses the registration key, and that the vfs then
 * reports itself unconfigured.
 */
package com.evtator.vfs.winsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.vfs.CsVfsException;

import org.junit.Test;

import renrirel.cbfsconnect.ECBFSConnectError;

public class WinCsVfsBackendTest {

	@Test
	public void mountFailsWhenTheDriverRefusesTheRegistrationKey() throws Exception {
		SampleVfs vfs = new SampleVfs();
		try {
			vfs.mount("X:");
			fail("the placeholder registration key must be refused");
		} catch (IllegalArgumentException e) {
			// The driver's error arrives wrapped as the cause.
			assertTrue(e.getCause() instanceof ECBFSConnectError);
		}
		try {
			vfs.isMounted();
			fail("a failed start leaves the vfs uninitialized");
		} catch (CsVfsException e) {
			// DeviceNotConfigured shows the failed start left no usable backend behind.
			assertEquals(CsVfsException.ErrorCode.DeviceNotConfigured, e.getJErrno());
		}
	}
}
