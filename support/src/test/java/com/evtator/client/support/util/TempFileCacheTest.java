/*
 * A request to a disposed cache must return an error result; the 10000 ms timeout fails the test
 * if it blocks instead.
 */
package com.evtator.client.support.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TempFileCacheTest {

    @Test(timeout = 10000)
    public void requestAfterDisposeFailsInsteadOfWaiting() {
        TempFileCache cache = new TempFileCache();
        cache.dispose();
        assertTrue(cache.getFileSync(new FileCacheResource("file:///tmp/harbor.html"), null).isError());
    }
}
