/*
 * Turns a filler entry into an expanding toolbar gap that has no rest-menu entry and a palette
 * entry for editing. createComponent returns an inner Box.Filler that may grow without bound and
 * is outlined while the toolbar is editing. Whenever the toolbar's panel shows its rest-menu
 * button, the filler is held to its minimum size.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class FillerToolbarElement implements ToolbarElement
{
	/**
	 * A "menuitem" element whose type attribute the constructor sets to "filler". getItemXml
	 * returns this same instance on each call.
	 */
	private AXml itemXml = AXml.createElement("menuitem");
	
	public FillerToolbarElement()
	{
		itemXml.put("@type", "filler");
	}

	public AXml getItemXml()
	{
		return itemXml;
	}

	public Object getKey()
	{
		// Every filler instance shares this constant key.
		return "filler";
	}
	
	public boolean isFiller()
	{
		return true;
	}
	
	public JComponent createComponent(ToolBar toolbar, int index)
	{
		return new FillerComponent(toolbar, index);
	}
	
	public boolean createMenuItem(ToolBar toolbar, JPopupMenu restMenu)
	{
		// A filler has nothing to offer in the rest menu, so it adds no item and reports false.
		return false;
	}

	public JComponent createStockComponent()
	{
		Icon icon = AbstractUIApplication.getInstance().getIcon("toolbar-filler");
		String text = AbstractUIApplication.getInstance().getSession().getLocalizedString("toolbar-filler-name", new Object[0]);
		return new StockItemComponent(this, text, icon);
	}
	
    public String toString()
    {
        return "Toolbar element: Filler";
    }

    private class FillerComponent extends Box.Filler implements ToolbarComponent
	{
		private static final int FILLER_HEIGHT = 16;

		ToolBar toolBar;
		
		int index;
		
		public FillerComponent(ToolBar toolbar, int index)
		{
			// The minimum is 10x0 and the preferred size is 10x16. The maximum is Short.MAX_VALUE
			// in both directions, so the layout can hand all spare toolbar width to the filler.
			super(new Dimension(10,0), new Dimension(10, FILLER_HEIGHT), new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
			
			this.toolBar = toolbar;
			this.index = index;
		}

		public int getIndex()
		{
			return index;
		}

		public Dimension getMaximumSize()
		{
			// While the rest-menu button is visible, the maximum falls back to the minimum (10x0),
			// so the filler stops absorbing width.
			if (toolBar.getToolbarPanel().isRestMenuButtonShown())
			{
				return super.getMinimumSize();
			}
			else
			{
				return super.getMaximumSize();
			}
		}

		protected void paintComponent(Graphics g) 
		{
			super.paintComponent(g);

			// The outline is drawn only in editing mode, so the otherwise invisible gap can be
			// seen and dragged.
			if (toolBar.isEditing())
			{
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
		
		public ToolbarElement getToolbarElement()
		{
			return FillerToolbarElement.this;
		}

		public ToolBar getToolbar()
		{
			return toolBar;
		}
	}
}
