package com.evtator.support.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external program, copying its standard output and error to the given streams (or
 * discarding them), and waits for its end.
 */
public class ExecHelper {

    private OutputStream out;
    private OutputStream err;
    private long timeoutMs;
    private volatile Process process;

    /** Where the program's output and error go; null discards them. */
    public void setOutputStreams(OutputStream out, OutputStream err) {
        this.out = out;
        this.err = err;
    }

    /** The longest time the program may run in ms; 0 for no limit. */
    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int execute(String[] cmdArray) throws IOException, InterruptedException {
        return execute(Arrays.asList(cmdArray));
    }

    /**
     * Runs the command (program and arguments) and returns its exit code.
     * @throws IOException if it cannot be started or runs longer than the timeout (it is killed)
     */
    public int execute(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).start();
        // Kept in a volatile field so destroy() on another thread can reach the running process.
        process = p;
        // Closing stdin at once lets a program that reads input see end of stream instead of
        // waiting.
        p.getOutputStream().close();
        // Both streams are drained on their own threads, so a program that fills a pipe buffer
        // cannot block and stall waitFor.
        Thread outPump = pump(p.getInputStream(), out);
        Thread errPump = pump(p.getErrorStream(), err);
        try {
            if (timeoutMs > 0) {
                if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                    // On timeout the pumps are not joined. They end when the killed process's
                    // streams close.
                    throw new IOException("timeout after " + timeoutMs + " ms: " + command);
                }
            } else {
                p.waitFor();
            }
            // Joining the pumps after the exit ensures all output has been written before the code
            // is returned.
            outPump.join();
            errPump.join();
            return p.exitValue();
        } finally {
            process = null;
        }
    }

    /** Kills the running program, if any. */
    public void destroy() {
        Process p = process;
        if (p != null) {
            p.destroyForcibly();
        }
    }

    private static Thread pump(final InputStream in, final OutputStream target) {
        Thread t = new Thread("ExecHelper output") {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        if (target != null) {
                            // Locking the target keeps chunks of out and err intact when both go
                            // to the same stream.
                            synchronized (target) {
                                target.write(buf, 0, n);
                            }
                        }
                    }
                } catch (IOException e) {
                    // the process ended or was killed
                }
            }
        };
        // Daemon threads so a stuck pump cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
