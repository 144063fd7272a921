/*
 * Checked exception for asset operations that keeps a LocalizedExceptionUtil built from a message
 * key, a default message and format arguments, or from a plain message or a cause. Every public
 * constructor goes through the protected one. That constructor passes the util's message to
 * Exception and keeps the util, so callers can later ask for the key, the arguments, or a message
 * localized through a Localize.
 */
package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.Localize;
import com.evtator.client.support.util.LocalizedException;
import com.evtator.client.support.util.LocalizedExceptionUtil;

public final class AssetException extends Exception implements LocalizedException {

    private LocalizedExceptionUtil localizeUtil;

    public AssetException(String key, String defaultMessage, Object... args) {
        this(new LocalizedExceptionUtil(key, defaultMessage, args), /* cause */null);
    }

    public AssetException(Throwable cause, String key, String defaultMessage, Object... args) {
        this(new LocalizedExceptionUtil(key, defaultMessage, args), cause);
    }

    public AssetException(Throwable cause) {
        this(new LocalizedExceptionUtil(cause), cause);
    }

    public AssetException(String message, Throwable cause) {
        this(new LocalizedExceptionUtil(message, cause), cause);
    }

    public AssetException(String message) {
        this(new LocalizedExceptionUtil(null, message), /* cause */null);
    }

    protected AssetException(LocalizedExceptionUtil localizeUtil, Throwable cause) {
        // The call to super must come first, so the message is read from the util before the util
        // is stored in the field.
        super(localizeUtil.getMessage(), cause);
        this.localizeUtil = localizeUtil;
    }

    // implements LocalizedException
    public String getKey() {
        return localizeUtil.getKey();
    }

    // implements LocalizedException
    public Object[] getArgs() {
        return localizeUtil.getArgs();
    }

    // implements LocalizedException
    public String getLocalizedMessage(Localize localize) {
        return localizeUtil.getLocalizedMessage(localize);
    }
}
