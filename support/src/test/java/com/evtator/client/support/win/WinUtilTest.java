/*
 * Checks that exePath takes the program path from a server command line, quoted or not, and drops
 * the trailing switch.
 */
package com.evtator.client.support.win;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinUtilTest {

    @Test
    public void programPathOfServerCommandLine() {
        assertEquals("C:\\Program Files\\App\\app.exe", WinUtil.exePath("\"C:\\Program Files\\App\\app.exe\" /automation"));
        // Unquoted, the inner space of the path is kept and only the final switch is cut off, with
        // letter case unchanged.
        assertEquals("C:\\Program Files\\App\\App.EXE", WinUtil.exePath("C:\\Program Files\\App\\App.EXE /Automation"));
    }
}
