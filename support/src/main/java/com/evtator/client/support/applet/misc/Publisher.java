package com.evtator.client.support.applet.misc;

/**
 * Used as a publisher for {@link NotificationCenter}
 * 
 * @param <T>
 */
public interface Publisher<T>
{

}
