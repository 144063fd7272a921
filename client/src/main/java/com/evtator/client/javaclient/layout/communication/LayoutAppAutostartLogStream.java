/*
 * Collects written bytes into a line buffer and logs each finished line at a fixed level with a
 * bracketed prefix. A newline ends a line, and flush logs any partial line. While disabled, lines
 * are dropped but the buffer is still cleared.
 */
package com.evtator.client.javaclient.layout.communication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple {@link OutputStream} implementation that logs each written line.
 */
class LayoutAppAutostartLogStream extends OutputStream
{
    protected static final Logger logger = Logger.getLogger(LayoutAppAutostartLogStream.class.getName());

    private StringBuffer buffer = new StringBuffer();
    private String  prefix;
    private Level   logLevel;
    private boolean enabled;

    LayoutAppAutostartLogStream(String prefix, Level logLevel)
    {
        this.prefix  = prefix;
        this.logLevel = logLevel;
        this.enabled = true;
    }

    public void write(int b) throws IOException {
        // Each byte is cast to a char on its own, so a character that spans several bytes is not
        // reassembled. The newline itself is never logged.
        if ( (char) b == '\n') {
            if (this.enabled)
                logger.log(this.logLevel,  "[" + this.prefix+ "] " + this.buffer.toString());
            this.buffer.setLength(0);
        } else {
            this.buffer.append( (char) b);
        }
    }

    void setEnabled(boolean enable)
    {
        // Re-enabling discards any partial text gathered while disabled.
        if (enable)
            this.buffer.setLength(0);
        this.enabled = enable;
    }

    public void flush() throws IOException {
        super.flush();
        if (this.enabled) {
            // If the buffer is empty, nothing is logged.
            if (this.buffer.length() > 0) {
                String msg = "[" + this.prefix + "] " + this.buffer.toString() + "\n";
                logger.log(this.logLevel,  msg);
                this.buffer.setLength(0);
            }
        }
    }
}
