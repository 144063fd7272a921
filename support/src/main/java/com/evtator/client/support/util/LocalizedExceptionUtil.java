/*
 * Carries an error's message key, its text and its arguments so the message can be localized
 * later. The constructors take these either directly or from a LocalizedException given as the
 * cause. getLocalizedMessage looks the key up through Localize, first as given and then with an
 * "error-" prefix, and falls back to the stored message. Arguments are rendered through an
 * optional public no-arg toDialog method, found by reflection.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.application.Localize;

import java.lang.reflect.Method;
import java.text.MessageFormat;

public class LocalizedExceptionUtil {
    
    // ------------------------------------------------------------------------    
    // Attributes
    // ------------------------------------------------------------------------    
    /** Message string. */
    private final String message;
    /** Message key. */
    private final String key;
    /** Message arguments. */
    private final Object[] args;
    
    // ------------------------------------------------------------------------    
    // Constructor
    // ------------------------------------------------------------------------    
    public LocalizedExceptionUtil(String key, String message, Object... args) {
        this.key = key;
        // The message is formatted now, but args keeps the raw values, so getLocalizedMessage
        // later renders them again for the localized text.
        this.message = formatMessageString(message, args);
        this.args = args;
    }

    public LocalizedExceptionUtil(Throwable cause) {
        // Only the direct cause is checked, not its chain; findLocalizedException walks the chain.
        // cause must be non-null, because its message is read below in both branches.
        if (cause instanceof LocalizedException) {
            LocalizedException le = (LocalizedException) cause;
            this.key = le.getKey();
            this.args = le.getArgs();
        } else {
            this.key = null;
            this.args = null;
        }
        this.message = cause.getMessage();
    }

    public LocalizedExceptionUtil(String message, Throwable cause) {
        if (cause instanceof LocalizedException) {
            LocalizedException le = (LocalizedException) cause;
            this.key = le.getKey();
            this.args = le.getArgs();
        } else {
            this.key = null;
            this.args = null;
        }
        // An explicit message wins; only a null message falls back to the cause's text.
        this.message = message != null ? message : cause.getMessage();
    }

    // ------------------------------------------------------------------------    
    // Implementation - Public access
    // ------------------------------------------------------------------------    

    public String getMessage() {
        return this.message;
    }
    
    public String getKey() {
        return this.key;
    }

    public Object[] getArgs() {
        return this.args;
    }
    
    public String getLocalizedMessage(Localize localize) {
        // Without a key there is nothing to look up, so the text built at construction is returned
        // unchanged.
        if (key == null) {
            return message;
        } else {
            Object[] args = this.args;
            if (args != null && args.length > 0) {
                // A fresh array keeps the stored args unchanged when their toDialog forms are
                // passed to Localize.
                args = new Object[this.args.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = toDialog(this.args[i]);
                }
            }
            String message = localize.getLocalizedString(key, args);
            if (message == null) {
                // Retries with a prefixed key; for example, key "timeout" is then looked up as
                // "error-timeout".
                message = localize.getLocalizedString("error-" + key, args);
            }
            // If both lookups return null, the text built at construction is used.
            return message != null ? message : this.message;
        }
    }

    /**
     * Returns the first found {@link LocalizedException} (if any) while walking down the cause exception chain.
     */
    public static LocalizedException findLocalizedException(Throwable exception) {
        Throwable cause = exception;
        // The check starts with the exception itself, so a LocalizedException passed in is
        // returned as is; null input returns null.
        while (cause != null) {
            if (cause instanceof LocalizedException) {
                return (LocalizedException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }
    
    // ------------------------------------------------------------------------    
    // Helpers
    // ------------------------------------------------------------------------    
    private String formatMessageString(String message, Object[] args) {
        // A null message or no arguments means there is nothing to format.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        // do we need to apply the message format?
        if (message.indexOf("{0}") != -1) {
            return MessageFormat.format(message, args);
        } else {
            // concatenate message and arguments:
            StringBuffer buf = new StringBuffer(message);
            buf.append( " (" );
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (i > 0)
                    buf.append(", ");
                buf.append(toDialog(arg).toString());
            }
            buf.append(")");
            return buf.toString();
        }
    }
    
    private Object toDialog(Object arg) {
        // A null argument becomes the string "null", so callers can call toString on the result.
        if (arg == null)
            return "null";
        try {
            // Objects offering a toDialog() method are rendered via that method.
            Method toDialogMethod = arg.getClass().getMethod("toDialog");
            Object todialog = toDialogMethod.invoke(arg);
            if (todialog == null) {
                return arg;
            }
            return todialog;
        } catch (Exception e) {
            return arg;
        }
    }

}
