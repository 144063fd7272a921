package com.evtator.client.support.mac;

/**
 * Marker interface for embedded UtilityWindowInterface
 * implementations.
 */
public interface UtilityWindowEmbeddedFrameInterface
{
}
