package com.evtator.client.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RenderRMIProcessTest {

    @Test
    public void restartMarkKeepsItsFirstReasonUnlessOverwritten() {
        RenderRMIProcess process = new RenderRMIProcess();
        assertTrue(process.canRestartNow(true));
        assertFalse(process.shouldRestart());
        process.markForRestart("first", false);
        process.markForRestart("second", false);
        assertEquals("first", process.getRestartReason());
        process.markForRestart("third", true);
        assertEquals("third", process.getRestartReason());
        process.resetMarkForRestart();
        assertFalse(process.shouldRestart());
        assertNull(process.getRestartReason());
    }
}
