/*
 * Binds every UIAction of one dockable component to that component and lets several independent
 * contexts disable the actions together. The actions go off when the first context disables them
 * and come back only when the last disabling context re-enables them. The set of disabling
 * contexts is the only state kept here, and it is counted per distinct context.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AbstractUIActionController;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;

import java.util.Set;

/**
 * Gateway between DockableComponent and {@link DockableComponentsController} related to UIAction handling.
 */
final class ComponentUIActionController extends AbstractUIActionController
{
	protected final DockableComponent component;

	public ComponentUIActionController(DockableComponent component, DockableComponentsController controller)
	{
		super(controller.getAppWindow(), null);
		this.component = component;
	}

	private final Set<Object> disabledUIActionContextSet = new ListSet();

	@Override
	public void enableUIActions(Object context, boolean enable)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("no context");
		}
		if (enable)
		{
			// remove returns false for a context that never disabled, so such a call changes
			// nothing. For example, A disables and then B disables; after A enables, {B} remains
			// and the actions stay off; after B enables, the set is empty and every action turns
			// on.
			if (disabledUIActionContextSet.remove(context)
					&& disabledUIActionContextSet.isEmpty())
			{
				// now all are re-enabled, so actually enable actions
				for (UIAction uiAction : uiActionMap.values())
				{
					uiAction.enableAction(true);
				}
			}
		}
		else
		{
			// Only the change from an empty set to one entry turns the actions off, so disabling
			// twice with the same context needs only one enable.
			if (disabledUIActionContextSet.add(context) && (disabledUIActionContextSet.size() == 1))
			{
				// first disable, so disable actions
				for (UIAction uiAction : uiActionMap.values())
				{
					uiAction.enableAction(false);
				}
			}
		}
	}

	@Override
	protected void initUIAction(UIAction uiAction)
	{
		// Every action this controller sets up is tied to its single component.
		uiAction.setComponent(this.component);
	}

	@Override
	public void dispose()
	{
		disabledUIActionContextSet.clear();

		super.dispose();
	}
}
