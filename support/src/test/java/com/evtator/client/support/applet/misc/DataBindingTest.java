/*
 * Checks that an object written by DataBinding.toNode binds back through DataBinding.bind with the
 * same values, covering a nested public-field object and a Color field.
 */
package com.evtator.client.support.applet.misc;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

public class DataBindingTest {

    public static class Label {
        public String text;
    }

    public static class Badge {
        public Label caption;
        public Color tint;
    }

    @Test
    public void writtenNodeBindsBack() throws Exception {
        Badge badge = new Badge();
        badge.caption = new Label();
        badge.caption.text = "Harbor";
        // Color.equals compares the whole colour value, alpha included, so the round trip must
        // keep it exactly.
        badge.tint = new Color(0x12, 0x34, 0x56);

        Badge read = DataBinding.bind(DataBinding.toNode(badge), Badge.class);
        assertEquals("Harbor", read.caption.text);
        assertEquals(badge.tint, read.tint);
    }
}
