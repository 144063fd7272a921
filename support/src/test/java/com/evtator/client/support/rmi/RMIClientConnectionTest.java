/*
 * Exercises RMIClientConnection against an application started before each test and stopped after
 * it. It covers a refused login, a large upload read back byte for byte, and the per-host switch
 * that turns certificate checking off. The TLS test runs its own handshake-only server socket and
 * restores the JVM's default SSLContext when it ends.
 */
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
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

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

    /**
     * Runs even when a test fails, so the started server does not outlive its test.
     */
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
            // The refusal arrives as an RMIServerException whose key names the reason, and the
            // connection must stay offline.
            assertEquals("invalidLogin", ex.getKey());
        }
        assertFalse(connection.isOnline());
    }

    /** More than one transfer block each way. */
    @Test
    public void uploadedFileReadsBack() throws Exception {
        connection.login(StandInApplication.loginParameters("standin-admin"));
        assertTrue(connection.isOnline());
        assertEquals("admin", connection.getLoginName());
        byte[] data = new byte[150000];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low eight bits, so the bytes vary: i = 9 gives 279, stored as 23.
            data[i] = (byte) (i * 31);
        }
        // The same locator is the upload target and the download source, so the round trip
        // compares one server file.
        FileLocator target = connection.createFileLocatorForUpload(connection.getDomainAccess(), "application/octet-stream");
        connection.putInputStream(new ByteArrayInputStream(data), target, 0, data.length, null);

        File copy = Files.createTempFile("copy", ".bin").toFile();
        // Downloads the same length into a temporary file, which must match the source exactly.
        connection.getFileEx(target, new FileURL(copy), data.length, null);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }

    /**
     * The login dialog's Continue after a certificate error turns the check off for that host: the
     * login then passes the handshake, and every other host is still checked.
     */
    @Test
    public void certificateCheckIsOffOnlyForTheHostChosen() throws Exception {
        File keys = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // keytool from the running JDK creates a self-signed RSA key in a new PKCS12 store;
        // waitFor is needed because the store is loaded next.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back later with getLocalPort.
        final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0);
        // Only completes the TLS handshake, so a client can pass or fail it but never gets an RMI
        // reply; errors are ignored until the socket is closed, which ends the thread.
        Thread accept = new Thread(() -> {
            while (true) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                } catch (Exception e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        // The login may replace the JVM-wide default SSLContext, so the original is kept and
        // restored in finally for later tests.
        SSLContext before = SSLContext.getDefault();
        try {
            // Adds and saves a host entry named tls pointing at the handshake-only server, so the
            // login can select it by name.
            connection.getHosts().find("hosts").appendNewChild("host").setAttr("name", "tls")
                    .setAttr("url", "rmis://127.0.0.1:" + server.getLocalPort() + "/evtator");
            connection.saveHosts();
            RMIClientConnection.LoginParameters login = StandInApplication.loginParameters("standin-admin");
            login.host = "tls";
            try {
                connection.login(login);
                fail("untrusted certificate accepted");
            } catch (Exception expected) {
                // Without trust in the self-signed certificate, the login fails in the handshake.
                assertTrue(expected.getCause() instanceof SSLHandshakeException);
            }
            RMIClientConnection.LoginParameters again = connection.getLoginParameters();
            // Turns certificate checking off in the connection's login parameters, as the login
            // dialog's Continue does.
            again.disableTrustManager = true;
            try {
                connection.login(again);
                fail("no server behind the TLS socket");
            } catch (Exception expected) {
                // The handshake now passes; the failure comes later because no RMI server answers
                // behind the socket.
                assertFalse(expected.getCause() instanceof SSLHandshakeException);
            }
            try (SSLSocket chosen = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1",
                    server.getLocalPort())) {
                chosen.startHandshake();
            }
            try (Socket other = SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.2", server.getLocalPort())) {
                ((SSLSocket) other).startHandshake();
                fail("certificate of another host accepted");
            } catch (SSLHandshakeException expected) {
                // unknown issuer
            }
        } finally {
            SSLContext.setDefault(before);
            server.close();
        }
    }
}
