/*
 * Provides a fixed-width 10-pixel spacer for the toolbar. It does not appear in the rest menu. The
 * inner component returns fixed size objects, so only its height can vary, and it outlines itself
 * while the toolbar is editing. A palette entry is built from the "toolbar-strut" icon and
 * localized name.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class StrutToolbarElement implements ToolbarElement
{
	/**
	 * The width in pixels used for the minimum, preferred and maximum size.
	 */
	public static final int WIDTH = 10; 
	
	private AXml itemXml = AXml.createElement("menuitem");

	public StrutToolbarElement()
	{
		itemXml.put("@type", "strut");
	}
	
	public Object getKey()
	{
		// Every strut instance shares this constant key.
		return "strut";
	}

	public AXml getItemXml()
	{
		return itemXml;
	}
	
	public boolean isFiller()
	{
		return false;
	}
	
	public JComponent createComponent(ToolBar toolbar, int index)
	{
		return new HStrutComponent(toolbar, index);
	}

	public boolean createMenuItem(ToolBar toolbar, JPopupMenu restMenu)
	{
		// A strut has no rest-menu entry, so it reports false.
		return false;
	}
	
	public JComponent createStockComponent()
	{
		Icon icon = AbstractUIApplication.getInstance().getIcon("toolbar-strut");
		String text = AbstractUIApplication.getInstance().getSession().getLocalizedString("toolbar-strut-name", new Object[0]);
		return new StockItemComponent(this, text, icon);
	}
	
    public String toString()
    {
        return "Toolbar element: Strut";
    }

    private class HStrutComponent extends JComponent implements ToolbarComponent
	{
    	ToolBar toolBar;
		
        int index;
        
        /**
         * The width is fixed at 10. The height can range from 0 to 1000 and prefers 16.
         */
        Dimension preferredSize = new Dimension(WIDTH, 16);
        Dimension minimumSize = new Dimension(WIDTH, 0);
        Dimension maximumSize = new Dimension(WIDTH, 1000);
		
    	public HStrutComponent(ToolBar toolbar, int index)
    	{
            this.toolBar = toolbar;
            this.index = index;
		}

		public int getIndex()
		{
			return index;
		}

		public ToolbarElement getToolbarElement()
		{
			return StrutToolbarElement.this;
		}

        public Dimension getPreferredSize()
        {
            return preferredSize;
        }
        
        public Dimension getMinimumSize()
        {
            return minimumSize;
        }

        public Dimension getMaximumSize()
        {
            return maximumSize;
        }

        protected void paintComponent(Graphics g) 
        {
            super.paintComponent(g);
            
            // The invisible spacer gets a dark gray outline only while the toolbar is editing.
            if (toolBar.isEditing())
            {
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        }
        
		public ToolBar getToolbar()
		{
			return toolBar;
		}
	}
}
