/*
 * Checked exception for layout failures that carries a localization key and arguments next to a
 * plain message, all held by a LocalizedExceptionUtil. Every public constructor funnels into the
 * protected one, which takes the exception message from that helper.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.support.application.Localize;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.LocalizedException;
import com.evtator.client.support.util.LocalizedExceptionUtil;

public class LayoutException extends Exception implements LocalizedException {

    private LocalizedExceptionUtil localizeUtil;

    public LayoutException(String key, String message, Object ... args) {
        this(new LocalizedExceptionUtil(key, message, args), null);
    }

    public LayoutException(Throwable cause, String key, String message, Object... args) {
        this(new LocalizedExceptionUtil(key, message, args), cause);
    }

    public LayoutException(Throwable cause) {
        this(new LocalizedExceptionUtil(cause), cause);
    }

    public LayoutException(String msg) {
        // Only a message is given; the key is null.
        this(new LocalizedExceptionUtil(null, msg), null);
    }

    protected LayoutException(LocalizedExceptionUtil localizeUtil, Throwable cause) {
        // The helper must be built before super runs, so it is passed in rather than created here.
        super(localizeUtil.getMessage(), cause);
        this.localizeUtil = localizeUtil;
    }


    public String getKey() {
        return localizeUtil.getKey();
    }


    public Object[] getArgs() {
        return localizeUtil.getArgs();
    }


    @Override
    public String getLocalizedMessage(Localize localize) {
        return localizeUtil.getLocalizedMessage(localize);
    }


    /**
     * Never returns normally; each path throws.
     */
    public static void throwLayoutException(Throwable e) throws LayoutException, UserCancelledException {
        // pass through LayoutException and UserCancelledException
        if (e instanceof LayoutException) {
            throw (LayoutException) e;
        }
        if (e instanceof UserCancelledException) {
            throw (UserCancelledException) e;
        }
        // rethrow runtime exceptions and errors
        if (e instanceof RuntimeException) {
            // Unchecked throwables pass through, so only other checked exceptions get wrapped.
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }

        // An IOException, for example, becomes the cause of a new LayoutException.
        throw new LayoutException(e);
    }
}
