/*
 * Moves a slice handle that starts at 10, 20 under both handle types and checks which preview
 * coordinate follows.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice.SLICE_TYPE;

import org.junit.Test;

public class SliceToolHandleTest {

    @Test
    public void handleMovesAcrossItsSplitLineOnly() {
        SliceToolHandle handle = new SliceToolHandle(10, 20, null);
        handle.setHandleType(SLICE_TYPE.HORIZONTAL);
        // Horizontal: x follows to 15 while y keeps 20 despite 99. Vertical then refuses a move to
        // x 40 and keeps x at 15.
        assertTrue(handle.setPosition(15, 99));
        assertEquals(15, handle.previewX);
        assertEquals(20, handle.previewY);
        handle.setHandleType(SLICE_TYPE.VERTICAL);
        assertFalse(handle.setPosition(40, 20));
        assertEquals(15, handle.previewX);
    }
}
