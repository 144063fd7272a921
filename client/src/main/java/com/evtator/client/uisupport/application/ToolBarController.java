package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;

/**
 * Interface for accessing the toolbar from a {@link ToolBarOwner}
 */
public interface ToolBarController extends ToolBarOwner, AppService
{
	/**
	 * Return an array representing all the toolbar elements of this dockable.
	 */
	public ToolbarElement[] getToolbarElements();
	
	/**
	 * Build a new toolbar and return it.
	 */
	public ToolBar initToolBar2();
	
	/**
	 * Rebuild the toolbar.
	 */
	public void rebuildToolBar();

	/**
	 * Disposes the toolbar
	 */
	public void disposeToolbar();

	/**
	 * Sets the new toolbar
	 */
	public void setToolBar(ToolBar toolbar);

	/**
	 * Update the toolbar
	 */
	public void updateToolbar();

	/**
	 * Reset the toolbar to default.
	 */
	public void resetToolbarToDefault();

}
