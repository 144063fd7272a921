/*
 * Receives the outcome of an action: done on success, failed otherwise.
 */
package com.evtator.client.javaclient.notes.core;

public interface ActionCallback 
{
    void done();
    
    void failed();
}
