package com.evtator.client.support.application;

/**
 * Connection listener.
 */
public interface ConnectionListener extends AppService {
  /**
   * Called when a connection state change occurs.
   * @param server The ApplicationSession associated with the connection whose state has changed.
   * @param newOnlineState new online state
   * @param oldOnlineState old online state
   */
  public abstract void connectionStateChanged(ApplicationSession server, boolean newOnlineState, boolean oldOnlineState);
}
