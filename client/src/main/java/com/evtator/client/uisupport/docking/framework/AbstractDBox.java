/*
 * Keeps an ordered list of child docking panels, each paired with its own copy of size
 * constraints, as the shared base for boxes that lay children out along one axis. addDockingPanel
 * registers a child and makes this box its parent. Subclasses turn the list into a Swing layout in
 * layoutComponents, using setSizeConstraints to push each child's constraints onto its Swing
 * component. Lookups by panel or by Swing component scan the list and compare by identity. Calls
 * that act on a directly held dockable component return null or an empty list, do nothing, or
 * throw.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.swing.MultiSplitPane;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Base class for multi-component boxes.
 */
abstract class AbstractDBox extends AbstractDockingPanel
{
	protected static final Logger logger = Logger.getLogger(AbstractDBox.class.getName());

	/** box orientation. */
	protected final MultiSplitPane.Align align;

	/**
	 * Additional layout constraints for components.
	 * These include min., max. or preferred size.
	 */
	public static final class ComponentConstraints
	{
		/**
		 * A value of -1 means unset; setSizeConstraints overrides only the dimensions whose value
		 * is zero or more.
		 */
		public int width = -1;
		public int height = -1;
		public int minWidth = -1;
		public int minHeight = -1;
		public int maxWidth = -1;
		public int maxHeight = -1;

		public ComponentConstraints()
		{
		}

		/**
		 * addDockingPanel stores a copy made here, so later changes to the caller's object do not
		 * reach the stored constraints.
		 */
		public ComponentConstraints (ComponentConstraints o)
		{
			this.width = o.width;
			this.height = o.height;
			this.minWidth = o.minWidth;
			this.minHeight = o.minHeight;
			this.maxWidth = o.maxWidth;
			this.maxHeight = o.maxHeight;
		}

		public void clear()
		{
			this.width = -1;
			this.height = -1;
			this.minWidth = -1;
			this.minHeight = -1;
			this.maxWidth = -1;
			this.maxHeight = -1;
		}
	}

	/** Component info. */
	protected class ComponentInfo
	{
		public final AbstractDockingPanel dockable;
		public final ComponentConstraints constraints;

		public ComponentInfo (AbstractDockingPanel dockable, ComponentConstraints constraints)
		{
			this.dockable = dockable;
			this.constraints = constraints;
		}

