package com.evtator.client.support.util;

import com.evtator.client.support.application.Localize;

/**
 * An Exception which can be transformed into a localized message
 */
public interface LocalizedException {
   /**
    * @return localization key
    */
   String getKey();
   /**
    * @return not yet substituted args
    */
   Object[] getArgs();
   /**
    * @return default message
    */
   String getMessage();
   /**
    * @return message localized with the given Localize
    */
   String getLocalizedMessage(Localize localize);
   /**
    * @return the cause
    */
   Throwable getCause();
}
