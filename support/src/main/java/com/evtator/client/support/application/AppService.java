package com.evtator.client.support.application;

/**
 * The base interface of service objects that are exposed by a window. Service objects are
 * retrieved by their type; the requested type must be an interface that extends AppService.
 */
public interface AppService
{
}
