package com.evtator.support.util.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.evtator.support.io.URLUtil;
import com.evtator.support.xml.AXml;

/**
 * Sets up java.util.logging from a logging configuration element:
 * <pre>
 * &lt;logging3&gt;
 *   &lt;handler type="file" filename-pattern="path or file URL" file-count="10" file-limit="10000000" level="ALL" formatter="class"/&gt;
 *   &lt;handler type="console" level="OFF"/&gt;
 *   &lt;handler class="a CustomHandler or java.util.logging.Handler class" level="DEBUG"/&gt;
 *   &lt;logger name="com.evtator" level="FINE|DEFAULT"/&gt;
 * &lt;/logging3&gt;
 * </pre>
 * The handlers are added to the root logger; levels are java.util.logging names or "DEBUG".
 */
public class CustomHandlerFactory {

    /** A level between FINE and CONFIG for debugging output. */
    public static final Level LEVEL_DEBUG = new DebugLevel();

    /**
     * Also holds the handlers returned by custom handlers, so reset removes and closes those too.
     */
    private static final List<Handler> handlers = new ArrayList<Handler>();
    private static final List<CustomHandler> customHandlers = new ArrayList<CustomHandler>();
    /** Holds the configured loggers so that their levels are kept. */
    private static final List<Logger> configuredLoggers = new ArrayList<Logger>();

    private CustomHandlerFactory() {
    }

    private static final class DebugLevel extends Level {
        private static final long serialVersionUID = 1L;

        DebugLevel() {
            // 650 lies between FINE (500) and CONFIG (700).
            super("DEBUG", 650);
        }
    }

    /** Closes and removes the handlers set up before. */
    public static synchronized void reset() {
        // The empty name is the root logger.
        Logger root = Logger.getLogger("");
        for (Handler h : handlers) {
            root.removeHandler(h);
            h.close();
        }
        for (CustomHandler h : customHandlers) {
            h.close();
        }
        // Logger levels and the configured loggers are left as they are.
        handlers.clear();
        customHandlers.clear();
    }

    /**
     * Creates the handlers of the configuration (if <code>createHandlers</code>) and sets the
     * levels of its loggers.
     * @param localConfig passed to {@link CustomHandler#init}
     * @param listener    told about created custom handlers and the end of the setup; may be null
     */
    public static synchronized void setupLogging(AXml loggingXml, boolean createHandlers, boolean localConfig,
            LoggingFrameworkListener listener) throws Exception {
        Logger root = Logger.getLogger("");
        if (createHandlers) {
            // With createHandlers false only the logger levels are applied.
            for (AXml handlerXml : loggingXml.findAll("handler")) {
                Handler handler = createHandler(handlerXml, localConfig, listener);
                if (handler != null) {
                    root.addHandler(handler);
                    handlers.add(handler);
                }
            }
        }
        for (AXml loggerXml : loggingXml.findAll("logger")) {
            String name = loggerXml.getAttr("name", "");
            Logger logger = Logger.getLogger(name);
            // "DEFAULT" gives a null level, so the logger inherits from its parent; an unknown
            // name throws IllegalArgumentException.
            logger.setLevel(parseLevel(loggerXml.getAttr("level", "DEFAULT")));
            // Each logger is kept only once across repeated setups.
            if (!configuredLoggers.contains(logger)) {
                configuredLoggers.add(logger);
            }
        }
        if (listener != null) {
            // Not called if creating a handler or parsing a level throws.
            listener.loggingInitialized();
        }
    }

    private static Handler createHandler(AXml handlerXml, boolean localConfig, LoggingFrameworkListener listener)
            throws Exception {
        String type = handlerXml.getAttr("type", "");
        String className = handlerXml.getAttr("class", null);
        Handler handler;
        if ("file".equals(type)) {
            // FileHandler expands %h to the user home directory and %u to a number that keeps
            // concurrent files apart.
            String pattern = handlerXml.getAttr("filename-pattern", "%h/java%u.log");
            if (pattern.startsWith("file:")) {
                pattern = URLUtil.urlToFile(pattern).getPath();
            }
            // A file limit of 0 means no limit; the count is at least 1; the last argument appends
            // to existing files.
            handler = new FileHandler(pattern,
                    handlerXml.getAttrInt("file-limit", 0), Math.max(1, handlerXml.getAttrInt("file-count", 1)), true);
        } else if ("console".equals(type)) {
            handler = new ConsoleHandler();
        } else if (className != null) {
            // The class needs a no-argument constructor.
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            if (o instanceof CustomHandler) {
                CustomHandler custom = (CustomHandler) o;
                if (listener != null) {
                    listener.logHandlerCreated(custom);
                }
                custom.init(handlerXml, localConfig);
                customHandlers.add(custom);
                // Returns before setupHandler, so the level and formatter of the element are left
                // to the custom handler's init.
                return custom.getHandler();
            }
            // A class that is neither a CustomHandler nor a Handler throws ClassCastException.
            handler = (Handler) o;
        } else {
            throw new IllegalArgumentException("handler without type or class: " + handlerXml);
        }
        setupHandler(handler, handlerXml, null, true);
        return handler;
    }

    /**
     * Applies the level and formatter of a handler element to the handler; settings equal to
     * those of <code>oldConfigXml</code> are left alone unless <code>force</code>.
     */
    public static void setupHandler(Handler handler, AXml configXml, AXml oldConfigXml, boolean force)
            throws Exception {
        if (configXml == null) {
            return;
        }
        String level = configXml.getAttr("level", null);
        // The level is applied when forced, when there is no old element, or when it changed.
        if (level != null && (force || oldConfigXml == null || !level.equals(oldConfigXml.getAttr("level", null)))) {
            Level l = parseLevel(level);
            // "DEFAULT" gives null here, which for a handler means ALL.
            handler.setLevel(l != null ? l : Level.ALL);
        }
        String formatter = configXml.getAttr("formatter", null);
        if (formatter != null
                && (force || oldConfigXml == null || !formatter.equals(oldConfigXml.getAttr("formatter", null)))) {
            // The formatter class needs a no-argument constructor and must extend Formatter.
            handler.setFormatter((Formatter) Class.forName(formatter).getDeclaredConstructor().newInstance());
        }
        String encoding = configXml.getAttr("encoding", null);
        // The encoding is applied every time, even when it has not changed.
        if (encoding != null) {
            try {
                handler.setEncoding(encoding);
            } catch (IOException e) {
                // setEncoding reports an unknown charset as UnsupportedEncodingException, an
                // IOException.
                throw new IllegalArgumentException("unknown encoding: " + encoding, e);
            }
        }
    }

    /** The level of a name; null for "DEFAULT" (inherit). */
    static Level parseLevel(String name) {
        if ("DEFAULT".equalsIgnoreCase(name)) {
            return null;
        }
        if (LEVEL_DEBUG.getName().equalsIgnoreCase(name)) {
            return LEVEL_DEBUG;
        }
        // Level.parse also accepts numbers such as "800" and throws IllegalArgumentException for
        // an unknown name.
        return Level.parse(name.toUpperCase());
    }
}
