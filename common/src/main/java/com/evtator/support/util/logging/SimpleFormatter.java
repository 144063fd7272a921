package com.evtator.support.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, thread id, logger and message, then the stack trace if any.
 * Named by class in the logging configuration ("formatter" of a handler).
 */
public class SimpleFormatter extends Formatter {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Synchronized because the one SimpleDateFormat instance is not thread-safe, and handlers may
     * format records from several threads.
     */
    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder buf = new StringBuilder(200);
        buf.append(dateFormat.format(new Date(record.getMillis()))).append(' ')
                .append(record.getLevel().getName()).append(" [").append(record.getLongThreadID()).append("] ")
                .append(record.getLoggerName()).append(" - ").append(formatMessage(record))
                .append(System.lineSeparator());
        // The trace starts after the line separator, so it begins on its own line below the
        // message.
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            buf.append(sw);
        }
        return buf.toString();
    }
}
