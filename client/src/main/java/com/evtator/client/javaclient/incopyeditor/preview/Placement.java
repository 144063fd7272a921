/*
 * An empty marker interface with no members and no behavior of its own.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

public interface Placement
{
}
