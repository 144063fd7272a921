package com.evtator.client.support.application;

/**
 * Listener that is informed when the active {@link AppService} changes.
 *
 * @see AppServiceRef
 *
 * @param <T> the service class to listen for.
 */
public interface AppServiceListener<T extends AppService>
{
  /**
   * Called when the active service changes.
   *
   * @param prevAppService the previous active service.
   * @param newAppService the new active service, possibly <code>null</code>.
   */
  void activeServiceChanged(T prevAppService, T newAppService);
}
