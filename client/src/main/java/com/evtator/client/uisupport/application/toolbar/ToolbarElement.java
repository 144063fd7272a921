package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.support.xml.AXml;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * An element of the toolbar like a button, a separator or a strut.
 */
public interface ToolbarElement
{
	/**
	 * Get internal identifier for this item.
	 */
	public Object getKey();
	
	/**
	 * Get XML settings that defines this toolbar item.
	 */
	public AXml getItemXml();
	
	/**
	 * Whether this item is a filler and thus has a special rending treatment.
	 */
	public boolean isFiller();
	
	/**
	 * Creates an ToolbarComponent component that visualizes this toolbar item.
	 * @param toolbar
	 * 		The assigned toolbar.
	 * @param index
	 * 		Index where this component is located.
	 * @return
	 * 		The component object
	 */
	public JComponent createComponent(ToolBar toolbar, int index);
	
   /**
     * Adds an appropriate menu item to the specified popup menu.
     * @param toolBar
     * 		The assigned toolbar.
     * @param restMenu
     * 		The rest menu where the menu item will be added
     * @return
     * 		Returns true if a menu item was added (false otherwise).
     */
	boolean createMenuItem(ToolBar toolBar, JPopupMenu restMenu);

	/**
	 * Creates the component shown in the toolbar edit palette, outside any toolbar.
	 */
	public JComponent createStockComponent();
}
