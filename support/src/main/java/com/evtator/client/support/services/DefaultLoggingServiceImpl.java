package com.evtator.client.support.services;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.ThreadSafeListeners;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Helper class implementing LoggingService.
 */
public class DefaultLoggingServiceImpl implements LoggingService
{
    /**
     * Per-thread prefix shared by all instances because it is static; a value set on one thread is
     * never seen by handlers running on another thread.
     */
    private static final ThreadLocal<String> curentLogPrefix = new ThreadLocal<String>();

    /**
     * Volatile so a level changed by setLogLevel() on one thread is seen by logging calls on other
     * threads without locking.
     */
    private volatile Level logLevel; // can be modified even at runtime if required
    private final ThreadSafeListeners<LoggingHandler> handlers = new ThreadSafeListeners<LoggingHandler>("LoggingHandlers");
    private final boolean callHandlersOnEDT;

    /**
     * Constructor.
     * @param logLevel The initial level to log, mandatory.
     * @param callHandlersOnEDT true to call the handlers on the event dispatch thread.
     */
    public DefaultLoggingServiceImpl(Level logLevel, boolean callHandlersOnEDT) {
        if(logLevel==null) {
            throw new IllegalArgumentException("level is null");
        }
        this.logLevel = logLevel;
        this.callHandlersOnEDT = callHandlersOnEDT;
    }

    /**
     * A null prefix removes the thread-local entry instead of storing null, so pooled threads do
     * not keep a stale prefix.
     */
    public void setCurrentLogPrefix(String logPrefix)
    {
        if(logPrefix!=null) {
            curentLogPrefix.set(logPrefix);
        } else {
            curentLogPrefix.remove();
        }
    }

    /**
     * Sets the new log level.
     * @param logLevel
     */
    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * Disposes this instance, removes all handlers.
     */
    public void dispose()
    {
        handlers.clear();
    }

    protected void beforeLog(Level level, String text, Object... textParams) {
        // hook for subclasses, does nothing by default
    }

    @Override
    public void logText(Level level, String text, Object... textParams)
    {
        // log level check
        if(level.intValue()<logLevel.intValue()) {
            return;
        }
        
        // A null text is still passed on when parameters are present; only a call with neither is
        // dropped.
        if(text==null && textParams.length==0) {
            return;
        }
        
        // Skips localization, prefixing and EDT dispatch entirely when nobody listens.
        if(handlers.size()==0) {
            return;
        }

        logTextInternal(level, text, textParams);
    }

    @Override
    public void logLocalized(Level level, String messageKey, Object... textParams)
    {
        // log level check
        if(level.intValue()<logLevel.intValue()) {
            return;
        }
        
        if(messageKey==null) {
            return;
        }

        if(handlers.size()==0) {
            return;
        }

        // Parameters are consumed by localization, so handlers receive the finished text with no
        // parameters.
        String text = ApplicationSession.getSession().getLocalizedString(messageKey, textParams);
        if(text==null) {
            text = messageKey;
        }
        
        logTextInternal(level, text);
    }

    @Override
    public void addHandler(LoggingHandler handler)
    {
        if(handler!=null) {
            handlers.addListener(handler);
        }
    }

    @Override
    public void removeHandler(LoggingHandler handler)
    {
        if(handler!=null) {
            handlers.removeListener(handler);
        }
    }

    //
    // internal methods to pass log calls to the event dispatch thread if required
    //
    
    private void logTextInternal(final Level level, String text, Object... textParams) {
        beforeLog(level, text, textParams);
        
        // The prefix is read here on the calling thread; the EDT task would see the EDT's own
        // thread-local value instead.
        if(text!=null) {
            final String logPrefix = curentLogPrefix.get();
            if(logPrefix!=null) {
                text = logPrefix+text;
            }
        }
        
        // Calls already on the EDT run synchronously; other threads queue the call, so handlers
        // run after logText() returns and in submission order.
        if(callHandlersOnEDT && !SwingUtilities.isEventDispatchThread()) {
            final LogTask task = new LogTask(level, text, textParams);
            SwingUtilities.invokeLater(task);
        } else {
            callHandlers(level, text, textParams);
        }
    }

    // the params for LoggingHandler.logText() are passed to the handlers as they are
    private void callHandlers(Level level, String text, Object... textParams) {
        for (LoggingHandler handler : handlers) {
            handler.logText(level, text, textParams);
        }
    }
    
    /**
     * Snapshot of one log call for later delivery on the EDT; handlers are iterated at run time,
     * so handlers removed in between are not called.
     */
    private final class LogTask implements Runnable {
        public final Level level;
        public final String text;
        public final Object[] params; 
        LogTask(Level level, String text, Object... params) {
            this.level = level;
            this.text = text;
            this.params = params;
        }
        
        @Override
        public void run() {
            for (LoggingHandler handler : handlers) {
                handler.logText(level, text, params);
            }
        }
    }
}