		/**
		 * Returns the child only when it implements DockableComponent; a nested box gives null.
		 */
		public DockableComponent getComponent()
		{
			if (this.dockable instanceof DockableComponent)
			{
				return (DockableComponent) this.dockable;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * The list order is the index order that indexOf reports.
	 */
	protected List<ComponentInfo> components = new ArrayList<>();

	/** Box-specific preferences XML. */
	protected AXml preferencesXml;

	protected boolean isLayouted;

	protected AbstractDBox(int id, DefaultComponentsController controller, MultiSplitPane.Align align, AXml containerDefXml)
	{
		super(id, controller, containerDefXml);
		// These checks run after super, so the base fields are already set when an invalid id or a
		// missing XML throws.
		if (id <= 0)
		{
			throw new IllegalArgumentException("illegal panel id: " + id);
		}
		if (containerDefXml == null)
		{
			throw new IllegalArgumentException("no containerDefXml");
		}
		this.align = align;
	}

	@Override
	protected void dispose()
	{
		this.components.clear();
		// Once this is null, any later call that reads the list throws NullPointerException.
		// Children are not disposed here; disposeRecursive disposes them first, reading them
		// through getChildPanels.
		this.components = null;
		this.preferencesXml = null;

		super.dispose();
	}


	/**
	 * @return the orientation align
	 */
	public final MultiSplitPane.Align getAlign()
	{
		return this.align;
	}


	@Override
	public List<DockableComponent> getChildComponents()
	{
		// A box holds panels, not components, so its children are reported only through
		// getChildPanels.
		return Collections.emptyList();
	}

	@Override
	public List<AbstractDockingPanel> getChildPanels()
	{
		// A new list is built on each call, so callers can change it or keep iterating while the
		// box changes.
		List<AbstractDockingPanel> result = new ArrayList<>(this.components.size());
		for (ComponentInfo compInfo : this.components)
		{
			result.add(compInfo.dockable);
		}

		return result;
	}

	/**
	 * Null constraints become all-unset, and any object that is not a ComponentConstraints throws.
	 * There is no check for a duplicate child or for a child that already has a parent.
	 */
	public void addDockingPanel (AbstractDockingPanel dockable, Object constraints)
	{
		if (constraints == null)
		{
			constraints = new ComponentConstraints();
		}
		if (!(constraints instanceof ComponentConstraints))
		{
			throw new IllegalArgumentException("constraints object must be of type ComponentConstraints");
		}
		this.components.add(new ComponentInfo(dockable, new ComponentConstraints((ComponentConstraints) constraints)));
		dockable.setParentPanel(this);
	}

	/**
	 * @return the index of given panel/component; -1 if not found
	 */
	protected int indexOf(DockingPanel dockable)
	{
		for (int i = 0; i < this.components.size(); i++)
		{
			ComponentInfo compInfo = this.components.get(i);
			// Compares by identity, not by equals.
			if (compInfo.dockable == dockable)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * @return the component info for given dockable; null if not found
	 */
	protected ComponentInfo findComponentInfo(DockingPanel dockable)
	{
		for (ComponentInfo compInfo : this.components)
		{
			if (compInfo.dockable == dockable)
			{
				return compInfo;
			}
		}

		return null;
	}

	/**
	 * @return the component info for given swing component; null if not found
	 */
	protected ComponentInfo findComponentInfo(Component component)
	{
		for (ComponentInfo compInfo : this.components)
		{
			if (compInfo.dockable.getComponent() == component)
			{
				return compInfo;
			}
		}

		return null;
	}


	/**
	 * Each size is copied into a new Dimension before it is changed. For example, a preferred size
	 * of 100x50 with width=200 and height=-1 becomes 200x50. A group whose values are all -1
	 * leaves that size untouched.
	 */
	protected void setSizeConstraints(JComponent component, ComponentConstraints c)
	{
		if ((c.width >= 0) || (c.height >= 0))
		{
			Dimension size = new Dimension(component.getPreferredSize());
			if (c.width >= 0)
			{
				size.width = c.width;
			}
			if (c.height >= 0)
			{
				size.height = c.height;
			}
			component.setPreferredSize(size);
		}
		if ((c.minWidth >= 0) || (c.minHeight >= 0))
		{
			Dimension size = new Dimension(component.getMinimumSize());
			if (c.minWidth >= 0)
			{
				size.width = c.minWidth;
			}
			if (c.minHeight >= 0)
			{
				size.height = c.minHeight;
			}
			component.setMinimumSize(size);
		}
		if ((c.maxWidth >= 0) || (c.maxHeight >= 0))
		{
			Dimension size = new Dimension(component.getMaximumSize());
			if (c.maxWidth >= 0)
			{
				size.width = c.maxWidth;
			}
			if (c.maxHeight >= 0)
			{
				size.height = c.maxHeight;
			}
			component.setMaximumSize(size);
		}
	}

	/**
	 * Render swing component layout.
	 */
	protected abstract void layoutComponents();


	// not supported, not applicable at boxes

	@Override
	public DockableComponent getSelectedDockableComponent()
	{
		return null;
	}

	@Override
	public void removeChild (DockableComponent component)
	{
	}

	@Override
	public void addChild (int index, DockableComponent component, DockingConstraints constraints)
	{
		// Boxes take panels, never bare components, so this call is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public void activateComponent (DockableComponent component)
	{
	}

	@Override
	public void setComponentTitle (DockableComponent dockable, String tabTitle)
	{
	}
}
