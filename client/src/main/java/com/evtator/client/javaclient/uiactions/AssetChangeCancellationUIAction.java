/*
 * Offers a context-menu submenu with a yes item and a no item, which set the "iscancellation"
 * attribute of the selected assets to "1" or "0". The UI action does nothing when fired itself.
 * initContextMenuItem builds the submenu, and each item carries a ChangeCancellationAction.
 * Choosing an item asks for confirmation, copies the selection into temporary asset refs and runs
 * an AbstractAssetsUpdateAction under a progress dialog. For each copy, that action's updateAsset
 * writes the attribute into the copy's XML. The submenu starts enabled only when the selection is
 * non-empty and attribute editing is permitted.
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

public class AssetChangeCancellationUIAction extends AssetUIAction {

	/**
	 * Holds the submenu built most recently; each call to initContextMenuItem replaces it.
	 */
	private JMenu subMenu;

	public AssetChangeCancellationUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		// With no selection there is nothing to edit, so the permission check is skipped.
		if (getAssetSelection() == null || getAssetSelection().isEmpty()) {
			return false;
		}

		return AssetPermissionManager.getPermissionEditAttributes(getAssetSelection().getAssets(), true);
	}

	@Override
	public void uiActionPerformed(final ActionEvent event) throws Exception {
		// handled by the submenu items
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
		// greys out the whole submenu; the tooltip is cleared.
		this.subMenu = new JMenu(this);
		this.subMenu.setText(getMenuText(itemXml, appManager));
		this.subMenu.setToolTipText(null);
		this.subMenu.setEnabled(isEnabled());
		menu.add(this.subMenu);
		loadMenuItems(this.subMenu);
		return this.subMenu;
	}

	/**
	 * Load the yes/no cancellation items into the given menu.
	 * 
	 * @param menu
	 *            the menu the items shall be added to
	 */
	private void loadMenuItems(JComponent menu) {
		// Clearing the menu first stops a reused menu from collecting duplicate items.
		menu.removeAll();
		menu.add(new JMenuItem(new ChangeCancellationAction(this.appSession.getLocalizedString("action-change-cancellation-yes"))));
		menu.add(new JMenuItem(new ChangeCancellationAction(this.appSession.getLocalizedString("action-change-cancellation-no"))));
	}

	class ChangeCancellationAction extends AbstractAction {

		String title;

		/**
		 * The title is both the menu label and the only thing actionPerformed uses to tell yes
		 * from no.
		 */
		public ChangeCancellationAction(String title) {
			super(title);
			this.title = title;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!DialogFactory.showConfirmDialog(AssetChangeCancellationUIAction.this.appSession.getLocalizedString("confirm"),
					AssetChangeCancellationUIAction.this.appSession.getLocalizedString("action-asset-change-cancellation-question"),
					AssetChangeCancellationUIAction.this.window.getWindowComponent())) {
				return;
			}

			// The selection is read after the confirmation, so it is whatever is selected when the
			// user agrees; an empty selection stops here.
			AssetRef[] assets = getAssetSelection().getAssets();
			if (assets.length == 0) {
				return;
			}

			// work on temporary copies of the selected assets
			assets = AssetUtil.createTempAssetRefs(assets);

			final HashMap<String, String> values = new HashMap<String, String>();
			// A title equal to the localized yes text gives "1"; any other title, including the no
			// item, gives "0".
			if (this.title.equals(AssetChangeCancellationUIAction.this.appSession.getLocalizedString("action-change-cancellation-yes"))) {
				values.put("iscancellation", "1");
			} else {
				values.put("iscancellation", "0");
			}

			AbstractAssetsUpdateAction action = new AbstractAssetsUpdateAction(AssetChangeCancellationUIAction.this.window,
					AssetChangeCancellationUIAction.this.appSession.getLocalizedString("action-asset-change-cancellation-desc"), assets) {

				@Override
				public void updateAsset(AssetRef assetRef) {
					// Writes each collected attribute into the copy's XML; here the map holds only
					// iscancellation.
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
			action.setOwner(AssetChangeCancellationUIAction.this.window);
			// The owner window and the shared default controller are attached before the progress
			// dialog is created and the action is started with the default state listener.
			action.setActionController(UIAction.defaultActionController);
			Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(AssetChangeCancellationUIAction.this.window,
					action.getDescription(), action, false);
			ActionManager.execute(action, progressDialog, AssetChangeCancellationUIAction.this.defaultActionStateListener);
		}

	}
}
