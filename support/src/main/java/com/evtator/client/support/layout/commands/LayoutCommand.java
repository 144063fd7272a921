/*
 * Empty marker interface implemented by layout commands such as LayoutCommandPlace.
 */
package com.evtator.client.support.layout.commands;

public interface LayoutCommand {
    
}
