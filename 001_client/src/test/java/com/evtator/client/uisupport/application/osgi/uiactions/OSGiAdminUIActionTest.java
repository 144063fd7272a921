package com.evtator.client.uisupport.application.osgi.uiactions;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/** The OSGi admin's confirmations have their questions (a missing string asks nothing). */
public class OSGiAdminUIActionTest {

    @Test
    public void osgiAdminConfirmationsHaveTheirQuestions() throws Exception {
        Properties strings = new Properties();
        try (InputStream in = OSGiAdminUIActionTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String key : new String[] { "osgi-confirm-shutdown-framework", "osgi-confirm-restart-framework", "osgi-confirm-clear-cache" }) {
            assertTrue("no string " + key, strings.getProperty(key, "").length() > 0);
        }
    }
}
