package com.evtator.client.uisupport.util;

import com.evtator.support.util.logging.CustomHandlerFactory;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debugger Utilities.  Use Debug.log to temporarily add debugging logic
 * while testing a feature.  Remove the Debug.log() calls again before checking in,
 * so that log files do not grow needlessly.
 */
public final class Debug {

    /**
     * A public non-final static, so it can be reassigned at runtime.
     */
    public static Level LEVEL_DEBUG = CustomHandlerFactory.LEVEL_DEBUG;

    /**
     * Sets the level to FINEST on every call, so all debug records pass the logger whatever the
     * configuration; handlers may still filter them.
     */
    public static Logger logger() {
        Logger result = Logger.getLogger("com.evtator.client.DEBUG");
        result.setLevel(Level.FINEST);
        return result;
    }

    /**
     * Logs the message with the XML element as parameter.
     * @param message optional message
     * @param xml     xml element
     */
    public static void log(String message, AXml xml) {
        logger().log(LEVEL_DEBUG, message, xml);
    }

    /**
     * Logs the message with the XML element and the export options as parameters.
     * @param message optional message
     * @param xml
     * @param exportOptions
     */
    public static void log(String message, AXml xml, CXmlUtil.ExportOptions exportOptions) {
        // Both values are passed as log record parameters, for handlers that format XML with the
        // given options.
        logger().log(LEVEL_DEBUG, message, new Object[]{xml, exportOptions});
    }

    /**
     * Logs <code>xml.getNodeName()</code> as message (empty if xml is null) with the XML element as parameter.
     * @param xml                   xml element
     */
    public static void log(AXml xml) {
        // A null xml gives an empty message and a null parameter.
        logger().log(LEVEL_DEBUG, (xml!=null?xml.getNodeName():""), xml);
    }

    /**
     * @param message   optional message
     * @param e         e.g. an exception
     * @see java.util.logging.Logger#log(Level, String, Throwable)
     */
    public static void log(String message, Throwable e) {
        logger().log(LEVEL_DEBUG, message, e);
    }

    /**
     * Logs string to the debug logger.
     * The logging is done with the level of {@link #LEVEL_DEBUG}.
     */
    public static void log(String message) {
        logger().log(LEVEL_DEBUG, message);
    }

    public static void stackTrace(String message) {
        // The exception is created only to record the caller's stack; it is never thrown.
        logger().log(LEVEL_DEBUG, message, new Exception(message));
    }
}
