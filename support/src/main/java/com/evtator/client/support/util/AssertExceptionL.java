package com.evtator.client.support.util;

import com.evtator.client.support.application.Localize;

/**
 * Exception indicating that some assertion has failed. The attached message add some additional information about the violated assertion.
 * 
 *
 */
@SuppressWarnings("serial")
public class AssertExceptionL extends RuntimeException implements LocalizedException {
  
  /**
   * Holds key, format and arguments so the message can be localized later, after construction.
   */
  private LocalizedExceptionUtil localizeUtil;

  /**
   * Creates a {@code AssertExceptionL} with given key <b>{@code key}</b>, formatted message string <b>{@code message}</b> and arguments <b>{@code args}</b>.
   * See {@link String#format(String, Object...)} for details on formatting.
   *
   * @param key key which identifies localized message.
   * @param message @{@link String} which specifies the format of the text message. 
   * @param args arguments used to format the text message.
   */
  public AssertExceptionL(String key, String message, Object... args) {
    // No cause is attached; the formatted message becomes the default exception message.
    this(new LocalizedExceptionUtil(key, message, args), null);
  }

  /**
   * Creates a {@code AssertExceptionL} with given key <b>{@code key}</b>, formatted message string <b>{@code message}</b> and arguments <b>{@code args}</b>.
   * See {@link String#format(String, Object...)} for details on formatting.
   *
   * @param key key which identifies localized message.
   * @param message @{@link String} which specifies the format of the text message. 
   * @param cause The original exception which caused this exception.
   * @param args arguments used to format the text message.
   */
  public AssertExceptionL(String key, String message, Throwable cause, Object... args) {
    this(new LocalizedExceptionUtil(key, message, args), cause);
  }

  public AssertExceptionL(Throwable cause) {
    // Key and message are derived from the cause, which is also kept as the chained cause.
    this(new LocalizedExceptionUtil(cause), cause);
  }

  public AssertExceptionL(String message) {
    // Has no key, so getKey returns whatever LocalizedExceptionUtil yields for a null key.
    this(new LocalizedExceptionUtil(null, message), null);
  }

  protected AssertExceptionL(LocalizedExceptionUtil localizeUtil, Throwable cause) {
    // The message is computed once here, so super receives the non-localized text;
    // getLocalizedMessage(Localize) formats per locale on demand.
    super(localizeUtil.getMessage(), cause);
    this.localizeUtil = localizeUtil;
  }

  public String getKey() {
    return localizeUtil.getKey();
  }

  public Object[] getArgs() {
    return localizeUtil.getArgs();
  }

  public String getLocalizedMessage(Localize localize) {
    return localizeUtil.getLocalizedMessage(localize);
  }
  
}
