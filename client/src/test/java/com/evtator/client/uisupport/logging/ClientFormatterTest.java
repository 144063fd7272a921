/*
 * Formats one warning record carrying a message parameter and an exception, and checks the text
 * with a regular expression.
 */
package com.evtator.client.uisupport.logging;

import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class ClientFormatterTest {

    @Test
    public void oneLineWithShortLoggerNameAndParametersThenTheStackTrace() {
        LogRecord record = new LogRecord(Level.WARNING, "file {0} missing");
        record.setLoggerName("com.evtator.client.Foo");
        record.setParameters(new Object[] {"a.txt"});
        record.setThrown(new IllegalStateException("boom"));
        String text = new ClientFormatter().format(record);
        // Expected: a time with milliseconds, the level, the last segment of the logger name, the
        // message with {0} filled in, then the exception and its stack trace from the next line
        // on.
        assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING Foo: file a.txt missing\n"
            + "java.lang.IllegalStateException: boom\\R(?s).*"));
    }
}
