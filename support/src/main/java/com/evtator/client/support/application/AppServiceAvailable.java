package com.evtator.client.support.application;

/**
 * Interface that is called when a service of a window is available.
 *
 * @see AppServiceRef
 */
public interface AppServiceAvailable<T extends AppService>
{
  /**
   * Called when a requested service is available.
   *
   * @param service the available service.
   *
   * @see AppServiceRef
   */
  public void serviceAvailable(T service);
}
