/*
 * A palette tile for an element offered while the toolbar is being edited: a 60x70 component
 * showing an icon with a small caption beneath it. The JButton is never added as a child. Instead
 * it is sized in setSize and setBounds and painted by hand in paint, centered horizontally and
 * aligned to the bottom. The tile reports index -1 and no toolbar because it does not belong to a
 * toolbar.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Toolbar component in the rest menu 'Toolbar Items' while toolbar editing.
 */
class StockItemComponent extends JComponent implements ToolbarComponent
{
	/**
	 * One shared 60x70 instance is returned by all three size getters, so layouts cannot resize
	 * the tile.
	 */
	private static final Dimension preferredSize = new Dimension(60, 70);

	private ToolbarElement element;
	private JButton component;

	public StockItemComponent(ToolbarElement element, String text, Icon icon)
	{
		this.element = element;
		if (icon == null)
		{
			// A blank 24x24 icon stands in when none is given, so text-only tiles keep the same
			// layout as tiles with icons.
			icon = new Icon()
			{
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
				}

				public int getIconHeight()
				{
					return 24;
				}

				public int getIconWidth()
				{
					return 24;
				}
			};
		}
		this.component = new JButton(text, icon);
		// The caption goes below the icon and is centered.
		this.component.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.component.setHorizontalTextPosition(SwingConstants.CENTER);
		this.component.setFont(UIUtilities.getSmallSystemFont());
		this.component.setContentAreaFilled(false);
		this.component.setBorderPainted(false);
		this.component.setMargin(new Insets(0, 0, 0, 0));
	}

	public int getIndex()
	{
		return -1;
	}

	public ToolBar getToolbar()
	{
		return null;
	}

	public ToolbarElement getToolbarElement()
	{
		return element;
	}

	public void paint(Graphics g)
	{
		// Centers the button horizontally and places it at the bottom. For a 60x70 tile and a
		// 40x50 button, dx is 10 and dy is 20.
		int dx = (getWidth() - component.getWidth()) / 2;
		int dy = getHeight() - component.getHeight();
		g.translate(dx, dy);
		// The button is not a child component, so it has to be painted here directly.
		component.paint(g);
	}

	public Dimension getPreferredSize()
	{
		return preferredSize;
	}

	public Dimension getMinimumSize()
	{
		return preferredSize;
	}

	public Dimension getMaximumSize()
	{
		return preferredSize;
	}

	public void setSize(Dimension d)
	{
		super.setSize(d);
		// the image is allowed to be at most as wide as this component, but must be narrow enough
		Dimension minimumSize = component.getMinimumSize();
		// The button gets its minimum size, with the width capped at the tile's width. The height
		// is still the button's minimum height.
		minimumSize.width = Math.min(d.width, minimumSize.width);
		component.setSize(minimumSize);
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// the image is allowed to be at most as wide as this component, but must be narrow enough
		Dimension minimumSize = component.getMinimumSize();
		// Only the width is capped to the button's minimum width. The height passed in is applied
		// unchanged.
		width = Math.min(width, minimumSize.width);
		component.setBounds(x, y, width, height);
	}
}
