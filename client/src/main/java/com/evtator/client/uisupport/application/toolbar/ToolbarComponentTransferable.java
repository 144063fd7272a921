/*
 * Wraps toolbar components as an array for drag-and-drop inside the toolbar, using one JVM-local
 * flavor. The static helper takes a Transferable back to a single dragged ToolbarComponent and
 * returns null whenever that is not possible.
 */
package com.evtator.client.uisupport.application.toolbar;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transferable wrapper for moving components inside the toolbar.
 */
public class ToolbarComponentTransferable implements Transferable
{
	private static final Logger logger = Logger.getLogger(ToolbarComponentTransferable.class.getName());

    /**
     * The javaJVMLocalObjectMimeType flavor passes object references within the same JVM without
     * serialization.
     */
    public static final DataFlavor TOOLBAR_COMPONENT_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ToolbarComponent");

    private static DataFlavor[] flavors = new DataFlavor[] { TOOLBAR_COMPONENT_FLAVOR };

    private Object[] items;
    
    public ToolbarComponentTransferable(Object[] items)
    {
        this.items = items;
    }
    
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (flavor.equals(TOOLBAR_COMPONENT_FLAVOR))
        {
            // Returns the stored array itself for the toolbar flavor and null for any other
            // flavor.
            return items;
        }
        return null;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return flavor.equals(TOOLBAR_COMPONENT_FLAVOR);
    }
	
    public static ToolbarComponent getDraggedToolbarComponent(Transferable t)
	{
		// Returns null on an unsupported flavor, on an exception (which is logged as a warning),
		// or when the data is not an array.
		if (!t.isDataFlavorSupported(TOOLBAR_COMPONENT_FLAVOR))
		{
			return null;
		}
		
		Object itemsObject = null;		
		try
		{
			itemsObject = t.getTransferData(TOOLBAR_COMPONENT_FLAVOR);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "getDraggedToolbarComponent: getTransferData", e);
			return null;
		}
		if (!(itemsObject instanceof Object[]))
		{
			return null;
		}
		Object[] items = (Object[])itemsObject;
		// Only a drag of exactly one ToolbarComponent counts. An array of two items, or one item
		// of another type, yields null.
		if (items.length == 1 && items[0] instanceof ToolbarComponent)
		{
			return (ToolbarComponent)items[0];
		}
		else
		{
			// no single toolbar component: nothing to do
			return null;
		}
	}

}
