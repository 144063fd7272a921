package com.evtator.support.ipc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedMemIPCTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messageAndReplyGoBetweenTwoEndPoints() throws Exception {
        File a = tmp.newFile("a"), b = tmp.newFile("b");
        Logger logger = Logger.getLogger(getClass().getName());
        final SharedMemIPC.BidirectionalEndPoint client = SharedMemIPC.createBidirectionalEndPoint(a, b, logger);
        final SharedMemIPC.BidirectionalEndPoint plugin = SharedMemIPC.createBidirectionalEndPoint(b, a, logger);
        plugin.setMessageHandler(new SharedMemIPC.MessageHandler() {
            @Override
            public void messageReceived(long id, byte[] bytes) throws Exception {
                plugin.reply(id, ("re:" + new String(bytes, "UTF-8")).getBytes("UTF-8"));
            }
        });
        try {
            assertEquals("re:open", new String(client.sendAndWait("open".getBytes("UTF-8"), 5000), "UTF-8"));
            assertEquals("re:save", new String(client.sendAndWait("save".getBytes("UTF-8"), 5000), "UTF-8"));
        } finally {
            client.close(false);
            plugin.close(true);
        }
    }
}
