package com.evtator.server.standin;

import com.evtator.support.rmi.RMIPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * The stand-in server's end of a transfer: hands the data of a stream to the client in blocks,
 * or writes the client's blocks to a stream. Closing it closes the stream, runs the commit (if
 * any) and withdraws the export; a pipe the client drops is closed without commit.
 */
final class StreamPipe extends UnicastRemoteObject implements RMIPipe, Unreferenced {

    private static final long serialVersionUID = 1L;

    /** Runs when a written stream is closed. */
    interface Commit {
        void run() throws IOException;
    }

    private final transient InputStream in;
    private final transient OutputStream out;
    private final transient Commit commit;
    private transient boolean closed;

    StreamPipe(InputStream in, RMIServerSocketFactory ssf) throws RemoteException {
        super(0, null, ssf);
        this.in = in;
        this.out = null;
        this.commit = null;
    }

    StreamPipe(OutputStream out, Commit commit, RMIServerSocketFactory ssf) throws RemoteException {
        super(0, null, ssf);
        this.in = null;
        this.out = out;
        this.commit = commit;
    }

    @Override
    public synchronized byte[] read(int max) throws IOException {
        if (in == null || closed) {
            throw new IOException("not readable");
        }
        byte[] block = in.readNBytes(Math.max(1, max));
        return block.length > 0 ? block : null;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        if (in == null || closed) {
            throw new IOException("not readable");
        }
        long skipped = 0;
        while (skipped < n) {
            long s = in.skip(n - skipped);
            if (s <= 0) {
                if (in.read() < 0) {
                    break;
                }
                s = 1;
            }
            skipped += s;
        }
        return skipped;
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (out == null || closed) {
            throw new IOException("not writable");
        }
        out.write(data);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (in != null) {
                in.close();
            } else {
                out.close();
                if (commit != null) {
                    commit.run();
                }
            }
        } finally {
            unexportObject(this, true);
        }
    }

    @Override
    public synchronized void unreferenced() {
        if (!closed) {
            closed = true;
            try {
                (in != null ? in : out).close();
            } catch (IOException ex) {
                // nothing left to do
            }
        }
    }
}
