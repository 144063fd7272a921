/*
 * Checks that CSSwingUtilities.onComponentBecomesVisible does not run its callback when the
 * component is only added to a parent that is never shown.
 */
package com.evtator.client.support.applet.util;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.Test;

public class CSSwingUtilitiesTest {

    @Test
    public void addingToAHiddenParentDoesNotCountAsBecomingVisible() {
        JTextArea text = new JTextArea();
        final AtomicBoolean ran = new AtomicBoolean();
        CSSwingUtilities.onComponentBecomesVisible(text, false, true, new Runnable() {
            public void run() {
                ran.set(true);
            }
        });
        // The panel belongs to no window, so it never becomes displayed.
        new JPanel().add(text);
        assertFalse(ran.get());
    }
}
