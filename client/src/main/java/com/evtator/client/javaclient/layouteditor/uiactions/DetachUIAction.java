/*
 * Implements a popup toolbar button for two other actions, found in the window by name, that
 * detach elements and detach assets. The enabled check rebuilds the shared actions list from
 * whichever of the two is currently enabled. The button is enabled only if at least one of them
 * is. Pressing the button fills a new popup from that list, so it shows the actions gathered by
 * the most recent enabled check. dispose clears the list and drops both references.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Menu with the detach elements and detach assets commands.
 *
 */
public class DetachUIAction extends AbstractLayoutEditorUIAction
{
	/**
	 * loadActions skips either field when it is null, which is also its state after dispose.
	 */
	private UIAction ACTION_DETACH_ELEMENTS;
	private UIAction ACTION_DETACH_ASSETS;

	/**
	 * Filled by loadActions and read by updateMenuItems; it holds at most two entries, in the
	 * order elements then assets.
	 */
	private final List<UIAction> actions = new ArrayList<UIAction>(2);

	public DetachUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
	{
		super(session, window, actionXml);

		this.ACTION_DETACH_ELEMENTS = window.getUIAction("layout-editor-detach-elements");
		this.ACTION_DETACH_ASSETS = window.getUIAction("layout-editor-detach-assets");
	}

	@Override
	public void dispose()
	{
		actions.clear();
		ACTION_DETACH_ELEMENTS = null;
		ACTION_DETACH_ASSETS = null;
		
		super.dispose();
	}

	@Override
	public boolean calculateEnabledState()
	{
		if (!super.calculateEnabledState())
		{
			return false; // superclass
		}

		if (window.isReadOnly())
		{
			return false;
		}

		BoxSelection boxSelection = getBoxSelection();
		// Unlike the sibling detach action, the selection is not checked for null here.
		if (!boxSelection.isEnabled())
		{
			return false;
		}

		if (service.getDocument().isAutoClientVariant())
		{
			// An empty selection disables the button only in auto client variant documents;
			// otherwise the sub-actions decide.
			if (boxSelection.isEmpty())
			{
				return false;
			}
			for (Box box : boxSelection.getBoxes())
			{
				if (box.isMasterBox())
				{
					return false;
				}
			}
		}

		// The enabled check refreshes the actions list, and uiActionPerformed later uses that
		// list.
		loadActions();
		return !actions.isEmpty();
	}

	@Override
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication app)
	{
		PopupButton button = new PopupButton(this);
		return initToolBarItem2(button, toolBar, itemXml, app);
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception
	{
		logger.finer("uiActionPerformed");

		// The event source is cast to JComponent and treated as the button; the popup opens just
		// below it.
		JComponent button = (JComponent) e.getSource();
		JPopupMenu popup = new JPopupMenu();
		if (updateMenuItems(popup))
		{
			UIUtilities.showPopupMenu(popup, button, 0, button.getHeight());
		}
	}

	private void loadActions()
	{
		actions.clear();
		if (ACTION_DETACH_ELEMENTS != null && ACTION_DETACH_ELEMENTS.calculateEnabledState())
		{
			actions.add(ACTION_DETACH_ELEMENTS);
		}
		if (ACTION_DETACH_ASSETS != null && ACTION_DETACH_ASSETS.calculateEnabledState())
		{
			actions.add(ACTION_DETACH_ASSETS);
		}
	}

	private synchronized boolean updateMenuItems(JComponent menu)
	{
		menu.removeAll();
		if (actions != null)
		{
			for (UIAction action : actions)
			{
				// Each sub-action refreshes its own enabled state before its menu item is built.
				action.updateEnabledState();
				menu.add(new JMenuItem(action));
			}
		}
		// The popup is shown only when at least one item was added.
		return actions != null && !actions.isEmpty();
	}

	@Override
	public boolean hasMenu()
	{
		return true;
	}

}
