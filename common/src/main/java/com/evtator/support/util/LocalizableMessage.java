package com.evtator.support.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message given by a key (or its default text) and arguments. It is localized from the resource
 * bundle named after the class it belongs to, if that bundle has the key; otherwise the key itself
 * is the pattern. Patterns use {@link MessageFormat} ({0}, {1}, ...).
 */
public class LocalizableMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String key;
    private final Object[] args;

    /** @param owner the class whose resource bundle localizes the message; may be null */
    public LocalizableMessage(Class<?> owner, String key, Object... args) {
        // Only the class name is kept, so the message can be serialized. The bundle is looked up
        // on each getMessage.
        this.bundleName = owner == null ? null : owner.getName();
        this.key = key;
        // The arguments must be serializable too for the message to be serialized.
        this.args = args;
    }

    public String getMessage(Locale locale) {
        String pattern = key;
        if (bundleName != null) {
            try {
                // A missing bundle or key both throw MissingResourceException, so either one falls
                // back to the key.
                pattern = ResourceBundle.getBundle(bundleName, locale).getString(key);
            } catch (MissingResourceException e) {
                // no localization: the key is the text
            }
        }
        // Without arguments the pattern is returned verbatim, so quotes and braces stay as
        // written. With arguments, MessageFormat quoting applies and an apostrophe must be
        // doubled.
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale).format(args);
    }

    @Override
    public String toString() {
        return getMessage(Locale.getDefault());
    }
}
