package com.evtator.client.support.application;

/**
 * Base interface of an {@link AppService} object that can return an alternate implementation for
 * the actual service.
 *
 * Services can be the object itself (directly implementing an AppService interface) or a proxy
 * returning the real service. Comparison of services need to compare the real services returned
 * by proxies ({@link AppServiceUtil#isSameServiceImpl}).
 */
public interface AppServiceProxy
{
  /**
   * Returns the actual implementation of the service.
   *
   * Used by {@link AppServiceUtil#isSameServiceImpl} to compare service implementations.
   */
  public AppService getServiceImpl();
}
