package com.evtator.client.javaclient.layout;

import com.evtator.client.support.application.Localize;
import com.evtator.client.support.util.LocalizedException;
import com.evtator.client.support.util.LocalizedExceptionUtil;

/**
 * Runtime exception for layout package with localization support.
 */
public class LayoutRTException extends RuntimeException implements LocalizedException {


	private LocalizedExceptionUtil localizeUtil;


	/**
	 * Creates a new runtime exception with the specified detail message and a localized exception key and message arguments.
	 * @param key The messages key of the exception.
	 * @param message The default message format attempted if the key lookup fails.
	 * @param args The message arguments supplied to the message format.
	 */
	public LayoutRTException(String key, String message, Object... args) {
		this(new LocalizedExceptionUtil(key, message, args), null);
	}

	/**
	 * Creates a new runtime exception with the specified cause and detail message and a localized exception key and message arguments.
	 * @param cause The cause of the exception.
	 * @param key The messages key of the exception.
	 * @param message The default message format attempted if the key lookup fails.
	 * @param args The message arguments supplied to the message format.
	 */
    public LayoutRTException(Throwable cause, String key, String message, Object... args) {
		this(new LocalizedExceptionUtil(key, message, args), cause);
	}

	/**
	 * Creates a new runtime exception with the specified cause and localized message and key from the exception.
	 * @param cause The cause of this exception.
	 */
	public LayoutRTException(Throwable cause) {
		this(new LocalizedExceptionUtil(cause), cause);
	}

	/**
	 * Creates a new runtime exception with the specified detail message.
	 * @param message The detail message.
	 */
	public LayoutRTException(String message) {
		// Has no key, so getKey returns whatever LocalizedExceptionUtil holds for a null key.
		this(new LocalizedExceptionUtil(null, message, new Object[0]), null);
	}

	/**
	 * Creates a new runtime exception from the specified localized exception util.
	 * @param localizeUtil The localized exception util.
	 * @param cause The cause of this exception.
	 */
	protected LayoutRTException(LocalizedExceptionUtil localizeUtil, Throwable cause) {
		// The plain message is computed once, when the exception is created; the localized form is
		// produced on demand.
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

}
