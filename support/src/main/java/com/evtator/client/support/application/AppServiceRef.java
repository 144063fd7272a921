package com.evtator.client.support.application;

import java.lang.ref.WeakReference;

/**
 * <code>AppServiceRef</code> holds a weak reference to an {@link AppService}.
 * <p>
 * Note: the service is only weakly referenced and may be garbage collected; {@link #getService()}
 * then returns <code>null</code>.
 *
 * @see AppServiceListener
 *
 * @param <T> the {@link AppService} class.
 */
public class AppServiceRef<T extends AppService>
{
  /**
   * Stays null when the ref was built without a service, so getService has to check the field as
   * well as the referent.
   */
  private final WeakReference<T> service;

  public AppServiceRef()
  {
    this(null);
  }

  public AppServiceRef(T service)
  {
    // No WeakReference is made for a null service; the field itself is left null instead.
    this.service = service != null ? new WeakReference<T>(service) : null;
  }

  public T getService()
  {
    // Returns null both for a ref made without a service and once the service has been garbage
    // collected.
    return service != null ? service.get() : null;
  }
}
