/*
 * A UI action backed by a named server action, whose name comes from the menu item's "key"
 * attribute. At construction and whenever the server actions change, the action XML is cloned and
 * enriched with the server action's title, shortcuts and icon key, and the action's name, tooltip
 * and small icon follow it. Enablement is decided by the server action manager, given the XML form
 * of the current selections when the server action needs a selection. Performing the action wraps
 * each XML selection in an element, hands them with the lockable entries to a ServerActionAction
 * and runs it through ActionManager with a progress dialog for the window.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Lockable;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.ServerIconImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.client.support.serveractions.ServerActionListener;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.support.template.TemplateAssetSelection;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XMLSorter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class ServerUIAction extends AssetUIAction implements ServerActionListener
{
	private static final int ICON_SIZE = 16;
	/**
	 * The unenhanced XML, so serverActionsChanged can rebuild from it rather than from an already
	 * enriched copy.
	 */
	private final AXml originalActionXml;
	private final String serverActionName;
	private Icon icon;
	private ServerAction serverAction;

	public ServerUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml)
	{
		// The enhanced XML is built by a static helper because it runs before super(...), so the
		// session is fetched through ApplicationSession.getSession().
		super(uiActionController, createEnhancedActionXml(ApplicationSession.getSession(), actionXml, menuItemXml), menuItemXml);

		originalActionXml = actionXml;	// keep this for serverActionsChanged
		// When the name is null, the constructor returns early without looking up the action,
		// setting the title, loading the icon or registering as a listener, so serverAction stays
		// null and calculateEnabledState returns false.
		serverActionName = menuItemXml != null ? menuItemXml.getAttr("key", null) : null;
		if (serverActionName == null)
		{
			logger.warning("Attribute \"key\" (name of server action) missing for ServerUIAction");
			return;
		}

		serverAction = appSession.getServerAction(serverActionName);

		setTitle(getTitle());
		loadIcon();

		ServerActionManager manager = AbstractUIApplication.getInstance().getServerActionManager();
		// Registers for serverActionsChanged callbacks; dispose removes the registration.
		manager.addServerActionListener(this);
	}

	/**
	 * Creates a copy of actionXml enhanced with the title, shortcuts and icon key of the server action.
	 * If no server action name or server action is given, actionXml is returned unchanged.
	 */
	private static AXml createEnhancedActionXml(ApplicationSession appSession, AXml actionXml, AXml menuItemXml)
	{
		/** Update action XML with server action XML data */
		String serverActionName = menuItemXml != null ? menuItemXml.getAttr("key", null) : null;
		if (serverActionName == null)
			return actionXml;

		ServerAction serverAction = appSession.getServerAction(serverActionName);
		if (serverAction == null)
			return actionXml;

		// A deep mutable copy, so the caller's XML, kept as originalActionXml, is never modified.
		actionXml = actionXml.cloneMutableDeep();
		actionXml.put("@title", serverAction.getTitle());

		AXml cmdInfoXml = serverAction.getCmdInfoXml();

		/** Set shortcut if of the server action is defined */
		if(cmdInfoXml.find("server-action.shortcuts") != null) {
			// Shortcuts are copied only when the shortcuts element exists; each platform attribute
			// is copied as get returns it.
			actionXml.setAttr("shortcut-win", serverAction.getCmdInfoXml().get("server-action.shortcuts@win"));
			actionXml.setAttr("shortcut-mac", serverAction.getCmdInfoXml().get("server-action.shortcuts@mac"));
		}

		/** Set icon key if of the server action is defined */
		AXml iconXml =  cmdInfoXml.find("server-action.action-icon");
		if(iconXml != null)
		{
			String iconKey = iconXml.get("@key");
			actionXml.put("@icon-key", iconKey);
		}
		
		return actionXml;
	}

	private void loadIcon()
	{
		String iconKey = actionXml.getAttr("icon-key");

		// Without an icon key the previous icon and SMALL_ICON value stay in place.
		if (iconKey != null)
		{
			// The icon resource is resolved at 16 pixels against the current background color.
			FileCacheResource resource = FileCacheResource.createWithIconRelPath(iconKey, "default",
					Colors.getBackgroundStr(), ICON_SIZE);
			icon = new ServerIconImpl(resource, ICON_SIZE, ICON_SIZE);
			putValue(SMALL_ICON, icon);
		}
	}

	@Override
	public void refresh()
	{
		super.refresh();
		// The extra "refresh" property event reaches property change listeners such as
		// InvisibleWhenNotAvailableMenuItem, which then re-check their visibility.
		firePropertyChange("refresh", null, Boolean.TRUE);
	}

	@Override
	public void dispose()
	{
		ServerActionManager manager = AbstractUIApplication.getInstance().getServerActionManager();
		manager.removeServerActionListener(this);

		super.dispose();
	}

	public String getServerActionName()
	{
		return serverActionName;
	}

	@Override
	public Icon getIcon()
	{
		return icon;
	}

	private String getTitle()
	{
		// The server action's title takes precedence over the XML title; "?" when neither exists.
		if(serverAction != null)
			return serverAction.getTitle();
		String title = actionXml.getAttr("title");
		if (title != null)
			return title;
		return "?";
	}

	@Override
	public String getText()
	{
		// Reads the NAME value written by setTitle, with "?" when none is set.
		Object title = getValue(NAME);
		return title != null ? title.toString() : "?";
	}

	@Override
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
	{
		// The button hides itself while disabled and shows no text, only the icon.
		JButton menuItem = new InvisibleWhenDisabledButton(this);
		menuItem.setFocusable(false);
		return initToolBarItem2(menuItem, toolBar, itemXml, appManager);
	}

	/**
	 * ServerUIAction determines its enabled state itself.
	 */
	@Override
	public boolean calculateEnabledState()
	{
		if (serverAction == null)
			return false;

		Collection<Collection<AXml>> xmlSelections = null;

		// Selections are gathered only when needed; otherwise null is passed to the manager.
		if (serverAction.needsSelection())
		{
			xmlSelections = getXmlSelections(this);
		}

		ServerActionManager manager = AbstractUIApplication.getInstance().getServerActionManager();
		return manager.isEnabledServerAction(serverAction, xmlSelections, ApplicationSession.getSession());
	}

	/**
	 * Returns the XML selections for a server action, if an action supports it.
	 */
	public static Collection<Collection<AXml>> getXmlSelections(UIAction uiAction)
	{
		List<Collection<AXml>> xmlSelections = new ArrayList<Collection<AXml>>();
		Iterable<Selection> selections = uiAction.getSelections();

		// No selections and a locked entry both yield an empty list.
		if (selections.iterator().hasNext())
		{
			// if one choice is locked, disable action
			if (isAnyEntryLocked(selections))
				return xmlSelections;

			for (Selection selection : selections)
			{
				// Each selection that passes isXmlSelection adds one collection; other selections
				// are skipped.
				if (isXmlSelection(selection))
				{
					Collection<AXml> xmls = new ArrayList<AXml>(selection.size());
					xmlSelections.add(xmls);

					for (Object entry : selection.getSelectedItems())
					{
						AXml xml = toXml(entry);
						assert xml != null : "not an XML object: " + entry;
						xmls.add(toXml(entry));
					}
				}
			}
		}
		return xmlSelections;
	}

	private static boolean isAnyEntryLocked(Iterable<Selection> selectionSet)
	{
		LockedObjects lockedObject = AbstractApplication.getInstance().getLockedObjects();
		// Without a locked-objects registry nothing counts as locked.
		if (lockedObject == null)
			return false;

		for (Selection selection : selectionSet)
		{
			for (Object entry : selection.getSelectedItems())
			{
				if (lockedObject.isLocked(entry))
					return true;
			}
		}
		return false;
	}

	private static boolean isXmlSelection(Selection selection)
	{
		// Empty selections and template asset selections are excluded; only the first entry
		// decides whether the whole selection is treated as XML.
		if (selection.isEmpty() || selection.getSelectionClass() == TemplateAssetSelection.class)
			return false;

		Object firstEntry = selection.getSelectedItems().iterator().next();
		return toXml(firstEntry) != null;
	}

	private static AXml toXml(Object object)
	{
		// Supported wrappers are checked in this order; null and any other type give null.
		if (object == null)
			return null;
		if (object instanceof AXml)
			return (AXml) object;
		if (object instanceof DXml)
			return ((DXml)object).xml();
		if (object instanceof XMLSorter.XmlObject)
			return ((XMLSorter.XmlObject) object).getXml();
		if (object instanceof AssetRef)
			return ((AssetRef)object).xml();

		return null;	// not an xml object
	}

	/**
	 * Toolbar button which is invisible when not enabled.
	 */
	class InvisibleWhenDisabledButton extends JButton
	{
		public InvisibleWhenDisabledButton(final Action action)
		{
			super(action);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			// Visibility follows the enabled state.
			setVisible(enabled);
		}

		@Override
		public String getText()
		{
			return null;
		}
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		logger.finer(this.getClass().getName() + ".actionPerformed: executing server action: " + serverActionName);

		// Enablement is checked again at execution time, and the server action is looked up again
		// by name rather than taken from the cached field.
		if (!calculateEnabledState())
			return;

		ServerAction serverAction = appSession.getServerAction(serverActionName);
		if (serverAction == null)
			return;

		executeServerAction(this, serverAction);
	}

	public void serverActionsChanged()
	{
		// Refreshes the cached server action, which is null if it no longer exists; the title then
		// becomes "?".
		serverAction = appSession.getServerAction(serverActionName);
		setTitle(serverAction != null ? serverAction.getTitle() : "?");
		// Rebuilding from originalActionXml means attributes added from a removed server action do
		// not persist, since the helper then returns the original unchanged.
		rebuildFully(createEnhancedActionXml(appSession, originalActionXml, menuItemXml));
		loadIcon();

		// hack: actionChanged() does not act on toolbar item changes, toolbar has to get rebuilt
		ToolBarController toolbarController = window.getService(ToolBarController.class);
		if (toolbarController != null)
		{
			toolbarController.rebuildToolBar();
		}
	}

	private void setTitle(String title)
	{
		putValue(SHORT_DESCRIPTION, title);
		putValue(NAME, title);
	}

	@Override
	public void relocalize()
	{
        // in general, get localized menu text until ServerAction title has changed
        String text = getText();
        setTitle(text);
	}

	@Override
	public void setComponent(DockableComponent component)
	{
		super.setComponent(component);
		if (component != null && component.getComponent() != null)
		{
			// Add shortcut key to component of dock, server based actions should be supported in many contexts
			// so these should not be bound to the menu populating dynamic actions
			// => just bind actionPerformed to component in case the action is enabled, keep enabled
			// state handling from original UI action
			component.getComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(getShortcut(), menuItemXml.getAttr("key"));
			component.getComponent().getActionMap().put(menuItemXml.getAttr("key"), this);
		}
	}

	public static void executeServerAction(UIAction uiAction, ServerAction serverAction)
	{
		List<Lockable> objectsToLock = new ArrayList<Lockable>();

		// Stays null when no selection is needed; otherwise holds one wrapper element per XML
		// selection.
		List<AXml> xmlSelections = null;

		if (serverAction.needsSelection())
		{
			// selection class based retrieval is too awkward, just pick up the selection that works
			xmlSelections = new ArrayList<AXml>();
			Iterable<Selection> selections = uiAction.getSelections();
			if (selections.iterator().hasNext())
			{
				// if one choice is locked, disable action
				if (isAnyEntryLocked(selections))
					return;

				for (Selection selection : selections)
				{
					if (isXmlSelection(selection))
					{
						Object firstEntry = selection.getSelectedItems().iterator().next();
						// The wrapper is named after the first entry's node name plus "s": entries
						// named "asset" give "assets". Deep clones are appended so the server
						// action gets its own copies.
						AXml selectionXml = AXml.createElement(toXml(firstEntry).getNodeName() + "s");
						xmlSelections.add(selectionXml);

						for (Object entry : selection.getSelectedItems())
						{
							if (entry instanceof Lockable)
							{
								// Lockable entries are collected and handed to the action as
								// objects to lock.
								objectsToLock.add((Lockable)entry);
							}

							AXml xml = toXml(entry);
							assert xml != null : "not an XML object: " + entry;
							selectionXml.appendChild(xml.cloneMutableDeep());
						}
					}
				}
			}
		}

		ServerActionAction theAction = new ServerActionAction(ApplicationSession.getSession(), serverAction, xmlSelections);

		// Context, locks and owner are set before the progress dialog is created for the owner
		// window and the action is executed with the state listener.
		uiAction.setActionContext(theAction);
		theAction.setObjectsToLock(objectsToLock);
		theAction.setOwner(uiAction.getWindow());
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(uiAction.getWindow(),
				theAction.getDescription(), theAction, false);
		ActionManager.execute(theAction, progressDialog, uiAction.getActionStateListener());
	}

	/**
	 * A menu item shown only while a server action with this name exists in the session,
	 * re-checked on each enablement change and on each property change of the action, including
	 * refresh events.
	 */
	public static class InvisibleWhenNotAvailableMenuItem extends JMenuItem implements PropertyChangeListener
	{
		private final String serverActionName;

		public InvisibleWhenNotAvailableMenuItem(String serverActionName, UIAction action)
		{
			super(action);
			this.serverActionName = serverActionName;
			action.addPropertyChangeListener(this);
		}

		@Override
		public void setEnabled(boolean b)
		{
			super.setEnabled(b);
			updateVisibilityState();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			updateVisibilityState();
		}

		private void updateVisibilityState()
		{
			ServerAction serverAction = ApplicationSession.getSession().getServerAction(serverActionName);
			setVisible(serverAction != null);
		}
	}
}
