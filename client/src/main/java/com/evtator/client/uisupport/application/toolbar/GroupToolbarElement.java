/*
 * Combines several toolbar elements into one toolbar item. createComponent builds one component
 * per sub-element and places them side by side in a panel. The panel carries the group's toolbar
 * index and is never stretched beyond its preferred size. In the rest menu the group adds nothing
 * of its own and lets each sub-element add its item.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A group of toolbar items (only a set of individually existing items at the moment).
 * Implementation: Create JPanel with horizontal gap 0 and add items without border
 * as children. createComponent returns this panel.
 */
public class GroupToolbarElement implements ToolbarElement
{
	private ToolbarElement[] subElements;
	
	private AXml itemXml;
	
	private String key;
	
	public GroupToolbarElement(ToolbarElement[] subElements, AXml itemXml)
	{
		this.subElements = subElements;
		this.itemXml = itemXml;
		// The key comes from the XML "key" attribute with a "group-" prefix, so a group with key
		// "edit" becomes "group-edit".
		this.key = "group-" + itemXml.getAttr("key");
	}
	
	public Object getKey()
	{
		return key;
	}
	
	public JComponent createComponent(ToolBar toolbar, int index)
	{
		JComponent [] subComponents = new JComponent[subElements.length];
		for (int i = 0; i < subComponents.length; ++i)
		{
			// Sub-components get index -1 because only the enclosing group panel holds a position
			// in the toolbar.
			subComponents[i] = subElements[i].createComponent(toolbar, -1);
		}
		return new GroupToolbarComponent(toolbar, index, subComponents);
	}

	public boolean createMenuItem(ToolBar toolbar, JPopupMenu restMenu)
	{
		boolean created = false;
		for (ToolbarElement subElement : this.subElements)
		{
			// The non-short-circuit |= makes every sub-element add its item even after one has
			// succeeded. The result is true if at least one added something and false for an empty
			// group.
			created |= subElement.createMenuItem(toolbar, restMenu);
		}
		return created;
	}
	
	public JComponent createStockComponent()
	{
		return new JButton("Group");
	}
	
	public AXml getItemXml()
	{
		return itemXml;
	}

	public boolean isFiller()
	{
		return false;
	}

	private class GroupToolbarComponent extends JPanel implements ToolbarComponent
	{
		private ToolBar toolbar;
		private int index;

		public GroupToolbarComponent(ToolBar toolbar, int index, JComponent [] subComponents)
		{
			this.toolbar = toolbar;
			this.index = index;
			// The zero gaps make the sub-components sit directly next to each other.
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			for (JComponent subComponent : subComponents)
			{
				add(subComponent);
			}
		}
		
		public int getIndex()
		{
			return index;
		}

		public ToolBar getToolbar()
		{
			return toolbar;
		}

		public ToolbarElement getToolbarElement()
		{
			return GroupToolbarElement.this;
		}

		public Dimension getMaximumSize()
		{
			// Returning the preferred size as the maximum stops the toolbar layout from stretching
			// the group panel.
			return super.getPreferredSize();
		}
	}
}
