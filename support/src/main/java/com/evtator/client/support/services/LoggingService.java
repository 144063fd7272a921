package com.evtator.client.support.services;

import com.evtator.client.support.application.AppService;

import java.util.logging.Level;

/**
 * Application service that filters messages by level and forwards them to registered
 * LoggingHandlers.
 */
public abstract interface LoggingService extends AppService {

    /**
     * Logs a text message.
     * @param text already localized text message to be logged
     * @param textParams parameters of the message
     */
    void logText(Level level, String text, Object... textParams);

    /**
     * Localizes the given message key and logs the result.
     * @param messageKey key of the localized message to be logged; used as text if no localization is found
     * @param textParams parameters of the localized message
     */
    void logLocalized(Level level, String messageKey, Object... textParams);

    /**
     * Null handlers are ignored by the default implementation.
     */
    void addHandler(LoggingHandler handler);

    void removeHandler(LoggingHandler handler);

    /**
     * Sets prefix to be used for logging in the same thread.
     * </p>Allows to distinguish log entries for parallel processing.<br/>
     *    
     * This prefix is stored (as a thread local storage!) and logText()
     * prefixes the text with it.
     * <p/>
     * You must ensure to reset this value by calling {@link #setCurrentLogPrefix(String)} with null for the same
     * thread later, e.g. in a finally block! 
     * @param logPrefix The string to be used for prefixing, valid string or null to reset.  
     */
    void setCurrentLogPrefix(String logPrefix);
}
