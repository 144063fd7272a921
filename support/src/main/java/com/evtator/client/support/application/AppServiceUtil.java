package com.evtator.client.support.application;

public final class AppServiceUtil
{
  /**
   * Compare services.
   * 
   * @param service1 the first service.
   * @param service2 the second service.
   *
   * @return <code>true</code> if the services are the same or if their implementations (resolved
   * through {@link AppServiceProxy}) are the same non-null object.
   */
  public static <T extends AppService> boolean isSameServiceImpl(T service1, T service2)
  {
    // Identity is checked before unwrapping, so two null arguments count as the same.
    if (service1 == service2)
      return true;
    if (service1 instanceof AppServiceProxy)
      service1 = (T)((AppServiceProxy)service1).getServiceImpl();
    if (service2 instanceof AppServiceProxy)
      service2 = (T)((AppServiceProxy)service2).getServiceImpl();
    // Two proxies whose implementations are both null are never the same, because null is ruled
    // out here.
    return service1 != null && service1 == service2;
  }
}
