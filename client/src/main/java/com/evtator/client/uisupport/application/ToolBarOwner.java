package com.evtator.client.uisupport.application;

/**
 * Interface for components able to display a toolbar.
 */
public interface ToolBarOwner
{
	/**
	 * May return null when the owner has no toolbar.
	 */
	ToolBar getToolbar();
}
