package com.evtator.client.uisupport.exception;

import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * An error dialog's details as the logged-in client writes them: the client's version and build
 * date from the version resource the build fills (Help > About shows the same), and the server's
 * line with its Java.
 */
public class ExceptionDialogTest {

    @Test
    public void detailsWithoutRunningClient() {
        // no application instance exists yet, as for an error during start
        String details = ExceptionDialog.createVersionInfo(null);
        // With no session there is no server line, so only the opening is checked.
        assertTrue(details, details.startsWith("Client Version: "));
    }

    @Test
    public void detailsShowClientVersionAndServerJava() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            String details = ExceptionDialog.createVersionInfo(client.session());
            // (?s) lets the last .* span lines. Pattern.quote keeps the dots of the Java version
            // literal, and the server line must report this JVM's version.
            assertTrue(details, details.matches("(?s)Client version: \\d[^,]*, \\d\\d\\.\\d\\d\\.\\d{4}\n.*, Java "
                    + Pattern.quote(System.getProperty("java.version")) + "\n.*"));
        } finally {
            client.stop();
        }
    }
}
