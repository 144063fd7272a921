package com.evtator.support.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;

import com.evtator.support.xml.AXml;

/**
 * A log handler created from a handler element of the logging configuration by its class name.
 */
public interface CustomHandler {

    /** Sets up the handler from its configuration element. */
    void init(AXml configXml, boolean localConfig) throws Exception;

    /** Applies a changed configuration element. */
    void updateConfig(AXml configXml) throws Exception;

    /**
     * The level is set by the handler itself; the factory does not apply the element's level to
     * custom handlers.
     */
    void setLevel(Level level);

    /** The java.util.logging handler that receives the records. */
    Handler getHandler();

    AXml getConfig();

    String getId();

    /**
     * Called by CustomHandlerFactory.reset after the handler from getHandler has been removed from
     * the root logger and closed.
     */
    void close();
}
