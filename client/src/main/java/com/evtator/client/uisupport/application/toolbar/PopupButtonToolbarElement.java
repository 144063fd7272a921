/*
 * Turns a list of UIActions into one toolbar button that opens a popup menu. Each click rebuilds
 * the menu from the actions, and null entries become separators. The button's action stays enabled
 * while at least one UIAction is enabled, tracked through property-change events. In the rest menu
 * the element becomes a submenu with the same entries. While the toolbar is editing, and for the
 * palette, the button is wrapped in an EditToolbarComponent.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class PopupButtonToolbarElement implements ToolbarElement
{
	/**
	 * uiActions and itemXmls are parallel arrays: itemXmls[i] configures the menu item for
	 * uiActions[i], and a null action marks a separator.
	 */
	private final UIAction[] uiActions;
	private final AXml[] itemXmls;
	private final AXml itemXml;
	private final Icon icon;
	private final String key;

	public PopupButtonToolbarElement(UIAction[] uiActions, AXml[] itemXmls, AXml itemXml, Icon icon)
	{
		this.uiActions = uiActions;
		this.itemXmls = itemXmls;
		this.itemXml = itemXml;
		this.icon = icon;
		// The key comes from the "key" attribute with a "popupmenu-" prefix.
		this.key = "popupmenu-" + itemXml.getAttr("key");
	}

	public Object getKey()
	{
		return key;
	}
	
	public AXml getItemXml()
	{
		return this.itemXml;
	}
	
	public boolean isFiller()
	{
		return false;
	}
	
	public JComponent createComponent(ToolBar toolbar, final int index)
	{
		JComponent component = createComponentImpl(toolbar, index,
				toolbar.getShowText(), toolbar.getShowIcon()
				);
		// Components created in editing mode are wrapped in an EditToolbarComponent.
		if (toolbar.isEditing())
		{
			component = new EditToolbarComponent(toolbar, index, this, component);
		}
		return component;
	}

	public boolean createMenuItem(final ToolBar toolbar, JPopupMenu restMenu)
	{
		String text = itemXml.getAttr("title");
		// The submenu uses the title attribute as its text. The method reports true even when
		// every entry is a separator.
		JMenuItem menu = new JMenu(text);
		for (int i = 0; i < uiActions.length; ++i)
		{
			if (uiActions[i] == null)
			{
				menu.add(new JSeparator());
			}
			else
			{
				// initMenuItem gets the submenu and can return null. Only a non-null result is
				// added here.
				JComponent menuItem = uiActions[i].initMenuItem(menu, itemXmls[i], AbstractApplication.getInstance());
				if (menuItem != null)
				{
					menu.add(menuItem);
				}
			}
		}
		restMenu.add(menu);
		return true;
	}
	
	public JComponent createStockComponent()
	{
		// The palette version has no toolbar and index -1, forces text and icon on, and is always
		// wrapped for editing.
		JComponent component = createComponentImpl(
				null, -1,
				true, true
				);
		component = new EditToolbarComponent(null, -1, this, component);
		return component;
	}
	
	private JComponent createComponentImpl(ToolBar toolbar, final int index, boolean showText, boolean showSymbols)
	{
		ActionImpl action = new ActionImpl();
		action.init(this.icon);
		ToolbarLabel label = new ToolbarLabel(action, icon);
		// The label listens to the action so that changes to the action's properties, such as its
		// enabled state, reach it.
		action.addPropertyChangeListener(label);
		label.setShowPopupIndicator(true);
		String text = this.itemXml.getAttr("title");
		ToolbarItem toolbarItem = new ToolbarItem(toolbar, index, this, label, text, action);
		toolbarItem.setShowText(showText);
		toolbarItem.setShowSymbols(showSymbols);
		// setup runs only after the text and symbol flags are set.
		toolbarItem.setup();
		return toolbarItem;
	}

	private class ActionImpl extends AbstractAction implements PropertyChangeListener
	{
		/**
		 * Cached result of the scan over all UIActions, so that most enabled events need no full
		 * rescan.
		 */
		private boolean allUIActionsDisabled = false;

		public ActionImpl()
		{
			// The initial state is computed before the listeners are registered, and it becomes
			// the action's starting enabled state.
			allUIActionsDisabled = allUIActionsDisabled();
			for (UIAction a : uiActions)
			{
				if (a != null)
				{
					// The listener is registered on each non-null UIAction so that its enabled
					// changes update this action.
					a.addWeakRefPropertyChangeListener(this);
				}
			}
			setEnabled(!allUIActionsDisabled);
		}

		public void init(Icon activeIconOpt)
		{
			String text = itemXml.get("@title", "?");
			// With an icon, the title becomes only the tooltip and the button shows the icon.
			// Without an icon, the title is the button text. A missing title gives "?".
			this.putValue(Action.NAME, activeIconOpt != null ? null : text);
			this.putValue(Action.SHORT_DESCRIPTION, activeIconOpt != null ? text : null);
			this.putValue(Action.SMALL_ICON, IconImpl.create(this, activeIconOpt));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!(e.getSource() instanceof Component))
			{
				return;
			}
			Component source = (Component) e.getSource();

			JPopupMenu menu = new JPopupMenu();
			for (int i = 0; i < uiActions.length; ++i)
			{
				UIAction action = uiActions[i];
				if (action != null)
				{
					// Each action is refreshed before its item is built, so the freshly built menu
					// reflects the current state. Here the return value of initMenuItem is not
					// used.
					action.refresh();
					action.initMenuItem(menu, itemXmls[i], AbstractApplication.getInstance());
				}
				else
				{
					menu.add(new JSeparator());
				}
			}
			// The popup opens directly below the clicked component, at x 0 and y equal to its
			// height.
			UIUtilities.showPopupMenu(menu, source, 0, source.getHeight());
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if ("enabled".equals(evt.getPropertyName()))
			{
				// Only "enabled" changes matter here. The event source is expected to be one of
				// the registered UIActions.
				updateUIActionsEnabledState((UIAction)evt.getSource());
			}
		}

		private boolean allUIActionsDisabled()
		{
			for (UIAction a : uiActions)
			{
				if (a != null && a.isEnabled())
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Optimized implementation for the event when any enabled property
		 * of the uiAction's changes.
		 * Typically called for every change of every uiAction that was added
		 * to the PopupButton since most UIActions are enabled by default.
		 */
		private void updateUIActionsEnabledState(UIAction a)
		{
			boolean enabled = a.isEnabled();
			// An enabled event while everything is disabled clears the flag without a scan. A
			// disabled event while some were enabled triggers a rescan. For example, with two
			// enabled actions of which one becomes disabled, the rescan finds the other and the
			// flag stays false. All other combinations leave the flag unchanged.
			if (enabled && allUIActionsDisabled)
			{
				allUIActionsDisabled = false;
			}
			else if (!enabled && !allUIActionsDisabled)
			{
				allUIActionsDisabled = allUIActionsDisabled();
			}

			setEnabled(!allUIActionsDisabled);
		}
	}

	/**
	 * Implementation for static icon for both active and inactive state with deactivate icon.
	 */
	private static class IconImpl implements Icon
	{
		private final ActionImpl action;
		private final Icon activeIcon;
		private final Icon inactiveIcon;

		public IconImpl(ActionImpl action, Icon activeIcon)
		{
			this.action = action;
			this.activeIcon = activeIcon;
			this.inactiveIcon = AppletUtil.createDeactivatedIcon(activeIcon);
		}

		/**
		 * A null icon yields a null SMALL_ICON, which pairs with init setting the title as the
		 * button text.
		 */
		public static IconImpl create(ActionImpl action, Icon activeIconOpt)
		{
			if (activeIconOpt != null)
			{
				return new IconImpl(action, activeIconOpt);
			}
			return null;
		}

		@Override
		public int getIconWidth()
		{
			return activeIcon.getIconWidth();
		}

		@Override
		public int getIconHeight()
		{
			return inactiveIcon.getIconHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// The enabled state is only the starting value. When a component is given, the result
			// comes from whether its window is active, or true if there is no window.
			boolean isActive = action.isEnabled();
			if (c != null)
			{
				Window window = SwingUtilities.getWindowAncestor(c);
				isActive = (window == null || window.isActive());
			}
			Icon icon  = isActive ? activeIcon : inactiveIcon;
			icon.paintIcon(c, g, x, y);
		}
	}
}
