/*
 * Configures logging from XML that names the Recording class as a custom handler and sets the
 * com.evtator. loggers to INFO. It then checks that a warning from another logger under that
 * prefix reaches the handler. The test never gets the handler instance, so the records are
 * collected in a static list that it can read. reset runs in finally because java.util.logging
 * state is shared by the whole JVM.
 */
package com.evtator.support.util.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

/**
 * A custom handler of the logging preferences (the client's log and XML log windows) receives the
 * records of every logger, as the standard handlers do; the Debug menu's table dumps rely on it.
 */
public class CustomHandlerFactoryTest {

    /**
     * Static so that records reach it from a handler instance the test does not hold.
     */
    static final List<String> received = new ArrayList<String>();

    /**
     * Wraps a plain java.util.logging Handler that keeps only the message text, and its
     * configuration methods do nothing.
     */
    public static class Recording implements CustomHandler {
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                received.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };

        public void init(AXml configXml, boolean localConfig) {
        }

        public void updateConfig(AXml configXml) {
        }

        public void setLevel(Level level) {
            handler.setLevel(level);
        }

        public Handler getHandler() {
            return handler;
        }

        public AXml getConfig() {
            return null;
        }

        public String getId() {
            return "recording";
        }

        public void close() {
        }
    }

    @Test
    public void customHandlerReceivesTheRecordsOfOtherLoggers() throws Exception {
        AXml logging = CXmlUtil.parse("<logging3><handler class=\"" + Recording.class.getName() + "\"/>"
                + "<logger name=\"com.evtator.\" level=\"INFO\"/></logging3>");
        try {
            CustomHandlerFactory.setupLogging(logging, true, false, null);
            Logger.getLogger("com.evtator.client.DEBUG").warning("party - 4 records");
            // WARNING passes the INFO setting, so exactly this one message is recorded.
            assertEquals("[party - 4 records]", received.toString());
        } finally {
            CustomHandlerFactory.reset();
        }
    }
}
