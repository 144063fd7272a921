/*
 * Builds a user error whose message and description come from the current application session's
 * localized strings, looked up under the given key. When no session or text exists, it falls back
 * to the raw key.
 */
package com.evtator.client.support.exception;

import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.ApplicationSession;

import java.util.Arrays;

/**
 * User error exception with localized message.
 */
public class MessageException extends UserErrorException {

    public MessageException(String key, Object... msgArgs) {
        super(message(key, msgArgs), description(key, msgArgs));
    }

    private static String message(String key, Object[] msgArgs) {
        ApplicationSession appSession = ApplicationSession.getSession();
        if (appSession == null) {
            return key + " " + Arrays.asList(msgArgs);
        }
        // Tries key + "-msg" first, then the bare key, then the key itself; e.g. key "save" tries
        // "save-msg", then "save", else returns "save".
        String msg = appSession.getLocalizedString(key + "-msg", msgArgs);
        if (msg == null) {
            msg = appSession.getLocalizedString(key, msgArgs);
        }
        if (msg == null) {
            msg = key;
        }
        return msg;
    }

    private static String description(String key, Object[] msgArgs) {
        ApplicationSession appSession = ApplicationSession.getSession();
        // Without a session the description is null, while message() returns the key followed by
        // the argument list.
        if (appSession == null) {
            return null;
        }
        return appSession.getLocalizedString(key + "-descr", msgArgs);
    }

}
