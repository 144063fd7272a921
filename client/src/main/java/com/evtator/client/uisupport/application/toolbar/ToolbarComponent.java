package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.ToolBar;

import java.awt.Rectangle;

/**
 * Toolbar component that exists inside a toolbar (and is controlled by the toolbar).
 */
public interface ToolbarComponent
{
	/**
	 * Index of this component in the toolbar.
	 */
	public int getIndex();
	
	/**
	 * Assigned toolbar.
	 */
	public ToolBar getToolbar();
    
    /**
     * The element this component was created from, which the toolbar uses to map the component
     * back to its element.
     */
    public ToolbarElement getToolbarElement();
    
    /**
     * Matches the JComponent method, so every implementing Swing component already provides it.
     */
    public Rectangle getBounds();
}
