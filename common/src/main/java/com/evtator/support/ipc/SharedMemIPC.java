package com.evtator.support.ipc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message exchange between two processes over memory-mapped files. Each direction uses one file
 * as a mailbox holding one message at a time:
 * <pre>
 * int state (0 empty, 1 full) | long message id | long reply-to id (0: none) | int length | bytes
 * </pre>
 * The sender waits until the mailbox is empty, writes the message and sets the state to full; the
 * receiver reads it and sets the state back to empty.
 */
public class SharedMemIPC {

    /**
     * 1 MiB per mailbox. With the 24-byte header, a message holds at most 1048552 bytes.
     */
    static final int SIZE = 1 << 20;
    /**
     * Offsets: state 0, message id 4, reply-to id 12, length 20, message bytes from 24.
     */
    private static final int HEADER = 4 + 8 + 8 + 4;
    private static final long POLL_MS = 20;

    private SharedMemIPC() {
    }

    /** Receives the messages the other side starts (not the replies to own messages). */
    public interface MessageHandler {
        void messageReceived(long messageId, byte[] messageBytes) throws Exception;
    }

    /**
     * @param sendFile    the mailbox written by this side
     * @param receiveFile the mailbox read by this side
     */
    public static BidirectionalEndPoint createBidirectionalEndPoint(File sendFile, File receiveFile, Logger logger)
            throws IOException {
        return new BidirectionalEndPoint(sendFile, receiveFile, logger);
    }

    /** One end of the exchange: sends messages and receives messages and replies. */
    public static class BidirectionalEndPoint {

        private final File sendFile;
        private final File receiveFile;
        private final RandomAccessFile sendRaf;
        private final RandomAccessFile receiveRaf;
        private final MappedByteBuffer send;
        private final MappedByteBuffer receive;
        private final Logger logger;
        /**
         * Replies are kept by the id of the message they answer. A reply that comes before its
         * sender waits is still found here.
         */
        private final Map<Long, byte[]> replies = new HashMap<Long, byte[]>();
        private final Thread receiver;
        private volatile MessageHandler handler;
        private volatile boolean closed;
        /**
         * Ids start at the current time in ms and only grow, so they are not 0, which in the
         * reply-to field means "none".
         */
        private long nextId = System.currentTimeMillis();

        BidirectionalEndPoint(File sendFile, File receiveFile, Logger logger) throws IOException {
            this.logger = logger;
            this.sendFile = sendFile;
            this.receiveFile = receiveFile;
            sendRaf = new RandomAccessFile(sendFile, "rw");
            receiveRaf = new RandomAccessFile(receiveFile, "rw");
            send = sendRaf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
            receive = receiveRaf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
            receiver = new Thread("SharedMemIPC receiver") {
                @Override
                public void run() {
                    receiveLoop();
                }
            };
            // A daemon thread, so a still-open end point does not keep the JVM running.
            receiver.setDaemon(true);
            receiver.start();
        }

        public void setMessageHandler(MessageHandler handler) {
            this.handler = handler;
        }

        /**
         * Sends a message and waits for the reply.
         * @return the reply, null if none came within the timeout
         */
        public byte[] sendAndWait(byte[] message, long timeoutMs) throws IOException, InterruptedException {
            long id = send(message);
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (replies) {
                while (!replies.containsKey(id)) {
                    long rest = end - System.currentTimeMillis();
                    if (rest <= 0 || closed) {
                        return null;
                    }
                    replies.wait(rest);
                }
                // remove, so each reply is handed out once.
                return replies.remove(id);
            }
        }

        /** Sends a message and returns its id. */
        public synchronized long send(byte[] message) throws IOException, InterruptedException {
            // Checked before waiting, so a message too long for the mailbox fails at once.
            if (message.length > SIZE - HEADER) {
                throw new IOException("message too long: " + message.length);
            }
            // Waits until the other side has taken the previous message; close ends the wait with
            // an IOException.
            while (send.getInt(0) != 0) {
                if (closed) {
                    throw new IOException("end point closed");
                }
                Thread.sleep(POLL_MS);
            }
            // send is synchronized, so the mailbox check, the id and the shared buffer position
            // are used by one thread at a time.
            long id = ++nextId;
            send.putLong(4, id);
            send.putLong(12, 0);
            send.putInt(20, message.length);
            send.position(HEADER);
            send.put(message);
            // The state is set only after id, length and bytes are written, so the receiver never
            // sees a full mailbox with incomplete data.
            send.putInt(0, 1);
            // Writes the mapped content to the file.
            send.force();
            return id;
        }

        private void receiveLoop() {
            while (!closed) {
                try {
                    // Only this thread reads the receive buffer, so its position needs no lock.
                    if (receive.getInt(0) == 1) {
                        long id = receive.getLong(4);
                        long replyTo = receive.getLong(12);
                        byte[] data = new byte[receive.getInt(20)];
                        receive.position(HEADER);
                        receive.get(data);
                        // Emptied only after the bytes are copied out, since the sender may
                        // overwrite the mailbox as soon as the state is 0.
                        receive.putInt(0, 0);
                        if (replyTo != 0) {
                            synchronized (replies) {
                                replies.put(replyTo, data);
                                replies.notifyAll();
                            }
                        } else if (handler != null) {
                            // Runs on the receiver thread, so the next message waits until the
                            // handler returns. Its exceptions are logged and the loop goes on.
                            handler.messageReceived(id, data);
                        }
                    } else {
                        Thread.sleep(POLL_MS);
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "error handling an IPC message", e);
                }
            }
        }

        /**
         * Ends the end point.
         * @param deleteFiles whether the mailbox files are deleted (the other side must be gone)
         */
        public void close(boolean deleteFiles) throws IOException {
            // Set first, so the send loops, the receive loop and the waiters in sendAndWait all
            // stop.
            closed = true;
            receiver.interrupt();
            synchronized (replies) {
                // Wakes the threads waiting for replies; they see closed and return null.
                replies.notifyAll();
            }
            sendRaf.close();
            receiveRaf.close();
            if (deleteFiles) {
                sendFile.delete();
                receiveFile.delete();
            }
        }
    }
}
