/*
 * Holds the state shared by every panel in the docking tree: a fixed id, the controller, the
 * layout-definition XML, the Swing component and the link to the parent panel. Most
 * child-management methods are empty hooks that subclasses override. disposeRecursive walks the
 * tree depth-first through getChildPanels and disposes each child before its parent. dispose
 * detaches the Swing component from its container and drops every reference.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for all panels managed by the docking framework.
 */
abstract class AbstractDockingPanel implements DockingPanel
{
	/**
	 * Set by subclasses through setSwingComponent; null after dispose.
	 */
	protected JComponent component;
	/**
	 * Set by the containing box when the panel is added; null for a root or a detached panel.
	 */
	private AbstractDockingPanel parent;

	private final int id;
	private AXml containerDefXml;

	protected DefaultComponentsController controller;

	protected AbstractDockingPanel (int id, DefaultComponentsController controller, AXml containerDefXml)
	{
		this.id = id;
		this.controller = controller;
		this.containerDefXml = containerDefXml;
	}

	/**
	 * Convenience method that creates a dummy panel.<br>
	 * May be fed with an arbitrary swing component.
	 */
	public static AbstractDockingPanel createDummyPanel (DefaultComponentsController controller)
	{
		// Uses id -1 and null XML. Because it subclasses this class directly, it skips the
		// positive-id check in AbstractDBox.
		AbstractDockingPanel result = new AbstractDockingPanel(-1, controller, null) {};
		result.setSwingComponent(new JPanel(new BorderLayout()));
		return result;
	}

	/**
	 * Sets the swing component of this panel.
	 */
	protected void setSwingComponent (JComponent component)
	{
		this.component = component;
	}

	@Override
	public AXml getContainerDefXml ()
	{
		return this.containerDefXml;
	}

	@Override
	public void activateComponent (DockableComponent component)
	{
	}

	public void addChild(int index, DockableComponent component, DockingConstraints constraints)
	{
	}

	public void addChild(int index, AbstractDockingPanel panel, DockingConstraints constraints)
	{
	}

	public List<DockableComponent> getChildComponents()
	{
		return Collections.emptyList();
	}

	@Override
	public final List<DockableComponent> getDockedComponents()
	{
		// Final, so the docked components always equal what getChildComponents reports.
		return getChildComponents();
	}

	public List<AbstractDockingPanel> getChildPanels()
	{
		return Collections.emptyList();
	}

	@Override
	public JComponent getComponent()
	{
		return this.component;
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	public AbstractDockingPanel getParentPanel()
	{
		return this.parent;
	}

	@Override
	public DockableComponent getSelectedDockableComponent()
	{
		return null;
	}

	@Override
	public AXml persistLayout()
	{
		return null;
	}

	public void removeChild (DockableComponent component)
	{
	}

	public void removeChild (AbstractDockingPanel childPanel)
	{
	}

	public void replaceChild (AbstractDockingPanel childPanel, AbstractDockingPanel newPanel)
	{
	}

	public void setComponentTitle (DockableComponent dockable, String tabTitle)
	{
	}

	public void setParentPanel (AbstractDockingPanel parent)
	{
		this.parent = parent;
	}

	void windowDefinitionsChanged()
	{
	}

	/**
	 * Disposes this panel and its child panels.
	 */
	public void disposeRecursive()
	{
		disposeRecursive(this);
	}

	private static void disposeRecursive(AbstractDockingPanel panel)
	{
		// Children go first because a box's dispose nulls the list that getChildPanels reads;
		// disposing the parent first would make the child lookup fail.
		for (AbstractDockingPanel childPanel : panel.getChildPanels())
		{
			disposeRecursive(childPanel);
		}

		panel.dispose();
	}

	/**
	 * Disposes this panel.
	 */
	protected void dispose()
	{
		if (this.component != null)
		{
			// The component is removed from its Swing container before its own children are
			// removed, so no stale component is left in the visible hierarchy.
			if (this.component.getParent() != null)
			{
				this.component.getParent().remove(this.component);
			}
			this.component.removeAll();
		}

		this.component = null;
		this.parent = null;
		this.containerDefXml = null;
		this.controller = null;
	}
}
