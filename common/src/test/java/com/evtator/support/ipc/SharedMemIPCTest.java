/*
 * Checks a request and reply round trip over two memory-mapped files. The endpoint writes requests
 * into file a and reads replies from file b, while a thread in the test plays the other side on
 * the same mapped layout. Both files are mapped at SharedMemIPC.SIZE bytes, and the endpoint is
 * closed in finally whether or not the exchange succeeds.
 */
package com.evtator.support.ipc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedMemIPCTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The plugin's side, written to the mailbox layout: it answers each message with "re:" + message. */
    @Test
    public void sendAndWaitGetsTheReplyToItsMessage() throws Exception {
        File a = tmp.newFile("a"), b = tmp.newFile("b");
        SharedMemIPC.BidirectionalEndPoint client = SharedMemIPC.createBidirectionalEndPoint(a, b,
                Logger.getLogger(getClass().getName()));
        try (RandomAccessFile ra = new RandomAccessFile(a, "rw"); RandomAccessFile rb = new RandomAccessFile(b, "rw")) {
            final MappedByteBuffer in = ra.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SharedMemIPC.SIZE);
            final MappedByteBuffer out = rb.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SharedMemIPC.SIZE);
            Thread plugin = new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 2; i++) {
                            // Polls until a request is flagged by a 1 at offset 0 of a and b's
                            // flag at offset 0 is back at 0, so the previous reply has been taken.
                            while (in.getInt(0) != 1 || out.getInt(0) != 0) {
                                Thread.sleep(5);
                            }
                            // The request length is at offset 20 and the payload starts at offset
                            // 24.
                            byte[] msg = new byte[in.getInt(20)];
                            in.position(24);
                            in.get(msg);
                            byte[] reply = ("re:" + new String(msg, UTF_8)).getBytes(UTF_8);
                            // The request's long at offset 4 is copied to offset 12 of the reply,
                            // and the request flag is cleared before the reply is written.
                            out.putLong(12, in.getLong(4));
                            in.putInt(0, 0);
                            out.putInt(20, reply.length);
                            out.position(24);
                            out.put(reply);
                            // The reply flag is set last, after the length and payload, so the
                            // reply is complete once it reads 1.
                            out.putInt(0, 1);
                        }
                    } catch (InterruptedException e) {
                        // test over
                    }
                }
            };
            plugin.start();
            // The second send only gets its answer once the other side's loop sees the first reply
            // taken and b's flag back at 0.
            assertEquals("re:open", new String(client.sendAndWait("open".getBytes(UTF_8), 5000), UTF_8));
            assertEquals("re:save", new String(client.sendAndWait("save".getBytes(UTF_8), 5000), UTF_8));
            plugin.join(5000);
        } finally {
            client.close(false);
        }
    }
}
