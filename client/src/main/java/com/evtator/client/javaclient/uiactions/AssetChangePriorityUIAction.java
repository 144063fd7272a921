/*
 * Offers a context-menu submenu of priorities 0 to 10 that set the "priority" attribute of the
 * selected assets. The UI action does nothing when fired itself. initContextMenuItem builds the
 * submenu, and each item carries a ChangeCancellationAction holding its title. Choosing an item
 * asks for confirmation and finds the priority by searching the title for digits. It then copies
 * the selection into temporary asset refs and runs an AbstractAssetsUpdateAction under a progress
 * dialog, whose updateAsset writes the value into each copy's XML. The submenu starts enabled only
 * when the selection is non-empty and attribute editing is permitted.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.AbstractAssetsUpdateAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AssetChangePriorityUIAction extends AssetUIAction {

	/**
	 * Holds the submenu built most recently; each call to initContextMenuItem replaces it.
	 */
	private JMenu subMenu;

	public AssetChangePriorityUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void uiActionPerformed(final ActionEvent event) throws Exception {
		// handled by the submenu items
	}

	@Override
	public boolean calculateEnabledState() {
		// With no selection there is nothing to edit, so the permission check is skipped.
		if (getAssetSelection() == null || getAssetSelection().isEmpty()) {
			return false;
		}

		return AssetPermissionManager.getPermissionEditAttributes(getAssetSelection().getAssets(), true);
	}

	/**
	 * Create and install menu item specified by given xml.
	 * 
	 * @param menu The context menu.
	 * @param itemXml
	 * @param appManager
	 */
	@Override
	public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
		// The submenu is built on this action and copies its enabled state, so a disabled action
		// greys out every priority item; the tooltip is cleared.
		this.subMenu = new JMenu(this);
		this.subMenu.setText(getMenuText(itemXml, appManager));
		this.subMenu.setToolTipText(null);
		this.subMenu.setEnabled(isEnabled());
		menu.add(this.subMenu);
		loadMenuItems(this.subMenu);
		return this.subMenu;
	}

	/**
	 * Load the priority items 0 to 10 into the given menu.
	 * 
	 * @param menu
	 *            the menu the items shall be added to
	 */
	private void loadMenuItems(JComponent menu) {
		// Clearing the menu first stops a reused menu from collecting duplicate items.
		menu.removeAll();
		// Builds eleven items, 0 through 10; items 0, 5 and 10 get a localized label after the
		// number, such as "5 " followed by the medium text, and the others show only the number.
		for (int i = 0; i <= 10; i++) {
			if (i == 0) {
				menu.add(new JMenuItem(
						new ChangeCancellationAction(i + " " + this.appSession.getLocalizedString("action-change-priority-none"))));
			} else if (i == 5) {
				menu.add(new JMenuItem(
						new ChangeCancellationAction(i + " " + this.appSession.getLocalizedString("action-change-priority-medium"))));
			} else if (i == 10) {
				menu.add(new JMenuItem(
						new ChangeCancellationAction(i + " " + this.appSession.getLocalizedString("action-change-priority-high"))));
			} else {
				menu.add(new JMenuItem(new ChangeCancellationAction(String.valueOf(i))));
			}
		}
	}

	class ChangeCancellationAction extends AbstractAction {

		String title;

		/**
		 * The title holds the number that actionPerformed later searches for.
		 */
		public ChangeCancellationAction(String title) {
			super(title);
			this.title = title;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The question ends with the chosen title, so item 7 asks "... 7?".
			if (!DialogFactory.showConfirmDialog(AssetChangePriorityUIAction.this.appSession.getLocalizedString("confirm"),
					AssetChangePriorityUIAction.this.appSession.getLocalizedString("action-asset-change-priority-question") + " "
							+ this.title + "?",
					AssetChangePriorityUIAction.this.window.getWindowComponent())) {
				return;
			}

			// The selection is read after the confirmation; an empty selection stops here.
			AssetRef[] assets = getAssetSelection().getAssets();
			if (assets.length == 0) {
				return;
			}

			// work on temporary copies of the selected assets
			assets = AssetUtil.createTempAssetRefs(assets);

			final HashMap<String, String> values = new HashMap<String, String>();
			// The number part of the title is searched for 2 to 9 first, then "10", then "1", then
			// "0". "10" must come before "1" and "0" because it contains both. Title "7" matches
			// at the "7" test, and a title starting "10 " matches "10" before "1". A title with
			// none of these digits leaves the map empty, so nothing is written.
			if (this.title.contains("2")) {
				values.put("priority", "2");
			} else if (this.title.contains("3")) {
				values.put("priority", "3");
			} else if (this.title.contains("4")) {
				values.put("priority", "4");
			} else if (this.title.contains("5")) {
				values.put("priority", "5");
			} else if (this.title.contains("6")) {
				values.put("priority", "6");
			} else if (this.title.contains("7")) {
				values.put("priority", "7");
			} else if (this.title.contains("8")) {
				values.put("priority", "8");
			} else if (this.title.contains("9")) {
				values.put("priority", "9");
			} else if (this.title.contains("10")) {
				values.put("priority", "10");
			} else if (this.title.contains("1")) {
				values.put("priority", "1");
			} else if (this.title.contains("0")) {
				values.put("priority", "0");
			}

			AbstractAssetsUpdateAction action = new AbstractAssetsUpdateAction(AssetChangePriorityUIAction.this.window,
					AssetChangePriorityUIAction.this.appSession.getLocalizedString("action-asset-change-priority-desc"), assets) {

				@Override
				public void updateAsset(AssetRef assetRef) {
					// Writes each collected attribute into the copy's XML; the map holds at most
					// the one priority entry.
					for (String attr : values.keySet()) {
						String value = values.get(attr);
						assetRef.getAsset().xml().setAttr(attr, value);
					}
				}

				// A failed update is shown to the user; the checkout is aborted afterwards.
				@Override
				public void handleException(Exception e) {
					ExceptionDialog.showDialogOnWindow(this.getOwnerWindowComponent(), e, null, enabledStateLogger);
				}
			};
			action.setOwner(AssetChangePriorityUIAction.this.window);
			// The owner window and the shared default controller are attached before the progress
			// dialog is created and the action is started with the default state listener.
			action.setActionController(UIAction.defaultActionController);
			Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(AssetChangePriorityUIAction.this.window,
					action.getDescription(), action, false);
			ActionManager.execute(action, progressDialog, AssetChangePriorityUIAction.this.defaultActionStateListener);
		}

	}
}
