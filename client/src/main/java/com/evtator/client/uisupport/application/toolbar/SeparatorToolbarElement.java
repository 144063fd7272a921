/*
 * Provides the toolbar separator: a dashed vertical line that is always 10 pixels wide in the
 * toolbar, and a horizontal separator added to the rest menu. The inner component draws the line
 * itself at the horizontal center and fixes its width while taking its height from the layout. In
 * editing mode it also outlines its bounds. A palette entry is built from the "toolbar-separator"
 * icon and localized name.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.support.xml.AXml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class SeparatorToolbarElement implements ToolbarElement
{
	private AXml itemXml = AXml.createElement("menuitem");

	public SeparatorToolbarElement()
	{
		itemXml.put("@type", "separator");
	}
	
	public Object getKey()
	{
		return "separator";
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
		// Toolbar instances are vertical and carry their toolbar index.
		return new ToolbarSeparator(SwingConstants.VERTICAL, toolbar, index);
	}
	
	public boolean createMenuItem(ToolBar toolBar, JPopupMenu restMenu)
	{
		// The rest-menu separator is horizontal with index -1. The method always reports that it
		// added an item.
		restMenu.add(new ToolbarSeparator(SwingConstants.HORIZONTAL, toolBar, -1));
		return true;
	}
	
	public JComponent createStockComponent()
	{
		Icon icon = AbstractUIApplication.getInstance().getIcon("toolbar-separator");
		String text = AbstractUIApplication.getInstance().getSession().getLocalizedString("toolbar-separator-name", new Object[0]);
		return new StockItemComponent(this, text, icon);
	}
	
    public String toString()
    {
        return "Toolbar element: Separator";
    }

    private class ToolbarSeparator extends JComponent implements ToolbarComponent
	{
    	ToolBar toolbar;
		
        int index;
        
        /**
         * The stroke width is 0.75, and the dash pattern alternates 0.75 on with 3 off, giving a
         * dotted line.
         */
        final float SEPARATOR_WIDTH = 0.75f;
        // dashed thin line
        final Stroke STROKE = new BasicStroke(SEPARATOR_WIDTH, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{SEPARATOR_WIDTH, 3}, 0);
        
    	public ToolbarSeparator(int orientation, ToolBar toolbar, int index)
    	{
            this.toolbar = toolbar;
            this.index = index;
		}

		public int getIndex()
		{
			return index;
		}

		public ToolbarElement getToolbarElement()
		{
			return SeparatorToolbarElement.this;
		}

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The work is done on a copy of the Graphics, so the stroke and antialiasing hint do
            // not carry over to later painting. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(STROKE);
            g.setColor(Color.DARK_GRAY);
            // The line runs at half the component's width from the top down to its last pixel row.
            g2.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight() - 1);
            // The bounding rectangle is drawn only while the toolbar is editing, so the separator
            // can be seen as a draggable item.
            if (toolbar.isEditing())
            {
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
            g2.dispose();
        }
        
		public ToolBar getToolbar()
		{
			return toolbar;
		}
        
        private int strutWidth()
		{
	        // A fixed 10 pixels, used for the preferred, minimum and maximum width alike.
	        int defaultWidth = 10;
			return defaultWidth;
		}
        
        public Dimension getPreferredSize()
        {
        	// The three size getters keep the height from JComponent but replace the width with
        	// 10, so the layout can change only the separator's height.
        	Dimension prefSize = super.getPreferredSize();
        	prefSize.width = strutWidth();
            return prefSize;
        }
        
        public Dimension getMaximumSize()
        {
        	Dimension maxSize = super.getMaximumSize();
        	maxSize.width = strutWidth();
        	return maxSize;
        }
        
        public Dimension getMinimumSize()
        {
        	Dimension minSize = super.getMinimumSize();
        	minSize.width = strutWidth();
        	return minSize;
        }
	}
}
