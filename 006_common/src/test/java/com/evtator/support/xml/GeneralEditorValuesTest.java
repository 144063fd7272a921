package com.evtator.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the dialogs of the messages and settings windows rest on: a widget model without a path
 * listens to its own element, and the messages' time stamps (dd.MM.yyyy-HH:mm:ss Z) sort as points in time.
 */
public class GeneralEditorValuesTest {

    @Test
    public void noPathIsTheElementItself() {
        AXml message = AXml.createElement("message").setAttr("target", "2");
        assertSame(message, message.find(null));
    }

    @Test
    public void messageTimeStampsSortByTime() {
        XsDateTime earlier = XsDateTime.fromString("31.12.2025-23:30:00 +0000");
        XsDateTime later = XsDateTime.fromString("01.01.2026-01:00:00 +0100");
        assertTrue(earlier.compareTo(later) < 0);
        assertEquals(30 * 60 * 1000L, later.getTime() - earlier.getTime());
    }
}
