package com.evtator.client.support.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.client.support.application.StandInApplication;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs in through the client connection to the stand-in server on loopback.
 */
public class RMIClientConnectionTest {

    private StandInApplication app;
    private RMIClientConnection connection;

    @Before
    public void setUp() throws Exception {
        app = StandInApplication.start();
        connection = app.session.getRMIConnection();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            connection.login(StandInApplication.loginParameters("wrong"));
            fail("login with a wrong password");
        } catch (RMIServerException ex) {
            // A refused login comes back as a server exception keyed "invalidLogin", not as a
            // false return.
            assertEquals("invalidLogin", ex.getKey());
        }
        // A failed login must leave the connection offline.
        assertFalse(connection.isOnline());
    }

    /** More than one transfer block each way. */
    @Test
    public void uploadedFileReadsBack() throws Exception {
        connection.login(StandInApplication.loginParameters("standin-admin"));
        assertTrue(connection.isOnline());
        // The name the server reports is "admin", not the parameter string passed in.
        assertEquals("admin", connection.getLoginName());
        byte[] data = new byte[150000];
        for (int i = 0; i < data.length; i++) {
            // A varying pattern, so a zero-filled, truncated or misordered copy fails the byte
            // comparison.
            data[i] = (byte) (i * 31);
        }
        FileLocator target = connection.createFileLocatorForUpload(connection.getDomainAccess(), "application/octet-stream");
        connection.putInputStream(new ByteArrayInputStream(data), target, 0, data.length, null);

        File copy = Files.createTempFile("copy", ".bin").toFile();
        // The expected length is passed so the download reads exactly what was uploaded.
        connection.getFileEx(target, new FileURL(copy), data.length, null);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }
}
