package com.evtator.client.support.application;

import java.util.Locale;

/**
 * <code>ApplicationDefListener</code> contains callback methods, that are called if the application's
 * general definitions are new or changed.
 */
public interface ApplicationDefListener
{
  /**
   * This method is called if the application's definitions changed.
   */
  void applicationDefChanged();

  /**
   * This method is called if the application's dialogs changed.
   */
  void dialogsChanged();

  /**
   * This method is called if the application's locale changed.
   */
  void localeChanged(Locale newLocale);

  /**
   * This method is called if the application's content has been changed.
   */
  void contentChanged();


}
