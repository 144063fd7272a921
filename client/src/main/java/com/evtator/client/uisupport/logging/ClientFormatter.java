package com.evtator.client.uisupport.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record for the log window as one line "time level logger: message", followed by
 * the stack trace of a thrown exception.
 */
public class ClientFormatter extends Formatter {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe, and records may be
     * formatted from several threads.
     */
    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(timeFormat.format(new Date(record.getMillis()))).append(' ');
        sb.append(record.getLevel().getName()).append(' ');
        String loggerName = record.getLoggerName();
        if (loggerName != null) {
            // Only the last segment of the logger name is kept, e.g. "a.b.MessageComponent" gives
            // "MessageComponent". A name without a dot is kept whole.
            sb.append(loggerName.substring(loggerName.lastIndexOf('.') + 1)).append(": ");
        }
        // formatMessage fills in the record's parameters.
        sb.append(formatMessage(record)).append('\n');
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            // The stack trace goes after the message line.
            sb.append(sw);
        }
        return sb.toString();
    }
}
