package com.evtator.client.support.application;

import java.util.EventListener;

/**
 * <code>ApplicationListener</code> is a listener that is informed about the application quitting.
 */
public interface ApplicationListener extends EventListener
{

  /**
   * Called when the application is about to quit.
   * <p> Returns <code>true</code> to signal when being ready for quit.</p>
   */
  boolean appPrepareQuit();

  /**
   * Called when the application will quit.
   */
  void appWillQuit();

  /**
   * Called when the application has quit.
   */
  void appQuit();

}
